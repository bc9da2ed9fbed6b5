/*
 * Typed readers for named properties of a Gson JsonObject. Each type has two forms. The form
 * without a default requires the key and throws a RuntimeException naming the property and the
 * object through getJsonElement. The form with a default goes through getJsonNullable, which
 * treats a missing key and an explicit JSON null alike, so both return the default.
 */
package octopus.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class GsonUtils {
	/////////////////////////////////////////////////////////
	public static JsonElement getJsonElement(JsonObject obj, String name) {
		JsonElement elem = obj.get(name);
		if (elem == null)
			throw new RuntimeException("Property \"" + name + "\" not found in " + obj);
		return elem;
	}
	
	public static JsonObject getJsonObject(JsonObject obj, String name) {
		JsonElement elem = getJsonElement(obj, name);
		return elem.getAsJsonObject();
	}	
	
	public static JsonElement getJsonNullable(JsonObject obj, String name) {
		JsonElement elem = obj.get(name);
		// {"a": null} and {} both give null for "a", which the defaulting readers turn into their
		// default.
		boolean isNull = ((elem == null) || elem.isJsonNull());
		return isNull ? null : elem;
	}
	/////////////////////////////////////////////////////////
	public static Long getJsonLong(JsonObject obj, String name, Long dflt) {
		JsonElement elem = getJsonNullable(obj, name);
		return elem == null ? dflt : elem.getAsLong();
	}
	
	public static long getJsonLong(JsonObject obj, String name) {
		// Only a missing key fails the check here; a key holding JSON null gets past it and is
		// handed to Gson's conversion.
		return getJsonElement(obj, name).getAsLong();
	}
	
	public static Boolean getJsonBoolean(JsonObject obj, String name, Boolean dflt) {
		JsonElement elem = getJsonNullable(obj, name);
		return elem == null ? dflt : elem.getAsBoolean();
	}
	
	public static boolean getJsonBoolean(JsonObject obj, String name) {
		return getJsonElement(obj, name).getAsBoolean();
	}
	
	public static String getJsonString(JsonObject obj, String name, String dflt) {
		JsonElement elem = getJsonNullable(obj, name);
		return elem == null ? dflt : elem.getAsString();
	}
	
	public static String getJsonString(JsonObject obj, String name) {
		return getJsonElement(obj, name).getAsString();
	}
	/////////////////////////////////////////////////////////
}
