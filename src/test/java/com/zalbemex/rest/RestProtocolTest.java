/*
 * Checks how RestAdapter.params builds a request: a common part with platform and timestamp, and
 * body.payload holding the given pairs plus the request name under R. It also checks how
 * RestResponse reads the header status, the status code and the body. These tests run on the plain
 * JVM.
 */
package com.zalbemex.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** The request envelope the app sends and how it reads the web service's answers. */
public class RestProtocolTest {

    @Test
    public void envelopeCarriesPlatformTimestampAndPayloadWithRequestName() {
        // Arguments after the request name alternate key and value. The gcmid value is null, and
        // the R value "other" is overwritten by the request name.
        JsonObject json = new RestAdapter().params("checkInUser", "phone", "9876543210", "gcmid", null, "R", "other");

        JsonObject common = json.getAsJsonObject("common");
        assertEquals("android", common.get("platform").getAsString());
        // The timestamp must match the pattern yyyy-MM-dd HH:mm:ss.
        assertTrue(common.get("timestamp").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JsonObject payload = json.getAsJsonObject("body").getAsJsonObject("payload");
        assertEquals("9876543210", payload.get("phone").getAsString());
        assertFalse("null values are left out", payload.has("gcmid"));
        assertEquals("checkInUser", payload.get("R").getAsString());
    }

    @Test
    public void oddParameterCountLeavesAnEmptyPayload() {
        // A lone key with no value leaves the payload empty, not partly filled.
        JsonObject json = new RestAdapter().params("userInfo", "uid");
        assertEquals(0, json.getAsJsonObject("body").getAsJsonObject("payload").size());
    }

    @Test
    public void jsonArgumentsArePayloadWithRequestName() {
        JsonObject args = new JsonObject();
        args.addProperty("uid", "7");
        // An R already in the given object is replaced by the request name.
        args.addProperty("R", "x");
        JsonObject payload = new RestAdapter().params("sendCallReceiveData", args)
                .getAsJsonObject("body").getAsJsonObject("payload");
        assertEquals("7", payload.get("uid").getAsString());
        assertEquals("sendCallReceiveData", payload.get("R").getAsString());
    }

    @Test
    public void errorIsAFailedEmptyOrMissingHeaderStatus() {
        // A response is an error when the header status is FAILED, is empty, or has no header at
        // all; "success" passes.
        assertTrue(response("{\"header\":{\"status\":\"FAILED\"}}").isError());
        assertTrue(response("{\"header\":{\"status\":\"\"}}").isError());
        assertTrue(response("{\"body\":{}}").isError());
        assertFalse(response("{\"header\":{\"status\":\"success\"}}").isError());
    }

    @Test
    public void statusCodeComesFromMessages() {
        // The status code is read from messages.s, and it is null when there are no messages.
        assertEquals("1008", response("{\"header\":{\"status\":\"failed\"},\"messages\":{\"s\":\"1008\",\"m\":\"x\"}}").getStatusCode());
        assertNull(response("{\"header\":{\"status\":\"failed\"}}").getStatusCode());
    }

    @Test
    public void bodyIsParsedIntoTheAskedType() {
        RestResponse r = response("{\"body\":{\"status\":\"ok\"}}");
        assertEquals("ok", r.getResponseObject(Status.class).status);
        // A response with no body gives null rather than an empty object.
        assertNull(response("{}").getResponseObject(Status.class));
    }

    /**
     * The field name status matches the body key, so Gson-style mapping fills it.
     */
    static class Status {
        String status;
    }

    private static RestResponse response(String json) {
        return new RestResponse(JsonParser.parseString(json).getAsJsonObject());
    }
}
