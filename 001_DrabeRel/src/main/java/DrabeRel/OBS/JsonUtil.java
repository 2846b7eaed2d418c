package DrabeRel.OBS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtil {
    // Objects become Maps, arrays Lists; strings, numbers and booleans stay as they are, null is null.
    public static Object parse(String json) {
        Object value = new JSONTokener(json).nextValue();
        if(value instanceof JSONObject) {
            return ((JSONObject)value).toMap();
        }
        if(value instanceof JSONArray) {
            return ((JSONArray)value).toList();
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }

    public static String stringify(Object value) {
        return JSONObject.valueToString(value);
    }
}
