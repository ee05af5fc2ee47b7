package unnamed;

import android.app.Notification;
import android.content.Context;

/** Notification.Builder calls of API 26. */
public final class iv {
    public static Notification.Builder a(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void b(Notification.Builder builder, int iconType) {
        builder.setBadgeIconType(iconType);
    }

    public static void d(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }

    public static void e(Notification.Builder builder, CharSequence text) {
        builder.setSettingsText(text);
    }

    public static void f(Notification.Builder builder, String shortcutId) {
        builder.setShortcutId(shortcutId);
    }

    public static void g(Notification.Builder builder, long durationMs) {
        builder.setTimeoutAfter(durationMs);
    }
}
