package com.welbenex.ecd.core;

import java.util.EventObject;

import org.eclipse.core.resources.IResource;

/*
 * This event indicates that the build (i.e. compilation) of a resource
 * has completed.
 */

public class CobolBuildCompleteEvent extends java.util.EventObject {
	private static final long serialVersionUID = 1L;
	private IResource builtResource;
	public CobolBuildCompleteEvent(Object source, IResource resource) {
		super(source);
		this.builtResource = resource;
	}
	
	public IResource getBuiltResource(){
		return builtResource;
	}
}
