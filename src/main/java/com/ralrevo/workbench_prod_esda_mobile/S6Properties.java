/*
 * Holds the app configuration in one static Properties instance with case-insensitive keys.
 * loadProps stores every key lower-cased, and every getter lower-cases the key it is given. The
 * typed getters parse on each read and fall back to a caller default. Values are available only
 * after loadProps or set has stored them.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class S6Properties extends Properties {
    public static S6Properties mInstance = new S6Properties();

    public static String get(String _key) {
        return get(_key, null);
    }

    public static String get(String _key, String _alt) {
        if (_key == null)
            return null;

        return mInstance.getProperty(_key.toLowerCase(), _alt);
    }

    public static String[] getArray(String _key) {
        return getArray(_key, null);
    }

    /**
     * Splits on commas when the value contains one, otherwise on whitespace runs. 'a  b' gives [a,
     * b], while 'a, b' gives [a, " b"] because items keep their leading space. A missing key
     * returns the alternative, or an empty array.
     */
    public static String[] getArray(String _key, String[] _alt) {
        String array = get(_key);
        if (array == null)
            return _alt == null ? new String[0] : _alt;

        String separator = array.contains(",") ? "," : " ";
        return array.trim().replaceAll("\\s+", " ").split(separator);
    }

    public static boolean getBoolean(String _key) {
        return getBoolean(_key, false);
    }

    public static boolean getBoolean(String _key, boolean _alt) {
        // Only 'true' in any case gives true; any other text, including empty, gives false.
        return Boolean.parseBoolean(mInstance.getProperty(_key.toLowerCase(), String.valueOf(_alt)));
    }

    public static int getInteger(String _key, int _alt) {
        // A non-numeric value throws NumberFormatException.
        return Integer.parseInt(mInstance.getProperty(_key.toLowerCase(), String.valueOf(_alt)));
    }

    public static JSONObject getProperties() throws JSONException {
        JSONObject properties = new JSONObject();
        for (Map.Entry<Object, Object> p : mInstance.entrySet()) {
            properties.put(p.getKey().toString(), p.getValue());
        }

        return properties;
    }

    public static void loadProps(InputStream stream) throws IOException {
        // Load them
        mInstance.load(new InputStreamReader(stream, "UTF-8"));

        // A value of "null" becomes empty, and every key is stored lower-cased
        String disableKeyValue;
        // Iterates over a copy because keys are removed and re-added inside the loop.
        for (Object key : new HashSet<>(mInstance.keySet())) {
            disableKeyValue = mInstance.getProperty((String) key);
            if ("null".equals(disableKeyValue)) {
                disableKeyValue = "";
            }

            mInstance.keySet().remove(key);
            mInstance.setProperty(((String) key).toLowerCase(), disableKeyValue);
        }
    }

    public static void set(String _key, String _value) {
        // A null key or null value is ignored rather than stored.
        if (_key != null && _value != null) {
            mInstance.setProperty(_key.toLowerCase(), _value);
        }
    }
}
