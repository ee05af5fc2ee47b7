package unnamed;

import android.app.Service;

/** Service call of API 24. */
public final class p20 {
    public static void a(Service service, int flags) {
        service.stopForeground(flags);
    }
}
