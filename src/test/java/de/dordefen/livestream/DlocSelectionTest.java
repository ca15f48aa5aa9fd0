package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import host.LivestreamHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlocSelectionTest {
    @Test
    public void launcherOpensWithItsLayout() throws Exception {
        LivestreamService service = LivestreamHost.startService();
        DlocSelection activity = Robolectric.buildActivity(DlocSelection.class).setup().get();
        ListView list = activity.findViewById(R.id.locationlist_listview);
        assertNotNull(list.getAdapter());
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertNotNull(activity.findViewById(R.id.refresh_button));
        LivestreamHost.stopService(service);
    }
}
