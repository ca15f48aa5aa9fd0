package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import host.LivestreamHost;

import netman.NetmanStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveMonitorTest {
    @Test
    public void liveMonitorShowsTheStreamAndBackStopsIt() throws Exception {
        try (NetmanStandIn netman = Live.netman()) {
            LivestreamService service = Live.service();
            ActivityController<MainActivity> controller = Live.liveMonitor(Live.list(), 0);
            MainActivity main = controller.get();
            assertEquals("Rolle 1", Live.text(main, R.id.delocText));
            assertEquals("127.0.0.1", Live.text(main, R.id.netmanAddressText));
            assertEquals("NetMan-Simulator 1.0", Live.text(main, R.id.netmanVersionText));
            assertEquals("Examplo", Live.text(main, R.id.sensorNameText));
            assertEquals("BB-ALS-BOX", Live.text(main, R.id.sensorModelText));
            assertEquals("3.4.1", Live.text(main, R.id.primaryValueText));
            // brake forces, pedal force, axle weight, pressures and the eight readings: numbers of the stand-in's messages
            for (int id : new int[]{R.id.secondaryValueText, R.id.secondaryUnitText, R.id.titleText, R.id.netmanStatusText,
                    R.id.sensorValueText, R.id.sensorLabelText, R.id.readingOneText, R.id.readingTwoText, R.id.readingThreeText,
                    R.id.readingFourText, R.id.readingFiveText, R.id.readingSixText, R.id.readingSevenText, R.id.readingEightText}) {
                assertFalse(main.getResources().getResourceEntryName(id), Double.isNaN(Live.number(main, id)));
            }
            assertEquals(View.VISIBLE, main.findViewById(R.id.fifthRow).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.pressureLayout).getVisibility());

            // BB-ALS-BOX streams at 5 per second (at the asked 20 it would be four times as many)
            double first = Live.number(main, R.id.clockText);
            long start = System.currentTimeMillis();
            LivestreamHost.waitFor(() -> false, 2000);
            double count = Live.number(main, R.id.clockText) - first;
            double seconds = (System.currentTimeMillis() - start) / 1000.0;
            assertTrue("packets in " + seconds + " s: " + count, count >= 2 && count <= 5 * seconds + 3);

            // the second axle (5 s after the start) shows the pressure views with its brake forces
            assertTrue(LivestreamHost.waitFor(() -> main.findViewById(R.id.pressureLayout).getVisibility() == View.VISIBLE, 8000));
            assertEquals(View.VISIBLE, main.findViewById(R.id.detailsLayout).getVisibility());
            assertFalse(Double.isNaN(Live.number(main, R.id.primaryUnitText)));
            assertFalse(Double.isNaN(Live.number(main, R.id.tertiaryValueText)));

            // the comment fields come back after pause and resume, and the records go on
            int[] fields = {R.id.commentInput, R.id.remarkInput, R.id.customDataInput};
            for (int id : fields) {
                ((EditText) main.findViewById(id)).setText("Text " + id);
            }
            controller.pause().resume();
            for (int id : fields) {
                assertEquals("Text " + id, Live.text(main, id));
            }
            // brake forces of the first axle go to one pair of views, those of the second to the other
            String forces = Live.text(main, R.id.secondaryValueText) + Live.text(main, R.id.primaryUnitText);
            assertTrue(LivestreamHost.waitFor(() -> !forces.equals(Live.text(main, R.id.secondaryValueText) + Live.text(main, R.id.primaryUnitText)), 5000));

            main.onBackPressed();
            assertTrue(LivestreamHost.waitFor(() -> !netman.isStreaming("BB-ALS-BOX"), 5000));
            Intent back = shadowOf(main).getNextStartedActivity();
            assertEquals(DlocSelection.class.getName(), back.getComponent().getClassName());
            controller.pause().stop().destroy();
            LivestreamHost.stopService(service);
        }
    }

    /** A device refuses the asked rate: the app restarts it at the device's maximum; a lost NetMan: the error dialog. */
    @Test
    public void deviceErrorRestartsAtItsMaximumAndALostNetmanShowsTheDialog() throws Exception {
        LivestreamService service;
        MainActivity main;
        try (NetmanStandIn netman = Live.netman()) {
            service = Live.service();
            main = Live.liveMonitor(Live.list(), 1).get();   // Platte 1: max 10 per second, asked 20
            assertTrue(netman.isStreaming("PLATEBRAKE4"));
            assertEquals("PLATEBRAKE4", Live.text(main, R.id.sensorModelText));
        }
        assertTrue(LivestreamHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String title = shadowOf(dialog).getTitle().toString();
        assertTrue(title, title.equals("NetMan nicht erreichbar") || title.equals("Netzwerkfehler"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(LivestreamHost.waitFor(main::isFinishing, 2000));
        LivestreamHost.stopService(service);
    }

    /** A row of two readings hides when both are empty and shows when one of them is there. */
    @Test
    public void readingRowsHideWhenBothReadingsAreEmpty() throws Exception {
        LivestreamService service = Live.service();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] rows = {R.id.secondRow, R.id.thirdRow, R.id.fourthRow, R.id.fifthRow};
        int[] dividers = {R.id.secondDivider, R.id.thirdDivider, R.id.fourthDivider, R.id.fifthDivider};
        StatusRecord empty = new StatusRecord();
        empty.setAxle(1);
        service.forwardRecord(empty);
        assertTrue(LivestreamHost.waitFor(() -> main.findViewById(R.id.secondRow).getVisibility() == View.GONE, 5000));
        StatusRecord record = new StatusRecord();
        record.setAxle(1);
        record.setPressurePz3("4.2");      // second of the first pair
        record.setPressurePz9("1.0");  // second of the last pair
        service.forwardRecord(record);
        assertTrue(LivestreamHost.waitFor(() -> Live.text(main, R.id.readingTwoText).equals("4.2"), 5000));
        int[] expected = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + (i + 2), expected[i], main.findViewById(rows[i]).getVisibility());
            assertEquals("divider " + (i + 2), expected[i], main.findViewById(dividers[i]).getVisibility());
        }
        LivestreamHost.stopService(service);
    }
}
