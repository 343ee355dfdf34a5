/*
 * An AppEvent that carries a ratio string and a success flag, both public and mutable.
 */
package com.zalbemex.events;

public class AppRatioEvent extends AppEvent {
	public String appRatio;
	public boolean isSuccess;
}
