/*
 * An AppEvent subtype with no fields, so its class alone tells it apart.
 */
package com.zalbemex.events;

public class FailureOtpVerifyEvent extends AppEvent {

}
