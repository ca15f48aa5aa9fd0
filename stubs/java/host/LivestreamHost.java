/*
 * The Robolectric host around the app, for the start and the tests (not part of the app): it does
 * what Android does for the app here. It points Wi-Fi at this machine (the loopback interface,
 * 127.0.0.1 with netmask 255.255.255.255, so the discovery broadcast reaches the NetMan stand-in), creates
 * LivestreamService and hands its binder to bindService, and runs the main looper while the
 * app's own threads work.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.dordefen.livestream.LivestreamService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class LivestreamHost {

    private LivestreamHost() {
    }

    /** Points Wi-Fi at 127.0.0.1, starts LivestreamService and lets bindService reach it. */
    public static LivestreamService startService() {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;   // 127.0.0.1, first octet in the low byte
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // the Wi-Fi network's interface is this machine's loopback
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties loopback = new LinkProperties();
        loopback.setInterfaceName("lo");
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).setLinkProperties(network, loopback);
        }
        LivestreamService service = Robolectric.buildService(LivestreamService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LivestreamService.class), service.onBind(null));
        return service;
    }

    /** Ends the service as the launcher's back does (terminate, 9): its controller closes and goes idle. */
    public static void stopService(LivestreamService service) throws RemoteException {
        new Messenger(service.onBind(null)).send(Message.obtain(null, 9));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
