/*
 * An AppEvent whose message string defaults to empty rather than null.
 */
package com.zalbemex.events;

public class RechargeRequestException extends AppEvent {
	public String message= "";
}
