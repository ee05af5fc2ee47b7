package unnamed;

import android.app.Notification;

/** Notification.Builder calls of API 20. */
public final class ev {
    public static void g(Notification.Builder builder, String group) {
        builder.setGroup(group);
    }

    public static void h(Notification.Builder builder, boolean summary) {
        builder.setGroupSummary(summary);
    }

    public static void i(Notification.Builder builder, boolean localOnly) {
        builder.setLocalOnly(localOnly);
    }

    public static void j(Notification.Builder builder, String sortKey) {
        builder.setSortKey(sortKey);
    }
}
