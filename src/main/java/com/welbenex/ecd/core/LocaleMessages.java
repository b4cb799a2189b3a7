/*
 * Holds the plug-in's translatable user-interface strings as public static fields. The static
 * initializer fills them through Eclipse NLS from the messages properties bundle, matching each
 * field to the key with the same name.
 */
package com.welbenex.ecd.core;

import org.eclipse.osgi.util.NLS;

public class LocaleMessages extends NLS {
	/**
	 * Base name of the properties bundle; NLS looks up the locale-specific variants of this
	 * bundle.
	 */
	private static final String BUNDLE_NAME = "com.welbenex.ecd.core.messages"; //$NON-NLS-1$

	/**
	 * Each field is assigned from the bundle key that matches its name, so renaming a field
	 * without renaming its key leaves the field without its text.
	 */
	public static String CobolToolBarWizardHandler_New;
	public static String AddToMonitorHandler_AddToMonitorView;
	
	public static String BMS_BlockModeTitle;
	public static String BMS_BlockUnsupported;	
	public static String BMS_ErrorTitle;
	public static String BMS_Overwrite;
	public static String BMS_OverwriteTitle;
	public static String BMS_ParseError;
	public static String BMS_Processing;
	
	public static String CobolBreakpointHitCountHandler_EnableHitCount;
	public static String CobolBreakpointHitCountHandler_HitCountTitle;
	public static String CobolBreakpointHitCountHandler_IntegerNeeded;
	public static String CobolBreakpointHitCountHandler_NewHitCount;
	public static String CobolBreakpointSuspendPolicyHandler_BreakpointConfig;
	public static String CobolBreakpointSuspendPolicyHandler_BreakpointExceptions;
	public static String CobolBreakpointSuspendPolicyHandler_SuspendThread;
	public static String CobolBreakpointSuspendPolicyHandler_SuspendVM;
	public static String CobolEditorRulerBreakPointHandler_AddBreakpoint;
	public static String CobolEditorRulerBreakPointHandler_ErrorAddBreakpoint;
	public static String CobolEditorRulerBreakPointHandler_ErrorRemoveBreakpoint;
	public static String CobolEditorRulerBreakPointHandler_RemoveBreakpoint;
	public static String CobolEditorRulerBreakPointToggleHandler_Toggle_Breakpoints;
	public static String CobolEditorRulerBreakPointToggleHandler_Breakpoint_Exceptions;
	public static String CobolEditorRulerBreakPointToggleHandler_Enable_Breakpoint;
	public static String CobolEditorRulerBreakPointToggleHandler_DisableBreakpoint;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LocaleMessages.class);
	}

	/**
	 * Private, so the class only holds static fields and is never instantiated.
	 */
	private LocaleMessages() {}
}
