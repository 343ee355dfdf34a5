/*
 * An AppEvent subtype with no fields, so its class is its only data.
 */
package com.zalbemex.events;

public class AdDetailException extends AppEvent {
}
