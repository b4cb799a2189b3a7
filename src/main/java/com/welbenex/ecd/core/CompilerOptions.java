/*
 * Supplies the compiler-option form of ResourceOptions: an options folder inside this plug-in's
 * installed bundle, a file name and a setting type, with one shared instance made on first
 * request.
 */
package com.welbenex.ecd.core;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

public class CompilerOptions extends ResourceOptions {
	
	private static final String PERCOBOL_SETTING = "elastic_cobol_setting";
	private static final String OPTIONS_DIR = "compiler_options";
	private static final String OPTIONS_PROPERTIES = "elastic_cobol";
	
	private static CompilerOptions compilerOptions;
	
	/**
	 * Resolves the bundle root to a local file URL and appends the options folder; any failure
	 * gives null instead of a path.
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
		return PERCOBOL_SETTING;
	}
	
	public static CompilerOptions getDefault()
	{
		if (null == compilerOptions) {
			compilerOptions = new CompilerOptions();
		}
		return compilerOptions;
	}

}
