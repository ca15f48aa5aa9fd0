/*
 * Checks the two PDF exports under Robolectric. Submit on MainActivity writes a time-stamped PDF
 * into the app's external Documents/CartesyLivestream folder, copies the same bytes to a
 * MediaStore entry and asks a viewer to open it. The pressure detail screen, reached from a live
 * monitor fed by a NetmanStandIn, writes result.pdf into the public Documents folder once the
 * storage permission is granted, then returns to MainActivity on back. assertViewerOpens checks
 * each PDF's single page against the scroll view, and checks the view intent's URI, type and read
 * grant.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import host.LivestreamHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import netman.NetmanStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The two PDF exports (host.ShadowPdfDocument writes the pages). */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /** FileProvider keeps its roots in a static cache, which would still hold an earlier test's temporary folders. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void submitWritesTheLivestreamPdfAndOpensItInAViewer() throws Exception {
        LivestreamService service = Live.service();
        // The extras use the keys exactly as spelled here, NetmanAdress included; the back intent
        // of the pressure test carries the same keys.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("dloc", "Rolle 1").putExtra("NetmanAdress", "127.0.0.1").putExtra("NetmanVersion", "NetMan-Simulator 1.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        // Bytes written to this content URI land in shared, so the test expects the MediaStore
        // copy at exactly this URI.
        shadowOf(main.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/file/1"), shared);
        main.findViewById(R.id.submitBtn).performClick();

        // Expects exactly one file, named with eight digits, an underscore and six digits,
        // followed by _livestream.pdf.
        File[] files = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "CartesyLivestream").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{8}_\\d{6}_livestream\\.pdf"));
        // The URI uses the provider path app_documents for the app's own folder, while the second
        // test uses public_documents.
        assertViewerOpens(shadowOf(main).getNextStartedActivity(), files[0], main.findViewById(R.id.scrollViewInMain),
                "content://de.dordefen.livestream.files/app_documents/" + files[0].getName());
        // The submit button is visible again after the export.
        assertEquals(View.VISIBLE, main.findViewById(R.id.submitBtn).getVisibility());
        // the MediaStore entry in the shared Documents folder gets the same bytes
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), shared.toByteArray());
        LivestreamHost.stopService(service);
    }

    @Test
    public void pressureDetailShowsTheReadingsWritesResultPdfAndGoesBack() throws Exception {
        try (NetmanStandIn netman = Live.netman()) {
            LivestreamService service = Live.service();
            ActivityController<MainActivity> main = Live.liveMonitor(Live.list(), 0);
            main.get().findViewById(R.id.pressureDetailInput).performClick();
            Intent open = shadowOf(main.get()).getNextStartedActivity();
            // Pauses the monitor before the detail screen is built, as happens when a new activity
            // covers it.
            main.pause();
            PressureDetailActivity detail = Robolectric.buildActivity(PressureDetailActivity.class, open).setup().get();
            // the first start without the storage permission asks for it
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
            // the readings come with the records of the first axle (the second axle leaves them)
            int[] readings = {R.id.PressureTextPositiveHeader1, R.id.PressureTextPositiveHeader2, R.id.PressureTextPositiveHeader3,
                    R.id.PressureTextNegativeHeader1, R.id.PressureTextNegativeHeader2, R.id.PressureTextNegativeHeader3,
                    R.id.PressureTextBackPressureHeader1, R.id.PressureTextBackPressureHeader2, R.id.PressureTextBackPressureHeader3,
                    R.id.PressureBackPressureHeader4};
            // Waits up to 15 s for the first back-pressure reading to become a number, then
            // requires all ten readings to be numbers.
            assertTrue(LivestreamHost.waitFor(() -> !Double.isNaN(Live.number(detail, R.id.PressureTextBackPressureHeader1)), 15000));
            for (int id : readings) {
                assertFalse(detail.getResources().getResourceEntryName(id), Double.isNaN(Live.number(detail, id)));
            }

            // as on a device, the public Documents folder lies in the external storage (Robolectric keeps them apart)
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            // The permission is granted only now, so the PDF is written after the earlier
            // permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            detail.findViewById(R.id.pdf_button).performClick();
            // A fixed file name, in the public Documents folder rather than the app's own.
            File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CartesyLivestream/result.pdf");
            assertViewerOpens(shadowOf(detail).getNextStartedActivity(), pdf, detail.findViewById(R.id.scrollView),
                    "content://de.dordefen.livestream.files/public_documents/result.pdf");

            detail.onBackPressed();
            // Back must start MainActivity again, carrying the DLOC name and the NetMan address.
            Intent back = shadowOf(detail).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            assertEquals("Rolle 1", back.getStringExtra("dloc"));
            assertEquals("127.0.0.1", back.getStringExtra("NetmanAdress"));
            LivestreamHost.stopService(service);
        }
    }

    /** The PDF has one page of the scroll view's width and content height; a viewer is asked to open it. */
    private static void assertViewerOpens(Intent viewer, File pdf, ScrollView scroll, String uri) throws Exception {
        // try-with-resources closes the loaded document.
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            PDRectangle page = document.getPage(0).getMediaBox();
            // Page width must equal the scroll view's width and page height its child's height,
            // with delta 0, so the page covers the full content and not just the visible part.
            assertEquals(scroll.getWidth(), page.getWidth(), 0);
            assertEquals(scroll.getChildAt(0).getHeight(), page.getHeight(), 0);
        }
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(uri, viewer.getData().toString());
        assertEquals("application/pdf", viewer.getType());
        // Masks the flags so that only the read-URI grant bit is compared.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
