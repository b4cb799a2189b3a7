package com.welbenex.ecd.core;

/*
 * this event listener gets notified when a COBOL build has completed
 */

public interface CobolBuildCompletionListener {
	public void buildComplete(CobolBuildCompleteEvent event);
}
