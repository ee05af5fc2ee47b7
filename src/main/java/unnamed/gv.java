package unnamed;

import android.app.Notification;
import android.graphics.drawable.Icon;

/** Notification.Builder call of API 23. */
public final class gv {
    public static void b(Notification.Builder builder, Icon icon) {
        builder.setLargeIcon(icon);
    }
}
