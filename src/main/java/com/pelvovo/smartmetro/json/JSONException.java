/*
 * Checked exception carrying only a message, declared in the json package.
 */
package com.pelvovo.smartmetro.json;

public class JSONException extends Exception {

	public JSONException(String message) {
		super(message);
	}
}
