/*
 * Builds the JSON envelope sent with each REST call: params yields {common:{platform:android,
 * timestamp}, body:{payload:{...fields, R:request}}}. The String overload takes alternating
 * key/value pairs and the JsonObject overload copies every member of its argument; both write the
 * request name under R last. A new common block is built on every call, so the timestamp is the
 * moment params runs.
 */
package com.zalbemex.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Map;

public class RestAdapter {

	protected static final String PARAMETERS_KEY_COMMON = "common";
	protected static final String PARAMETERS_KEY_BODY = "body";
	protected static final String PARAMETERS_KEY_PAYLOAD = "payload";

	private static final String PARAMETERS_KEY_PLATFORM = "platform";
	private static final String PARAMETERS_VALUE_ANDROID = "android";
	private static final String PARAMETERS_KEY_TIMESTAMP = "timestamp";
	private static final String PARAMETERS_KEY_REQUEST = "R";

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected JsonObject commonParams() {

		JsonObject commonParameters = new JsonObject();
		commonParameters.addProperty(PARAMETERS_KEY_PLATFORM, PARAMETERS_VALUE_ANDROID);
		// DateFormat.format(Object) takes the boxed long as epoch milliseconds and formats it in
		// the JVM's default time zone, with no zone marker written.
		commonParameters.addProperty(PARAMETERS_KEY_TIMESTAMP, RestAdapter.DATE_FORMAT.format(System.currentTimeMillis()));
		return commonParameters;
	}

	private JsonObject getRequestBody(String request, String... params) {

		JsonObject body = new JsonObject();
		// An odd count leaves the body empty, without even R: ("a","1","b") gives {}. A null value
		// drops its pair: ("a",null,"b","2") gives {b:"2", R:request}.
		if (params.length % 2 == 0) {
			for (int i = 0; i < params.length; i += 2)
				if (null != params[i + 1])
					body.addProperty(params[i], params[i + 1]);
			// Added after the pairs, so a pair keyed R is overwritten by the request name.
			body.addProperty(PARAMETERS_KEY_REQUEST, request);
		}
		return body;
	}

	protected JsonObject bodyParams(String request, String... params) {

		// An explicit null array is replaced so the length check does not throw; the result is
		// then {payload:{R:request}}.
		if (null == params) params = new String[0];
		JsonObject body = new JsonObject();
		body.add(PARAMETERS_KEY_PAYLOAD, getRequestBody(request, params));
		return body;
	}

	protected JsonObject bodyParams(String request, JsonObject args) {
		JsonObject payload = new JsonObject();
		// args is only read, never changed; a null args throws NullPointerException here, and an R
		// key in args is replaced two lines down.
		for (Map.Entry<String, JsonElement> entry : args.entrySet())
			payload.add(entry.getKey(), entry.getValue());
		payload.addProperty(PARAMETERS_KEY_REQUEST, request);

		JsonObject body = new JsonObject();
		body.add(PARAMETERS_KEY_PAYLOAD, payload);
		return body;
	}

	protected JsonObject params(String request, String... params) {
		JsonObject json = new JsonObject();
		json.add(PARAMETERS_KEY_COMMON, commonParams());
		json.add(PARAMETERS_KEY_BODY, bodyParams(request, params));
		return json;
	}

	protected JsonObject params(String request, JsonObject args) {
		JsonObject json = new JsonObject();
		json.add(PARAMETERS_KEY_COMMON, commonParams());
		json.add(PARAMETERS_KEY_BODY, bodyParams(request, args));
		return json;
	}

}
