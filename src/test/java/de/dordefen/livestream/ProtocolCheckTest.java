/*
 * Drives the protocol check end to end. Choosing a DLOC in DlocSelection's popup opens
 * ValidatorActivity, which validates examiner, customer and device and stores them in the
 * "PdfData" preferences before it opens ProtocolCheckActivity. That screen runs the pretest phases
 * against NetmanStandIn and lists each phase's description and result, one per line. withList
 * gives each test body NetmanStandIn and the shown list, and stops the service afterwards. phase
 * moves Robolectric's clock through a phase's windows while the device streams in real time, and
 * finished waits for the result icon. One test runs TelegramReader on its own, with a stream that
 * only times out.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import host.LivestreamHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import netman.NetmanStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

/** The protocol check: ValidatorActivity, ProtocolCheckActivity and the Controller's pretest against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCheckTest {

    /**
     * Body for withList. It may throw, so test lambdas can wait, sleep and call Messenger.send
     * without catching anything.
     */
    interface Run {
        void run(NetmanStandIn netman, DlocSelection list) throws Exception;
    }

    /** Runs the stand-in and the service, opens the launcher until its DLOC list is shown, and ends both. */
    static void withList(Run body) throws Exception {
        // The service is stopped in the inner finally before try-with-resources closes
        // NetmanStandIn, and both happen even when the body fails an assertion.
        try (NetmanStandIn netman = Live.netman()) {
            LivestreamService service = Live.service();
            try {
                body.run(netman, Live.list());
            } finally {
                LivestreamHost.stopService(service);
            }
        }
    }

    /**
     * Scans the adapter's items, not laid-out child views, so it finds DLOCs at any position. The
     * first item whose name matches is returned, and a missing name fails the test instead of
     * returning null.
     */
    static Telegram dloc(DlocSelection screen, String name) {
        ListView list = screen.findViewById(R.id.locationlist_listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Telegram) list.getItemAtPosition(i)).name.equals(name)) {
                return (Telegram) list.getItemAtPosition(i);
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    /**
     * The preferences file in which the tests expect the validator and the protocol check to store
     * their fields.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PdfData", Context.MODE_PRIVATE);
    }

    static List<String> lines(TextView view) {
        String text = view.getText().toString();
        // An empty text gives an empty list, because "".split("\n") returns one empty element and
        // would be counted as one row.
        return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
    }

    static ProtocolCheckActivity protocolCheck(Telegram dloc) {
        // Puts the DLOC in the "dloc" extra, the same extra the validator's next intent carries.
        // setup runs create, start and resume.
        return Robolectric.buildActivity(ProtocolCheckActivity.class, new Intent().putExtra("dloc", dloc)).setup().get();
    }

    /**
     * One pretest phase: the device streams in real time for sampleMillis (0: it refuses the rate), then the
     * phase's 3 s window and the 3 s after its stop pass on the Android clock, and the phase's rows appear.
     * 2500 ms at 1/s sends the stop halfway between two samples, so none arrives after it.
     */
    static void phase(NetmanStandIn netman, ProtocolCheckActivity screen, long sampleMillis) throws Exception {
        // The target id is read back from the screen's own intent. NetmanStandIn tracks whether a
        // device is streaming by this id.
        String id = ((Telegram) screen.getIntent().getParcelableExtra("dloc")).targetId;
        // Row count before the phase. The phase counts as done once the description column grows
        // past it.
        int rows = lines(screen.protocolDescInput).size();
        // With sampleMillis 0 the device refuses the rate, so the code does not wait for
        // streaming.
        if (sampleMillis > 0) {
            assertTrue(LivestreamHost.waitFor(() -> netman.isStreaming(id), 5000));
        }
        // Real-time sampling, at least 500 ms, so a refused phase still gets some real time before
        // the clock jumps.
        Thread.sleep(Math.max(sampleMillis, 500));
        // Skips the phase's 3 s window on Robolectric's clock. After that, the device is expected
        // to stop streaming.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertTrue(LivestreamHost.waitFor(() -> !netman.isStreaming(id), 5000));
        // 300 ms of real time passes before the 3 s after the stop are skipped on the clock.
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Waits up to 15 s for at least one new description row.
        assertTrue(LivestreamHost.waitFor(() -> lines(screen.protocolDescInput).size() > rows, 15000));
    }

    static boolean finished(ProtocolCheckActivity screen) {
        // Returns false after 15 s without the icon, and the callers assert on the result.
        return LivestreamHost.waitFor(() -> screen.resultIcon.getVisibility() == View.VISIBLE, 15000);
    }

    @Test
    public void validatorChecksTheFieldsStoresThemAndOpensTheProtocolCheck() throws Exception {
        withList((netman, screen) -> {
            ListView list = screen.findViewById(R.id.locationlist_listview);
            // getAdapter().getView builds the row for position 0 directly, unlike Live's
            // getChildAt, so the click does not depend on the list having been laid out.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The dictionary item of the DLOC popup leads to ValidatorActivity, not to
            // MainActivity.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.dictionary));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(ValidatorActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("Rolle 1", ((Telegram) intent.getParcelableExtra("dloc")).name);

            ValidatorActivity validator = Robolectric.buildActivity(ValidatorActivity.class, intent).setup().get();
            // Examiner and device are empty and the customer has two lines. Only the two empty
            // fields get the error, and no activity is started.
            validator.examinerField.setText("");
            validator.customerField.setText("Kunde GmbH\nHauptstraße 1");
            validator.deviceField.setText("");
            validator.submitButton.performClick();
            assertEquals("Bitte füllen Sie das Textfeld aus.", validator.examinerLayout.getError());
            assertNull(validator.customerLayout.getError());
            assertEquals("Bitte füllen Sie das Textfeld aus.", validator.deviceLayout.getError());
            assertNull(shadowOf(validator).getNextStartedActivity());

            // With all three fields filled, submit stores them and opens the protocol check for
            // the same DLOC. The stored line counts are 1 for the one-line examiner and 2 for the
            // customer's two lines.
            validator.examinerField.setText("Erika Prüfer");
            validator.deviceField.setText("Tablet 7");
            validator.submitButton.performClick();
            Intent next = shadowOf(validator).getNextStartedActivity();
            assertEquals(ProtocolCheckActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("BB-ALS-BOX", ((Telegram) next.getParcelableExtra("dloc")).targetId);
            assertEquals("Erika Prüfer", prefs().getString("examinerData", null));
            assertEquals("Kunde GmbH\nHauptstraße 1", prefs().getString("customerData", null));
            assertEquals("Tablet 7", prefs().getString("deviceData", null));
            assertEquals(1, prefs().getInt("prüferLines", 0));
            assertEquals(2, prefs().getInt("kundenLines", 0));

            // A new validator restores the stored examiner. The info dialog's clear button closes
            // the dialog, empties the customer field and removes its preference.
            ValidatorActivity again = Robolectric.buildActivity(ValidatorActivity.class, intent).setup().get();
            assertEquals("Erika Prüfer", again.examinerField.getText().toString());
            again.infoButton.performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            info.findViewById(R.id.clearInputButton).performClick();
            assertFalse(info.isShowing());
            assertEquals("", again.customerField.getText().toString());
            assertNull(prefs().getString("customerData", null));
        });
    }

    @Test
    public void rollerBrakePassesEveryPhaseAndNextOpensThePlausibilityCheck() throws Exception {
        withList((netman, list) -> {
            ProtocolCheckActivity screen = protocolCheck(dloc(list, "Rolle 1"));
            assertEquals("Rollenprüfstand", screen.titleText.getText().toString());
            // Manufacturer, model, software, service and its description come from the DLOC. The
            // service description is 25, which later appears as MaxHz and as the centre of the
            // maximum-rate window.
            assertEquals("Examplo|BB-ALS-BOX|3.4.1|ROLLERBRAKE|25", screen.manufacturerInput.getText() + "|" + screen.modelInput.getText()
                    + "|" + screen.softwareInput.getText() + "|" + screen.serviceInput.getText() + "|" + screen.serviceDescInput.getText());
            // Start is enabled even though the ready box is not checked.
            assertTrue(screen.startButton.isEnabled());
            assertFalse(screen.deviceReadyCheck.isChecked());

            screen.connectorRow.performClick();
            screen.interfaceRow.performClick();
            // Without a type plate, start only shows a confirm dialog and flags the empty field.
            // Cancelling the dialog leaves the device not streaming.
            screen.startButton.performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            assertEquals("Leeres Textfeld", screen.typeplateInput.getError());
            confirm.findViewById(R.id.cancelButton).performClick();
            assertFalse(netman.isStreaming("BB-ALS-BOX"));

            screen.typeplateInput.setText("TP-4711");
            // With the type plate set, start begins the pretest directly and shows the stop
            // button.
            screen.startButton.performClick();
            assertEquals(View.VISIBLE, screen.stopButton.getVisibility());
            // Each value is one phase call, and 0 marks the refused rate. Seven calls are followed
            // by nine rows, so the rows do not map one-to-one to the calls.
            for (long sampleMillis : new long[] {2500, 2800, 1500, 0, 1000, 1000, 1000}) {
                phase(netman, screen, sampleMillis);
            }
            assertTrue(finished(screen));
            assertEquals(List.of("Start- und Stopp", "Übertragungsrate 3/s", "Übertragungsrate 10/s", "Fehler Übertragungsrate",
                    "Übertragungsrate Max.", "An einen", "An alle", "An alle", "Übertragene Werte"), lines(screen.protocolDescInput));
            List<String> results = lines(screen.protocolResultInput);
            // Every result starts with the check mark, including the refused-rate row, whose line
            // ends with the device's error -25.
            assertTrue(results.toString(), results.stream().allMatch(r -> r.startsWith("✅")));
            assertTrue(results.get(3).endsWith("Fehler: -25"));
            // The window 20.0 - 30.0 is 25 minus and plus 20 %. In the same way, 8.0 - 12.0 for
            // the old device is 10 ± 20 %.
            assertTrue(results.get(4).contains("erwartet 20.0 - 30.0"));

            assertTrue(screen.nextButton.isEnabled());
            // Next passes the final report as "pretestdata" and the DLOC as "serviceinfo". The
            // preferences then hold the type plate, the maximum rate, no condition error, and nine
            // protocol lines to match the nine rows.
            screen.nextButton.performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(PlausibilityActivity.class.getName(), next.getComponent().getClassName());
            TestReport report = next.getParcelableExtra("pretestdata");
            assertEquals(TestReport.TestPhase.pretestDone, report.phase);
            assertTrue(report.allTestsPassed);
            assertEquals("Rolle 1", ((Telegram) next.getParcelableExtra("serviceinfo")).name);
            assertEquals("TP-4711", prefs().getString("Typschild", null));
            assertEquals("25", prefs().getString("MaxHz", null));
            assertFalse(prefs().getBoolean("beschaffenheitFehler", true));
            assertEquals(9, prefs().getInt("ProtocolLines", 0));
        });
    }

    @Test
    public void oldDeviceWithoutServInfoRunsTheLenientPretest() throws Exception {
        withList((netman, list) -> {
            // Altgerät has no ServInfo: the empty state replaces the device fields, the ready box
            // starts checked and start is enabled.
            ProtocolCheckActivity screen = protocolCheck(dloc(list, "Altgerät"));
            assertEquals(View.VISIBLE, screen.emptyStateLayout.getVisibility());
            assertEquals(View.GONE, screen.manufacturerLayout.getVisibility());
            assertTrue(screen.deviceReadyCheck.isChecked());
            assertTrue(screen.startButton.isEnabled());

            screen.startButton.performClick();
            // No type plate is set, so start opens the confirm dialog, and its ok button continues
            // the pretest anyway.
            ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
            // Six calls instead of seven: there is no 1500 ms phase, and the refused rate comes
            // third. Here the start and stop row appears twice.
            for (long sampleMillis : new long[] {2500, 2800, 0, 1000, 1000, 1000}) {
                phase(netman, screen, sampleMillis);
            }
            assertTrue(finished(screen));
            assertEquals(List.of("Start- und Stopp", "Start- und Stopp", "Übertragungsrate 3/s", "Fehler Übertragungsrate",
                    "Übertragungsrate Max.", "An einen", "An alle", "An alle", "Übertragene Werte"), lines(screen.protocolDescInput));
            List<String> results = lines(screen.protocolResultInput);
            // For the old device the first result is a warning instead of a check mark, and the
            // service field still ends up showing ROLLERBRAKE.
            assertEquals("❗ XML-Versionsprüfung hat alte Version 1.1 gefunden", results.get(0));
            assertTrue(results.toString(), results.get(3).endsWith("Fehler: -10"));
            assertTrue(results.get(4).contains("erwartet 8.0 - 12.0"));
            assertEquals("ROLLERBRAKE", screen.serviceInput.getText().toString());
            assertTrue(screen.nextButton.isEnabled());
        });
    }

    /**
     * A passed result enables next; a failed one that follows, from an old device without ServInfo that sent no
     * packet, disables it again. A screen opened without a DLOC takes the type plate and the ready box, and starts nothing.
     */
    @Test
    public void failedResultAfterAPassedOneDisablesNext() throws Exception {
        withList((netman, list) -> {
            ProtocolCheckActivity screen = protocolCheck(dloc(list, "Altgerät"));
            // protocolCheckMessenger is a static field set by the screen. It must be set before
            // send is called on it, or the call throws NullPointerException.
            assertTrue(LivestreamHost.waitFor(() -> LivestreamService.protocolCheckMessenger != null, 5000));
            for (boolean passed : new boolean[] {true, false}) {
                TestReport report = new TestReport();
                report.servInfo = dloc(list, "Altgerät");
                report.phase = TestReport.TestPhase.pretestDone;
                report.allTestsPassed = passed;
                // Message code 15 with the report under "pretestdata" is the same shape
                // plausibility() in ResultProtocolTest sends. Next follows each report's
                // allTestsPassed, so true then false leaves it disabled.
                Message message = Message.obtain(null, 15);
                message.getData().putParcelable("pretestdata", report);
                LivestreamService.protocolCheckMessenger.send(message);
                assertTrue(LivestreamHost.waitFor(() -> screen.nextButton.isEnabled() == passed, 5000));
            }

            // Without a "dloc" extra, two clicks on the ready box leave start disabled. Even with
            // both rows clicked and the type plate cleared, start shows no stop button.
            ProtocolCheckActivity empty = Robolectric.buildActivity(ProtocolCheckActivity.class, new Intent()).setup().get();
            empty.typeplateInput.setText("TP-4711");
            empty.deviceReadyCheck.performClick();
            empty.deviceReadyCheck.performClick();
            assertFalse(empty.startButton.isEnabled());
            empty.connectorRow.performClick();
            empty.interfaceRow.performClick();
            empty.typeplateInput.setText("");
            empty.startButton.performClick();
            assertEquals(View.GONE, empty.stopButton.getVisibility());
        });
    }

    /** The controller stops a reader it has just started (a reset right after connecting) and joins it. */
    @Test
    public void readerStoppedBeforeItRunsEndsAtOnce() throws Exception {
        // Every read blocks 20 ms and then throws SocketTimeoutException, like a socket with a
        // read timeout that gets no data.
        InputStream timingOut = new InputStream() {
            @Override
            public int read() throws IOException {
                return read(new byte[1], 0, 1);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                LockSupport.parkNanos(20_000_000L);
                throw new SocketTimeoutException();
            }
        };
        TelegramReader reader = new TelegramReader(timingOut, null);
        // running is cleared before start, so the thread must end within the 2 s join instead of
        // looping on the timeouts.
        reader.running = false;
        reader.start();
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void stopDuringAPhaseEndsThePretestAfterThatPhase() throws Exception {
        withList((netman, list) -> {
            ProtocolCheckActivity screen = protocolCheck(dloc(list, "Rolle 1"));
            screen.connectorRow.performClick();
            screen.interfaceRow.performClick();
            screen.typeplateInput.setText("TP-4711");
            screen.startButton.performClick();
            assertTrue(LivestreamHost.waitFor(() -> netman.isStreaming("BB-ALS-BOX"), 5000));
            // Stop during the first phase opens a dialog. The phase still runs to its end through
            // phase, and the dialog has closed once the result icon shows.
            screen.stopButton.performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            phase(netman, screen, 1500);
            assertTrue(finished(screen));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Only the start and stop row, the user-input row and the values row remain. The
            // results show the first phase passed and the check cancelled, next stays disabled,
            // and the device no longer streams.
            assertEquals(List.of("Start- und Stopp", "Benutzereingabe", "Übertragene Werte"), lines(screen.protocolDescInput));
            assertEquals(List.of("✅ START & STOPP Kommandos funktionieren", "❌ Protokollprüfung wurde abgebrochen"),
                    lines(screen.protocolResultInput).subList(0, 2));
            assertFalse(screen.nextButton.isEnabled());
            assertFalse(netman.isStreaming("BB-ALS-BOX"));
        });
    }
}
