/*
 * An AppEvent with two public boolean flags, both false until set.
 */
package com.zalbemex.events;

public class RingtoneDownloadEvent extends AppEvent {
	public boolean isSuccess, isComplete;
}
