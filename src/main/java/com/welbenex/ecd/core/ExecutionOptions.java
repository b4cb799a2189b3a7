/*
 * Supplies the execution-option form of ResourceOptions: an options folder inside this plug-in's
 * installed bundle, a file name and a setting type, with one shared instance made on first
 * request.
 */
package com.welbenex.ecd.core;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

public class ExecutionOptions extends ResourceOptions {

	public static final String MAIN_PROGRAM = "main_prg";
	private static final String PERCOBOL_EXEC_SETTING = "elastic_cobol_exec_setting";
	private static final String OPTIONS_DIR = "execution_options";
	private static final String OPTIONS_PROPERTIES = "elastic_cobol";
	
	private static ExecutionOptions execOptions;
	
	/**
	 * Resolves the bundle root to a local file URL, then appends the separator and the execution
	 * options folder; any failure gives null instead of a path.
	 */
	protected String getOptionsLocation() {
		String location = null;
		try {
			URL bund = FileLocator.resolve(CobolCore.getPlugin().getBundle().getEntry("/"));
			URL url = FileLocator.toFileURL(bund);
			location = url.getFile();
		} catch (Exception e) {	
			location = null;
		}
		return (location == null)? null: 
			(location + File.separator + OPTIONS_DIR);
	}
	
	protected String getOptionsFilename() {
		return OPTIONS_PROPERTIES;
	}
	
	public String getResourceOptionType() {
		return PERCOBOL_EXEC_SETTING;
	}	
	
	/**
	 * The first call creates the instance; later calls return it.
	 */
	public static ExecutionOptions getDefault()
	{
		if (null == execOptions) {
			execOptions = new ExecutionOptions();
		}
		return execOptions;
	}

}
