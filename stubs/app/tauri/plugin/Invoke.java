/* Stand-in of Tauri's Android runtime, the host program that loads this plugin; not Tauri's code. */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** One command call: the web UI's JSON arguments in, and the answer kept for the host. */
public class Invoke {
    private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String args;
    private volatile String result;
    private volatile String error;

    public Invoke(String args) {
        this.args = args;
    }

    public <T> T parseArgs(Class<T> type) throws IOException {
        return JSON.readValue(args, type);
    }

    public void resolve() {
        result = "{}";
    }

    public void resolve(JSObject data) {
        result = data.toString();
    }

    public void resolveObject(Object data) {
        try {
            result = JSON.writeValueAsString(data);
        } catch (IOException e) {
            reject(e.getMessage(), e);
        }
    }

    public void reject(String message, Exception exception) {
        error = message;
    }

    /** The answer as JSON, or null while there is none. */
    public String getResult() {
        return result;
    }

    /** The rejection message, or null. */
    public String getError() {
        return error;
    }
}
