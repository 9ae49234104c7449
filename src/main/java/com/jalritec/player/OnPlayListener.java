/*
 * Callbacks a player sends to a view as audio loads, starts, pauses and stops.
 */
package com.jalritec.player;

public interface OnPlayListener {
	public void onLoad();
	public void onStart();
	public void onPause();
	public void onStop();
}
