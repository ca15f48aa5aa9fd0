package de.dordefen.livestream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import host.LivestreamHost;

import java.io.IOException;
import java.nio.file.Paths;

import netman.NetmanStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Steps the live-path tests share: the stand-in, the service, the DLOC list and the live monitor. */
final class Live {
    private Live() {
    }

    static NetmanStandIn netman() throws IOException {
        NetmanStandIn netman = new NetmanStandIn(Paths.get("stubs/java/netman/dlocs.txt"));
        netman.start();
        return netman;
    }

    /** Starts the service with no view of an earlier test still registered (the registrations are static). */
    static LivestreamService service() {
        LivestreamService.mainViewMessenger = null;
        LivestreamService.dlocViewMessenger = null;
        LivestreamService.protocolCheckMessenger = null;
        LivestreamService.plausibilityMessenger = null;
        return LivestreamHost.startService();
    }

    /** Opens the launcher and waits until it shows the DLOC list and, not a later request's wait text, the NetMan. */
    static DlocSelection list() {
        DlocSelection screen = Robolectric.buildActivity(DlocSelection.class).setup().get();
        ListView list = screen.findViewById(R.id.locationlist_listview);
        assertTrue("no DLOC list", LivestreamHost.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0
                && text(screen, R.id.statusText).startsWith("Netman IP"), 20000));
        return screen;
    }

    /** Clicks a DLOC of the list and its "Live Monitor" menu item; returns the intent that opens MainActivity. */
    static Intent selectLiveMonitor(DlocSelection screen, int position) {
        ListView list = screen.findViewById(R.id.locationlist_listview);
        list.performItemClick(list.getChildAt(position), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(R.id.live_monitor);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens MainActivity for the DLOC at the position and waits for its first record. */
    static ActivityController<MainActivity> liveMonitor(DlocSelection screen, int position) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, selectLiveMonitor(screen, position)).setup();
        assertTrue("no live record", LivestreamHost.waitFor(() -> number(main.get(), R.id.clockText) > 0, 10000));
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view's text as a number, NaN when it is none. */
    static double number(Activity activity, int id) {
        try {
            return Double.parseDouble(text(activity, id));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
