/*
 * A base class for Sugar ORM models that adds toJson. toJson serializes the object with Gson by
 * its runtime class, so subclass fields are included.
 */
package com.zalbemex.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.orm.SugarRecord;

public class PersistedModel<T> extends SugarRecord<PersistedModel> {
	public JsonElement toJson() {
		Gson gson = new Gson();
		return gson.toJsonTree(this);
	}
}
