package unnamed;

import android.app.Notification;

/** Notification.Builder call of API 24. */
public final class hv {
    public static void e(Notification.Builder builder, CharSequence[] history) {
        builder.setRemoteInputHistory(history);
    }
}
