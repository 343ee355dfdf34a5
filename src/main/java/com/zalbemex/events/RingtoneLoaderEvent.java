/*
 * An AppEvent with a success flag, an int size and a second flag, all false or zero by default.
 */
package com.zalbemex.events;

public class RingtoneLoaderEvent extends AppEvent {
	public boolean isSuccess;

	public int ringtoneDbSize;

	public boolean ringtoneAssignedFlag = false;

}
