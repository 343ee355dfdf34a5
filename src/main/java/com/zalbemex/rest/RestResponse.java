/*
 * Wraps a decoded server reply and reads its header, body and messages parts. isError judges only
 * header.status, getStatusCode reads messages.s, and getResponseObject maps the body, or any given
 * object, to a class with Gson.
 */
package com.zalbemex.rest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class RestResponse {

	private static final String RESPONSE_HEADER_KEY = "header";
	private static final String RESPONSE_BODY_KEY = "body";
	private static final String RESPONSE_MESSAGE_KEY = "messages";

	private static final String RESPONSE_STATUS_KEY = "status";
	private static final String RESPONSE_STATUS_CODE_KEY = "s";
	private static final String RESPONSE_MESSAGE_TYPE_KEY = "type";

	private JsonObject responseObject;

	public RestResponse(JsonObject responseObject) {
		this.responseObject = responseObject;
	}

	public JsonObject getHeaders() {
		// Returns null when the key is absent; a value there that is not a JSON object throws
		// ClassCastException.
		return this.responseObject.getAsJsonObject(RESPONSE_HEADER_KEY);
	}

	public JsonObject getBody() {
		return this.responseObject.getAsJsonObject(RESPONSE_BODY_KEY);
	}

	public <V> V getResponseObject(Class<V> objectType) {
		return getResponseObject(getBody(), objectType);
	}

	public <V> V getResponseObject(JsonObject body, Class<V> objectType) {
		// A null body yields null rather than an instance with default fields.
		if (null == body)
			return null;

		return new Gson().fromJson(body, objectType);
	}

	public boolean isError() {
		// Starts as an error so a reply without a header counts as failed. Status "ok" gives
		// false; a missing or empty status, or "failed" in any letter case, gives true.
		boolean isError = true;
		JsonObject headers = getHeaders();
		if (null != headers) {
			String status = headers.has(RESPONSE_STATUS_KEY) ? headers.getAsJsonPrimitive(RESPONSE_STATUS_KEY).getAsString() : null;
			isError = null == status || status.isEmpty() || "failed".equalsIgnoreCase(status);
		}
		return isError;
	}

	/**
	 * The status code lives under messages.s, separate from the header status that isError reads;
	 * null when messages or its code is absent.
	 */
	public String getStatusCode() {
		JsonObject messages = this.responseObject.getAsJsonObject(RESPONSE_MESSAGE_KEY);
		return null == messages || !messages.has(RESPONSE_STATUS_CODE_KEY) ? null : messages.get(RESPONSE_STATUS_CODE_KEY).getAsString();
	}

}
