/*
 * Callbacks through which a RoboSpiceInstance reports a response body or a failure.
 */
package com.jalritec.robospice;

public interface RoboSpiceInterface {
	
	public void onRequestSuccess(RoboSpiceInstance request, final String string, final String url);
	
	public void onRequestFailed(RoboSpiceInstance request, final String url); 
}
