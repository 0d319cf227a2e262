/*
 * Wraps an org.json object behind the project's JSON API. Every throwing call runs through call,
 * which turns org.json's exception into the project's JSONException. wrap and unwrap convert
 * nested objects and arrays at the boundary, and JSONArray uses the same helpers.
 */
package com.pelvovo.smartmetro.json;

/**
 * The org.json object under the project's package: each call is handed on to org.json, whose
 * errors come out as the project's JSONException.
 */
public class JSONObject {
	/**
	 * Read by JSONArray and unwrap to hand the inner object straight to org.json.
	 */
	final org.json.JSONObject o;

	JSONObject(org.json.JSONObject o) {
		this.o = o;
	}

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(java.util.Map<String, ?> map) {
		this(new org.json.JSONObject(map));
	}

	public JSONObject(String json) throws JSONException {
		this(call(() -> new org.json.JSONObject(json)));
	}

	interface Call<T> {
		T run() throws org.json.JSONException;
	}

	/**
	 * Only the message of org.json's exception is carried into the new JSONException; the cause is
	 * not kept.
	 */
	static <T> T call(Call<T> c) throws JSONException {
		try {
			return c.run();
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	// org.json values come out in the project's types, and go in as org.json's
	static Object wrap(Object v) {
		// An org.json object comes back as the project's JSONObject and an org.json array as
		// JSONArray; anything else, including null and strings, is returned unchanged.
		return v instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) v) : v instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) v) : v;
	}

	static Object unwrap(Object v) {
		// The reverse of wrap, so putting a project JSONObject nests its org.json object rather
		// than the wrapper itself.
		return v instanceof JSONObject ? ((JSONObject) v).o : v instanceof JSONArray ? ((JSONArray) v).a : v;
	}

	public JSONObject put(String name, Object value) throws JSONException {
		call(() -> o.put(name, unwrap(value)));
		return this;
	}

	public Object get(String name) throws JSONException {
		return wrap(call(() -> o.get(name)));
	}

	public String getString(String name) throws JSONException {
		return call(() -> o.getString(name));
	}

	public int getInt(String name) throws JSONException {
		return call(() -> o.getInt(name));
	}

	public boolean getBoolean(String name) throws JSONException {
		return call(() -> o.getBoolean(name));
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		return new JSONObject(call(() -> o.getJSONObject(name)));
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		return new JSONArray(call(() -> o.getJSONArray(name)));
	}

	public String optString(String name) {
		return o.optString(name);
	}

	public String optString(String name, String fallback) {
		return o.optString(name, fallback);
	}

	public int optInt(String name) {
		return o.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return o.optInt(name, fallback);
	}

	public boolean optBoolean(String name) {
		return o.optBoolean(name);
	}

	public double optDouble(String name) {
		return o.optDouble(name);
	}

	public double optDouble(String name, double fallback) {
		return o.optDouble(name, fallback);
	}

	public JSONObject optJSONObject(String name) {
		// A missing key gives null, because wrap passes null through and the cast accepts it.
		return (JSONObject) wrap(o.optJSONObject(name));
	}

	public JSONArray optJSONArray(String name) {
		return (JSONArray) wrap(o.optJSONArray(name));
	}

	public boolean isNull(String name) {
		return o.isNull(name);
	}

	public int length() {
		return o.length();
	}

	@Override
	public String toString() {
		return o.toString();
	}
}
