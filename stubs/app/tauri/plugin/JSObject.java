/* Stand-in of Tauri's Android runtime, the host program that loads this plugin; not Tauri's code. */
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put returns it. */
public class JSObject extends JSONObject {
    @Override
    public JSObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
