/*
 * Wraps an org.json array so callers only see the project's JSON types. Values going in are
 * unwrapped to org.json, and values coming out are wrapped by JSONObject's helpers.
 */
package com.pelvovo.smartmetro.json;

/**
 * The org.json array under the project's package: each call is handed on to org.json, whose
 * errors come out as the project's JSONException.
 */
public class JSONArray {
	final org.json.JSONArray a;

	/**
	 * Shares the given org.json array instead of copying it, so later puts show in both.
	 */
	JSONArray(org.json.JSONArray a) {
		this.a = a;
	}

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String json) throws JSONException {
		this(JSONObject.call(() -> new org.json.JSONArray(json)));
	}

	public int length() {
		return a.length();
	}

	public JSONArray put(Object value) {
		a.put(JSONObject.unwrap(value));
		return this;
	}

	public Object get(int index) throws JSONException {
		return JSONObject.wrap(JSONObject.call(() -> a.get(index)));
	}

	public String getString(int index) throws JSONException {
		return JSONObject.call(() -> a.getString(index));
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return new JSONObject(JSONObject.call(() -> a.getJSONObject(index)));
	}

	public JSONObject optJSONObject(int index) {
		// A missing or non-object element gives null, because wrap passes null through.
		return (JSONObject) JSONObject.wrap(a.optJSONObject(index));
	}

	public String optString(int index) {
		return a.optString(index);
	}

	@Override
	public String toString() {
		return a.toString();
	}
}
