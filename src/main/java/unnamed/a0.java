package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.ProxyInfo;
import android.net.VpnService;

/** VpnService.Builder and Service calls of API 29 and later. */
public final class a0 {
    public static void k(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void l(VpnService.Builder builder, ProxyInfo proxy) {
        builder.setHttpProxy(proxy);
    }

    public static void o(Service service, Notification notification) {
        service.startForeground(7124, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
