/*
 * Lenient JSONObject getters: getInt parses the key's value read as a string and returns the
 * default on any failure, while getString returns null on any failure.
 */
package util.json;

import org.json.JSONObject;

public class JsonUtils {
	public static int getInt(JSONObject obj, String key, int defaultValue){
		try{
			return Integer.valueOf(obj.getString(key));
		} catch (Throwable e) {
		}
		return defaultValue;
	}
	public static String getString(JSONObject obj, String key){
		try{
			return obj.getString(key);
		} catch (Throwable e) {
		}
		return null;
	}
}
