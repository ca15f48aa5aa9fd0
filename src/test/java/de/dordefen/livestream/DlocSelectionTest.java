package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import host.LivestreamHost;

import java.util.ArrayList;
import java.util.List;

import netman.NetmanStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DlocSelectionTest {
    @Test
    public void launcherOpensWithItsLayout() throws Exception {
        LivestreamService service = LivestreamHost.startService();
        ActivityController<DlocSelection> screen = Robolectric.buildActivity(DlocSelection.class).setup();
        DlocSelection activity = screen.get();
        ListView list = activity.findViewById(R.id.locationlist_listview);
        assertNotNull(list.getAdapter());
        // Right after setup the list is still hidden, though an adapter is already set.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertNotNull(activity.findViewById(R.id.refresh_button));
        // one binding to the service from create to destroy
        screen.pause().resume();
        // A pause and resume must neither add a second binding nor drop the one made at create.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        screen.pause().stop().destroy();
        // Destroy releases the binding.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        LivestreamHost.stopService(service);
    }

    @Test
    public void listShowsTheLivestreamDlocsAndRefreshAsksAgain() throws Exception {
        try (NetmanStandIn netman = Live.netman()) {
            LivestreamService service = Live.service();
            DlocSelection screen = Live.list();
            ListView list = screen.findViewById(R.id.locationlist_listview);
            // Names appear in list order, as given by each item's Telegram.name.
            assertEquals(List.of("Rolle 1", "Platte 1", "Altgerät"), names(list));
            assertEquals("Netman IP: 127.0.0.1\nVersion: NetMan-Simulator 1.0\n\nApp-Version: 2.1.5", Live.text(screen, R.id.statusText));

            screen.findViewById(R.id.refresh_button).performClick();
            // Refresh hides the list at once; it must be visible again within 10 s and show the
            // same names.
            assertEquals(View.INVISIBLE, list.getVisibility());
            assertTrue(LivestreamHost.waitFor(() -> list.getVisibility() == View.VISIBLE, 10000));
            assertEquals(List.of("Rolle 1", "Platte 1", "Altgerät"), names(list));
            LivestreamHost.stopService(service);
        }
    }

    /** Nothing answers: the search goes on; a NetMan that answers but refuses TCP: empty list and the error. */
    @Test
    public void searchGoesOnUntilANetmanAnswersAndARefusedConnectionShowsTheError() throws Exception {
        LivestreamService service = Live.service();
        DlocSelection screen = Robolectric.buildActivity(DlocSelection.class).setup().get();
        ListView list = screen.findViewById(R.id.locationlist_listview);
        // The condition never holds, so the call only waits its full 4000 ms.
        LivestreamHost.waitFor(() -> false, 4000);   // longer than the 3 s discovery timeout
        assertEquals("Suche Netzwerk Manager", Live.text(screen, R.id.statusText));
        // While the search goes on, the status shows the search text and the list is empty.
        assertEquals(0, list.getCount());

        try (NetmanStandIn netman = Live.netman()) {
            netman.setRefuseTcp(true);
            // the reader sees the closed connection as its end or, when the close resets it, as a network error
            assertTrue(LivestreamHost.waitFor(() -> List.of("NetMan nicht erreichbar", "Netzwerkfehler").contains(Live.text(screen, R.id.statusText)), 10000));
            // A refused connection leaves the list empty.
            assertEquals(0, list.getCount());
            LivestreamHost.stopService(service);
        }
    }

    /**
     * Casts each item to Telegram, so the list's adapter must hold Telegram objects.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Telegram) list.getItemAtPosition(i)).name);
        }
        return names;
    }
}
