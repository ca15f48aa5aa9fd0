/*
 * Tests PlausibilityActivity, the PDF and DOCX result protocols it writes, and
 * ProtocolListActivity, each inside ProtocolCheckTest.withList. plausibility() reaches the screen
 * through ValidatorActivity and ProtocolCheckActivity, but instead of running the pretest it sends
 * ProtocolCheckActivity a built, passed report, so each test starts at the plausibility step.
 * stopAndResult ends a measurement either by the device's packet 0 or by the stop button, then
 * moves Robolectric's clock until the result shows. The protocol files are expected in
 * CartesyLivestream under the app's external Documents folder, with identical bytes in output
 * streams registered on the shadow content resolver.
 */
package de.dordefen.livestream;

import static de.dordefen.livestream.ProtocolCheckTest.dloc;
import static de.dordefen.livestream.ProtocolCheckTest.lines;
import static de.dordefen.livestream.ProtocolCheckTest.withList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import host.LivestreamHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import netman.NetmanStandIn;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The plausibility check, the result protocols (PDF, DOC) and their list, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResultProtocolTest {

    /**
     * Opens PlausibilityActivity as ProtocolCheckActivity does after a passed pretest: the examiner and customer
     * entered in ValidatorActivity, both checks and the type plate set, and the service's final report delivered.
     */
    static PlausibilityActivity plausibility(DlocSelection list, String name) throws Exception {
        Telegram dloc = dloc(list, name);
        ValidatorActivity validator = Robolectric.buildActivity(ValidatorActivity.class,
                new Intent().putExtra("dloc", dloc)).setup().get();
        validator.examinerField.setText("Erika Prüfer");
        validator.customerField.setText("Kunde GmbH\nHauptstraße 1");
        validator.submitButton.performClick();
        // The validator's started intent carries the DLOC, so the check screen opens the way a
        // user would reach it.
        ActivityController<ProtocolCheckActivity> checkScreen = Robolectric.buildActivity(ProtocolCheckActivity.class,
                shadowOf(validator).getNextStartedActivity()).setup();
        ProtocolCheckActivity check = checkScreen.get();
        check.connectorRow.performClick();
        check.interfaceRow.performClick();
        check.typeplateInput.setText("TP-4711");
        // The report can only be delivered once the check screen has registered its messenger on
        // the service.
        assertTrue(LivestreamHost.waitFor(() -> LivestreamService.protocolCheckMessenger != null, 5000));

        TestReport report = new TestReport();
        report.servInfo = dloc;
        // updateFromServInfo fills the report from the DLOC before the phase and the passed flags
        // are set.
        report.updateFromServInfo();
        report.phase = TestReport.TestPhase.pretestDone;
        report.allTestsPassed = report.allValuesPassed = true;
        report.valuesSummary = "✅ brakeforce, speed, slip, wheel_weight";
        String[] rows = {"Start- und Stopp", "✅ START & STOPP Kommandos funktionieren",
                "Übertragungsrate 3/s", "✅ Test der Übertragungsrate bestanden, aktuell 3.1, erwartet 2.4 - 3.6",
                "Übertragene Werte", report.valuesSummary};
        // Descriptions and results alternate in rows, so i % 2 sends even entries to column 0 and
        // odd ones to column 1. That gives three pairs, and the last result is the values summary
        // itself.
        for (int i = 0; i < rows.length; i++) {
            report.reportColumns[i % 2].add(rows[i]);
        }
        // Message code 15 with the report under "pretestdata", the message that the check screen
        // turns into an enabled next button.
        Message message = Message.obtain(null, 15);
        Bundle data = new Bundle();
        data.putParcelable("pretestdata", report);
        message.setData(data);
        LivestreamService.protocolCheckMessenger.send(message);
        assertTrue(LivestreamHost.waitFor(() -> check.nextButton.isEnabled(), 5000));
        check.nextButton.performClick();
        // The check screen is paused and stopped, as when the next activity covers it, before
        // PlausibilityActivity is built from the intent it started.
        checkScreen.pause().stop();
        return Robolectric.buildActivity(PlausibilityActivity.class, shadowOf(check).getNextStartedActivity()).setup().get();
    }

    /** Waits for the device's packet 0 (the end of its measurement) or presses stop, lets the 200 ms to test_stopped pass on the clock, and waits for the result. */
    static void stopAndResult(NetmanStandIn netman, PlausibilityActivity screen, String id, boolean packetZero) throws Exception {
        assertTrue(LivestreamHost.waitFor(() -> netman.isStreaming(id), 5000));
        // In the packet 0 case the device stops streaming by itself within 15 s and the packet id
        // then reads 0. Otherwise the stop button ends the stream.
        if (packetZero) {
            assertTrue(LivestreamHost.waitFor(() -> !netman.isStreaming(id), 15000));
            assertTrue(LivestreamHost.waitFor(() -> screen.packetIdText.getText().toString().equals("0"), 5000));
        } else {
            screen.stopButton.performClick();
            assertTrue(LivestreamHost.waitFor(() -> !netman.isStreaming(id), 5000));
        }
        // 300 ms of real time comes before the clock step, in the same order as
        // ProtocolCheckTest.phase.
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertTrue(LivestreamHost.waitFor(() -> screen.statusIcon.getVisibility() == View.VISIBLE, 5000));
    }

    static int icon(ImageView view) {
        // The resource id the drawable was created from, so icons compare as plain R ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static File protocolFolder() {
        // The folder the PDF and the DOCX are expected in. The list test fills it with files that
        // ProtocolListActivity then shows.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "CartesyLivestream");
    }

    @Test
    public void testDataShowsTheSamplesAndStopShowsTheResult() throws Exception {
        withList((netman, list) -> {
            PlausibilityActivity screen = plausibility(list, "Rolle 1");
            // The screen opens idle with restart shown. Restart begins a measurement and swaps in
            // the stop button.
            assertEquals(View.GONE, screen.stopButton.getVisibility());
            assertEquals(View.VISIBLE, screen.restartButton.getVisibility());
            screen.restartButton.performClick();
            assertEquals(View.VISIBLE, screen.stopButton.getVisibility());
            // A positive packet id means samples are arriving. The values then contain only
            // digits, commas or points, and value3Left has exactly two decimals.
            assertTrue(LivestreamHost.waitFor(() -> screen.packetIdText.getText().toString().matches("[1-9]\\d*"), 5000));
            for (TextView value : new TextView[] {screen.value1LeftText, screen.value2RightText, screen.value4LeftText,
                    screen.value5Text, screen.value6Text, screen.value8Text, screen.value17Text}) {
                assertTrue(value.getText().toString(), value.getText().toString().matches("[\\d,.]+"));
            }
            assertTrue(screen.value3LeftText.getText().toString().matches("\\d+[.,]\\d\\d"));
            // The plausibility radios stay disabled until a result exists.
            assertFalse(screen.plausibleRadio.isEnabled());

            // Stopped by the button, so no packet 0 arrives: that detail fails, the summary fails,
            // and the status icon is the delete drawable.
            stopAndResult(netman, screen, "BB-ALS-BOX", false);
            assertTrue(screen.plausibleRadio.isEnabled() && screen.implausibleRadio.isEnabled());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.plausibility_layout2).getVisibility());
            // Summary and detail columns pair up row by row, five labels beside five details. The
            // first detail gives the rate 25 from the report's ServInfo.
            assertEquals(List.of("Plausibilität", "Plausibilität", "Plausibilität", "Übertragene Werte", "Plausibilität"),
                    lines(screen.summaryEdit));
            assertEquals(List.of("Max. Übertragungsrate 25/s", "✅ Gültige Daten erhalten", "❌ Kein Paket 0 erhalten, gestoppt durch Bediener",
                    "✅ brakeforce, speed, slip, wheel_weight", "❌ Angezeigte Werte sind nicht plausibel"), lines(screen.detailEdit));
            assertEquals(android.R.drawable.ic_delete, icon(screen.statusIcon));
            List<String> summary = lines(screen.summaryResultText);
            assertEquals("❌ Einige Tests sind fehlgeschlagen", summary.get(0));
            // Summary rows 4 to 6 are the customer's two lines and the examiner entered in
            // plausibility(). Info column row 5 is the type plate.
            assertEquals(List.of("Kunde GmbH", "Hauptstraße 1", "Erika Prüfer"), summary.subList(4, 7));
            assertEquals("TP-4711", lines(screen.infoColumnText).get(5));

            // Each radio click rewrites the result text and detail row 4 at once.
            screen.plausibleRadio.performClick();
            assertEquals("✅ Angezeigte Werte sind plausibel", screen.plausibilityResultText.getText().toString());
            assertEquals("✅ Angezeigte Werte sind plausibel", lines(screen.detailEdit).get(4));
            screen.implausibleRadio.performClick();
            assertEquals("❌ Angezeigte Werte sind nicht plausibel", screen.plausibilityResultText.getText().toString());

            screen.restartButton.performClick();
            assertTrue(LivestreamHost.waitFor(() -> netman.isStreaming("BB-ALS-BOX"), 5000));
            // Closing NetmanStandIn during a new measurement brings up a dialog that offers a
            // DLOC-select button. Its close button dismisses it.
            netman.close();
            assertTrue(LivestreamHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(error.findViewById(R.id.select_dloc_button) != null);
            error.findViewById(R.id.close_button).performClick();
            assertFalse(error.isShowing());
        });
    }

    @Test
    public void plateBrakeEndsWithPacketZeroAndRunsTheBrakeTest() throws Exception {
        withList((netman, list) -> {
            PlausibilityActivity screen = plausibility(list, "Platte 1");
            screen.restartButton.performClick();
            // PLATEBRAKE4 ends with packet 0 by itself, so that detail passes and the brake test
            // button appears, while the second plausibility layout stays hidden.
            stopAndResult(netman, screen, "PLATEBRAKE4", true);
            assertEquals("✅ Paket 0 erhalten", lines(screen.detailEdit).get(2));
            assertEquals(View.VISIBLE, screen.brakeTestButton.getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.plausibility_layout2).getVisibility());
            screen.plausibleRadio.performClick();

            // The brake test opens a dialog and changes the title. The first plausibility choice
            // stays checked and locked, and the values are reset to --. The dialog's floor_button2
            // closes it.
            screen.brakeTestButton.performClick();
            Dialog brake = ShadowDialog.getLatestDialog();
            assertTrue(brake.isShowing());
            assertEquals("Festellbremse", screen.titleText.getText().toString());
            assertTrue(screen.plausibleRadio.isChecked() && !screen.plausibleRadio.isEnabled());
            assertEquals("--", screen.value1LeftText.getText().toString());
            assertEquals("--", screen.value17Text.getText().toString());
            brake.findViewById(R.id.floor_button2).performClick();
            assertFalse(brake.isShowing());

            screen.restartButton.performClick();
            // The second measurement fills the plate's right column, so both layouts show, and
            // with every result passing the summary passes.
            stopAndResult(netman, screen, "PLATEBRAKE4", true);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.plausibility_layout1).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.plausibility_layout2).getVisibility());
            assertEquals("✅ Paket 0 erhalten", lines(screen.plateRightLabelsText).get(2));
            assertEquals("✅ Angezeigte Werte sind plausibel", screen.plateRightResultText.getText().toString());
            assertEquals("✅ Protokollprüfung bestanden", lines(screen.summaryResultText).get(0));

            // The first back leaves the brake test without finishing: the title returns, the
            // implausible radio is checked and restart shows. The second back finishes the
            // activity.
            screen.onBackPressed();
            assertFalse(screen.isFinishing());
            assertEquals("Plausibilität", screen.titleText.getText().toString());
            assertTrue(screen.implausibleRadio.isChecked());
            assertEquals(View.VISIBLE, screen.restartButton.getVisibility());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        });
    }

    @Test
    public void pdfAndDocWriteTheResultProtocol() throws Exception {
        withList((netman, list) -> {
            PlausibilityActivity screen = plausibility(list, "Rolle 1");
            screen.restartButton.performClick();
            assertTrue(LivestreamHost.waitFor(() -> screen.packetIdText.getText().toString().matches("[1-9]\\d*"), 5000));
            stopAndResult(netman, screen, "BB-ALS-BOX", false);
            screen.plausibleRadio.performClick();
            // the Documents entries that MediaStore gives the PDF and the DOC
            ByteArrayOutputStream[] entries = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
            for (int i = 0; i < entries.length; i++) {
                shadowOf(screen.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/file/" + (i + 1)), entries[i]);
            }

            screen.pdfButton.performClick();
            // pdfFile is a static field holding the PDF just written. Its bytes must equal those
            // sent to the first entry.
            File pdf = PlausibilityActivity.pdfFile;
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), entries[0].toByteArray());
            assertEquals(protocolFolder(), pdf.getParentFile());
            // A matching name is, for example, 01022026_101500_protokoll_ergebnis.pdf, the form
            // the list test uses.
            assertTrue(pdf.getName(), pdf.getName().matches("\\d{8}_\\d{6}_protokoll_ergebnis\\.pdf"));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Font: "));
            // The written PDF is opened with ACTION_VIEW on a content uri under the app's files
            // authority, and read permission is the only flag.
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertEquals("de.dordefen.livestream.files", view.getData().getAuthority());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
            // back from the viewer the DLOC list opens once; later the screen stays
            for (String next : new String[] {DlocSelection.class.getName(), null}) {
                // Pause and resume as when the viewer returns. The first round starts
                // DlocSelection and the second starts nothing.
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
                Intent started = shadowOf(screen).getNextStartedActivity();
                assertEquals(next, started == null ? null : started.getComponent().getClassName());
            }
            String text;
            // PDFBox extracts the text. Every heading and field must appear in it, while the ✅
            // mark must not appear anywhere in the PDF text.
            try (PDDocument document = PDDocument.load(pdf)) {
                text = new PDFTextStripper().getText(document);
            }
            for (String part : new String[] {"1a. Beschaffenheit", "BB-ALS-BOX", "Examplo", "TP-4711", "1b. Protokoll",
                    "START & STOPP Kommandos funktionieren", "2. Plausibilität", "Gültige Daten erhalten",
                    "Gesamtergebnis", "Kunde GmbH", "Erika Prüfer"}) {
                assertTrue(part, text.contains(part));
            }
            assertFalse(text.contains("✅"));

            screen.docButton.performClick();
            // The DOC button writes the only .docx in the folder, named like the PDF, with the
            // same bytes in the second registered entry.
            assertEquals("DOC-Datei erfolgreich erstellt und in der Datenbank abgespeichert.", ShadowToast.getTextOfLatestToast());
            String[] docs = protocolFolder().list((folder, name) -> name.endsWith(".docx"));
            assertTrue(docs[0], docs.length == 1 && docs[0].matches("\\d{8}_\\d{6}_protokoll_ergebnis\\.docx"));
            File doc = new File(protocolFolder(), docs[0]);
            assertArrayEquals(Files.readAllBytes(doc.toPath()), entries[1].toByteArray());
            // The tabs in the expected parts stand between the cells of a table row as
            // XWPFWordExtractor prints them, so each label and its value sit on one line.
            try (XWPFDocument document = new XWPFDocument(new FileInputStream(doc));
                 XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
                text = extractor.getText();
            }
            for (String part : new String[] {"1a. Beschaffenheit", "Hersteller\tExamplo", "1b. Protokoll",
                    "Start- und Stopp\t✅ START & STOPP Kommandos funktionieren", "2. Plausibilität",
                    "Plausibilität\t✅ Angezeigte Werte sind plausibel", "Gesamtergebnis\t", "Erika Prüfer"}) {
                assertTrue(part + "\n" + text, text.contains(part));
            }
        });
    }

    @Test
    public void protocolListShowsTheFilesNewestFirstAndSearches() throws Exception {
        withList((netman, list) -> {
            File folder = protocolFolder();
            // mkdirs must create the folder, so it must not exist yet when this test starts.
            assertTrue(folder.mkdirs());
            String[] names = {"01022026_101500_protokoll_ergebnis.pdf", "03022026_091000_protokoll_ergebnis.doc",
                    "02022026_080000_protokoll_ergebnis.pdf"};
            for (int i = 0; i < names.length; i++) {
                File file = new File(folder, names[i]);
                // Modification times rise by a minute in array order: names[0] at
                // 1_700_000_000_000, names[1] 60_000 ms later, names[2] 120_000 ms later. So
                // names[2] is newest, whatever dates the names contain.
                assertTrue(file.createNewFile() && file.setLastModified(1_700_000_000_000L + i * 60_000L));
            }
            list.findViewById(R.id.protokollButton).performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            ProtocolListActivity screen = Robolectric.buildActivity(ProtocolListActivity.class, intent).setup().get();
            RecyclerView files = screen.findViewById(R.id.ProtocolRecyclerView);
            // Newest first by modification time: names[2], names[1], names[0].
            assertEquals(List.of(names[2], names[1], names[0]), shown(files));

            screen.findViewById(R.id.searchButton).performClick();
            TextView search = screen.findViewById(R.id.searchInput);
            assertEquals(View.VISIBLE, search.getVisibility());
            // "PDF" keeps the two lower-case .pdf names and "0302" keeps only the name that starts
            // with it. An empty search shows all three again in the same order.
            search.setText("PDF");
            assertEquals(List.of(names[2], names[0]), shown(files));
            search.setText("0302");
            assertEquals(List.of(names[1]), shown(files));
            search.setText("");
            assertEquals(List.of(names[2], names[1], names[0]), shown(files));
        });
    }

    static List<String> shown(RecyclerView view) {
        RecyclerView.Adapter adapter = view.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a fresh holder of view type 0 for each adapter position, so every
            // item is read whatever the RecyclerView has laid out. The cast requires each item
            // view to be a TextView.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, 0);
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView).getText().toString());
        }
        return names;
    }
}
