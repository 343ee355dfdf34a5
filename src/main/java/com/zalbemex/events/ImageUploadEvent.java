/*
 * Holds one public string and does not extend AppEvent, unlike several sibling events.
 */
package com.zalbemex.events;

public class ImageUploadEvent {
	public String longDescription;
}
