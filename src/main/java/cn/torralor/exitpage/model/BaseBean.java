package cn.torralor.exitpage.model;

import org.json.JSONObject;

/**
 * Base class of the beans. A bean that has its own JSON form overrides fromJson and toJson.
 */
public abstract class BaseBean {

	/**
	 * Reads the bean from JSON text and returns it. The base reads nothing.
	 */
	public BaseBean fromJson(String jsonString) {
		// Returning this lets callers chain, as in new X().fromJson(s).
		return this;
	}

	/**
	 * Converts the bean to a JSON object. The base has no fields, so the object is empty.
	 */
	public JSONObject toJson() {
		return new JSONObject();
	}
}
