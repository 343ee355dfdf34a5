/*
 * An AppEvent whose status string defaults to empty rather than null.
 */
package com.zalbemex.events;

public class RedeemRequestException extends AppEvent {

	public String status= "";
}
