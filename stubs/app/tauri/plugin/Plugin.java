/* Stand-in of Tauri's Android runtime, the host program that loads this plugin; not Tauri's code. */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import unnamed.CallbackResult;

/** Base of a plugin: starts activities for a result and hands each result to its @ActivityCallback. */
public abstract class Plugin {
    private final Activity host;
    private final Map<Integer, Object[]> pending = new HashMap<>();
    private int nextRequestCode = 1000;

    public Plugin(Activity activity) {
        this.host = activity;
    }

    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Object[] {invoke, callbackName});
        host.startActivityForResult(intent, requestCode);
    }

    /** Called by the host when the activity started for requestCode finished with resultCode. */
    public void onActivityResult(int requestCode, int resultCode) throws ReflectiveOperationException {
        Object[] call = pending.remove(requestCode);
        if (call == null) return;
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.getName().equals(call[1]) && method.isAnnotationPresent(ActivityCallback.class)) {
                method.setAccessible(true);
                method.invoke(this, call[0], new CallbackResult(resultCode));
            }
        }
    }
}
