package unnamed;

import android.app.Notification;

/** Notification.Builder calls of API 29. */
public final class jv {
    public static void a(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void b(Notification.Builder builder, Notification.BubbleMetadata data) {
        builder.setBubbleMetadata(data);
    }
}
