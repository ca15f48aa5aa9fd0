/*
 * The start (not a test, and not part of the app): runs the NetMan stand-in and opens the app's
 * launcher, DlocSelection, in Robolectric with LivestreamService created and bound as Android does
 * it, then prints what the screen shows once the DLOC list is there.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.dordefen.livestream.DlocSelection;
import de.dordefen.livestream.LivestreamService;
import de.dordefen.livestream.R;

import java.nio.file.Paths;

import netman.NetmanStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try (NetmanStandIn netman = new NetmanStandIn(Paths.get("stubs/java/netman/dlocs.txt"))) {
            netman.start();
            LivestreamService service = LivestreamHost.startService();
            DlocSelection screen = Robolectric.buildActivity(DlocSelection.class).setup().get();
            ListView list = screen.findViewById(R.id.locationlist_listview);
            TextView status = screen.findViewById(R.id.statusText);
            // the list and the NetMan's status line together: a later request shows its wait text first
            boolean shown = LivestreamHost.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0
                    && status.getText().toString().startsWith("Netman IP"), 20000);
            System.out.println("---- DlocSelection ----");
            System.out.println(status.getText());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  DLOC: " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_dloc_text)).getText());
            }
            System.out.println(shown ? "-----------------------" : "(no list within 20 s)");
            LivestreamHost.stopService(service);
        }
    }
}
