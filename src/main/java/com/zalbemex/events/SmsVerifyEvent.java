/*
 * An AppEvent with a success flag that starts false and a message that is null until set.
 */
package com.zalbemex.events;

public class SmsVerifyEvent extends AppEvent{
	public boolean success=false;
	public String message; 
}
