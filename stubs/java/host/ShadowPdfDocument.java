/*
 * A stand-in for android.graphics.pdf.PdfDocument under Robolectric (not part of the app): the real
 * class has no working native part there ("document is closed!" at startPage). This Robolectric shadow
 * lets a document open, hands out pages whose Canvas draws into a bitmap of the page size, and writes
 * (with pdfbox-android) a small valid PDF with one empty page of each finished page's size. It draws
 * nothing of the content.
 * Registered for the tests in src/test/resources/robolectric.properties (shadows=host.ShadowPdfDocument).
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        if (currentPage != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed || page == null || page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        pages.add(page.getInfo());
        currentPage = null;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /** One empty page of each finished page's size, written by pdfbox-android. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed || currentPage != null) {
            throw new IllegalStateException("document is closed or a page is open");
        }
        try (PDDocument pdf = new PDDocument()) {
            for (PdfDocument.PageInfo info : pages) {
                pdf.addPage(new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight())));
            }
            pdf.save(out);
        }
    }
}
