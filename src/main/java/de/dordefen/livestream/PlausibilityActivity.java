/*
 * Shows live readings of a brake-test stream from a bound service, lets the operator mark them
 * plausible or not, and turns pretest data, stored preferences and the received samples into a
 * result view that can be exported as a PDF or Word document. onResume binds the service; requests
 * go out through a Messenger, and IncomingHandler receives pretest reports (15), samples (17),
 * stream end (19) and errors (99). Samples collect in records, and the fill and update methods
 * derive shared failure flags and result texts from them. Both exports read those views back, so a
 * fill method must run first. onPause sends message 24 and unbinds.
 */
package de.dordefen.livestream;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * One activity instance owns every view reference, failure flag and the sample list. The click
 * listeners, the lifecycle callbacks and the handler created in onResume all change these fields
 * on the main thread, because that is the thread the handler is created on.
 */
public class PlausibilityActivity extends AppCompatActivity {

    /**
     * alertDialog holds the brake-test dialog and errorDialog holds the stream error dialog. Each
     * dialog's button listener dismisses it through its own field, so the field is assigned right
     * after create and before the dialog can be clicked.
     */
    private AlertDialog alertDialog, errorDialog;
    /**
     * Name of the preferences file that every report method opens with MODE_PRIVATE. The class
     * only reads from it, using keys such as Hersteller, Typschild, ProtokollDesc, ProtocolLines,
     * kundenLines and prüferLines.
     */
    public final String prefsName = "PdfData";
    MaterialButton stopButton,restartButton,brakeTestButton,pdfButton,repeatButton,docButton;
    /**
     * Starts as the pretestdata intent extra in onCreate and is replaced by each message 15 report
     * whose phase is listed there. The result methods read its servInfoValid, counts, brakeType,
     * allTestsPassed, allValuesPassed and valuesSummary, and restartMeasurement sends its servInfo
     * to the service.
     */
    private TestReport pretestData;
    /**
     * Taken from the serviceinfo intent extra. Only its targetId is read, as the first value row
     * of section 1a in the preview, the PDF and the Word table.
     */
    private Telegram serviceInfo;
    private  LinearLayout brakeTestLayout,plateLayout,standardLayout,brakeResultLayout;
    /**
     * Live readouts that message 17 writes for each sample; resetResultViews sets all of them back
     * to "--" except packetIdText.
     */
    TextView value1LeftText, value1RightText, value2LeftText, value2RightText, value3LeftText, value3RightText,
             value4LeftText, value4RightText, value5Text, value6Text, packetIdText, value8Text, value9Text, value10Text, value11Text,
             value12Text, value13Text, value14Text, value15Text, value16Text, value17Text;
    /**
     * Two edit fields that refreshResultSummary and updatePlateBrakeResult rewrite;
     * restartMeasurement and resetResultViews empty them.
     */
    public TextInputEditText summaryEdit, detailEdit;
    /**
     * Disabled in onCreate, and again in brake mode, until message 19 enables them. Their checked
     * state decides the "plausibel" line and raises notPlausible, platePlausibilityFailed or
     * plateDataFailed, depending on which update method reads it.
     */
    RadioButton plausibleRadio,implausibleRadio;
    /**
     * Result columns shown on screen. The PDF and Word exports read back the text of the
     * plausibility, plate and summary views, so an export reproduces whatever the fill and update
     * methods wrote last. Each pair of label and value views must keep the same line order for
     * rows to line up.
     */
    TextView titleText,bigTitleText,plausibilityLabelText,plateLeftLabelsText,plateRightLabelsText,plateLeftResultText,plateRightResultText,plausibilityResultText,plausibilityLabelsText,plausibilityValuesText,labelColumnText,infoColumnText,protocolDescText,protocolResultText,summaryLabelsText,summaryResultText,sectionTitle1Text,sectionTitle2Text,sectionTitle3Text,sectionTitle4Text,sectionTitle5Text;
    ImageView backButton,statusIcon;
    ScrollView scrollView;
    /**
     * Set when the service connects and cleared when it disconnects. The three send methods skip
     * sending while it is null.
     */
    private Messenger serviceMessenger = null;
    private Handler handler = null;
    /**
     * Set to true in onResume before bindService is answered and cleared by unbindFromService. A
     * true value alone therefore does not mean the service is reachable, which is why the send
     * methods also check serviceMessenger.
     */
    private boolean serviceBound = false;
    /**
     * Message 17 appends every non-null sample in arrival order, and restartMeasurement clears the
     * list; 5000 is only the starting capacity. The result methods ask whether any sample has its
     * valid flag set and whether the last sample has packet number 0.
     */
    private ArrayList<TrackSample> records = new ArrayList<TrackSample>(5000);
    /**
     * Raised by stopMeasurement and cleared by restartMeasurement. When service info is not valid
     * and no plate brake type is set, it chooses between the "manuell gestoppt" line and the
     * packet 0 warning.
     */
    private boolean manuallyStopped = false;
    /**
     * hasFailure and notPlausible hold the standard result; plateDataFailed and
     * platePlausibilityFailed hold the plate brake result. The summary verdicts combine flags from
     * both groups. brakeTestActive is set by showBrakeTestDialog and cleared by onBackPressed, and
     * it selects which update method the radio buttons call.
     */
    private boolean hasFailure = false, notPlausible = false, plateDataFailed = false, platePlausibilityFailed = false, brakeTestActive = false;
    /**
     * summaryLineCount is set by fillPreviewTexts to the line count of the summary value column.
     * exportWordDocument uses it as both split limit and row count, and it stays 0 until
     * fillPreviewTexts runs.
     */
    private int lineCount = 0, summaryLineCount;
    /**
     * Wraps the handler created in onResume and is attached as replyTo to every outgoing message,
     * so the service has a Messenger that delivers to IncomingHandler.
     */
    private Messenger replyMessenger;
    /**
     * Set by either button of the error dialog, and nothing in the class clears it. Once the
     * operator has closed one error dialog, later error messages still build a dialog but never
     * show it.
     */
    private boolean errorDialogDismissed;
    /**
     * Static, so it keeps the file of the most recent PDF after this activity instance is gone.
     * createPdfReport overwrites it on every export.
     */
    public static File pdfFile;
    /**
     * Raised just before the PDF viewer is started; the next onResume consumes it and opens
     * DlocSelection.
     */
    private boolean returnToSelection = false;
    /**
     * Current baseline in PDF points, counted from the bottom of the page, so it shrinks as rows
     * go down; on A4 the title sits at 841.89 - 50 = 791.89. drawPdfLineWithFont sets it to the y
     * it draws at, and createPdfReport reads it to place each following row.
     */
    private float cursorY = 0;

    /**
     * Scales the value from font.getStringWidth by fontSize / 1000. A value of 5000 at size 22 gives 5000 /
     * 1000 * 22 = 110.
     */
    private static float getPdfTextWidth(String text, PDType1Font font, float fontSize) throws IOException {
        return font.getStringWidth(text) / 1000 * fontSize;
    }

    /**
     * Measures with an Android Paint in its default typeface at the given size, not with the PDF
     * font. createPdfReport compares this value with page points to decide where comma-separated
     * text wraps, so the wrap point is an estimate.
     */
    public static float measureTextWidth(String text, float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }

    /**
     * All five isRecordValid helpers test only the valid flag.
     */
    private static boolean isRecordValid(TrackSample sample) {
        return sample.valid;
    }
    private static boolean isRecordValidForBrake(TrackSample sample) {
        return sample.valid;
    }
    /**
     * The restart and repeat buttons both call restartMeasurement, which clears the samples and
     * asks the service for a new stream.
     */
    private void onRestartClick(View v) {
        restartMeasurement();
    }

    private void onStopClick(View v) {
        stopMeasurement();
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * The IOException from building the PDF is rethrown unchecked, so it leaves the click
     * listener. The Word export instead catches every exception and shows a toast.
     */
    private void onPdfClick(View v) {
        try {
            createPdfReport();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both radio handlers set the checked state of both radios themselves before refreshing, so
     * after a click exactly one of them is checked.
     */
    private void onPlausibleClick(View v) {
        setPlausibleAndRefresh();
    }

    private void onImplausibleClick(View v) {
        setImplausibleAndRefresh();
    }

    private void onRepeatClick(View v) {
        restartMeasurement();
    }

    /**
     * Enters brake-test mode through the dialog. The dialog requests no stream; restartMeasurement
     * does that when restart is pressed.
     */
    private void onBrakeTestClick(View v) {
        showBrakeTestDialog();
    }
    private void onDocClick(View v) {
        exportWordDocument();
    }

    private static boolean isRecordValidForResult(TrackSample sample) {
        return sample.valid;
    }

    private static boolean isRecordValidForDetail(TrackSample sample) {
        return sample.valid;
    }

    private static boolean isRecordValidForPlausibility(TrackSample sample) {
        return sample.valid;
    }

    /**
     * Together with keepUnsupportedChars, this splits a string by the WinAnsiEncoding.INSTANCE.contains check: each
     * character lands in exactly one result, in its original order. If only the first character of
     * "xab" fails, this returns "ab" and keepUnsupportedChars returns "x". The input must be
     * non-null.
     */
    public static String keepSupportedChars(String input) {
        StringBuilder supportedChars = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {

            char currentChar = input.charAt(i);

            // The char is widened to int, so the test asks whether that numeric value is a code in
            // the encoding's table. Each half of a surrogate pair, as used by emoji, has a value
            // far above 255 and fails.
            if (WinAnsiEncoding.INSTANCE.contains(currentChar)) {
                supportedChars.append(input.charAt(i));
            }

        }
        return supportedChars.toString();
    }

    public static String keepUnsupportedChars(String input) {
        StringBuilder unsupportedChars = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);

            if (!WinAnsiEncoding.INSTANCE.contains(currentChar)) {

                unsupportedChars.append(input.charAt(i));

            }
        }
        return unsupportedChars.toString();
    }

    /**
     * Draws one PDF row and always moves cursorY to y, even when nothing is drawn. The section
     * loops depend on this to step down row by row from the y of the previous call. A font named
     * Helvetica draws only when every character passes the WinAnsiEncoding.INSTANCE.contains check, and then with PDType1Font.HELVETICA
     * rather than the passed font. A font named NotoEmoji-Regular draws only when at least one
     * character fails that check, using a font freshly loaded from the bundled resource. Any other
     * font, or a cell that fails its branch's check, shows a toast and draws nothing. An empty
     * cell passes the Helvetica check and fails the emoji check.
     */
    private void drawPdfLineWithFont(PDPageContentStream contentStream, float x,float y,String cell, PDDocument document, PDFont font) throws IOException {
        cursorY = y;
        contentStream.setNonStrokingColor(0,0,0);
        // Sets the stream font before any check. drawPdfText only compares font names and never
        // calls setFont, so the font set here is the one the row is shown in, and it stays set for
        // later drawPdfText calls until the next setFont.
        contentStream.setFont(font, 8);
        // PDType1Font.HELVETICA reports the name Helvetica. Any other standard font, such as the
        // bold one, falls through to the final toast branch.
        if (font.getName().equals("Helvetica")) {

            String unsupportedChar = keepUnsupportedChars(cell);


            if (unsupportedChar.equals("")) {

                drawPdfText(contentStream, x, y, cell,PDType1Font.HELVETICA);

            } else {
                Toast.makeText(this, "Error in line: " + cell, Toast.LENGTH_LONG).show();
            }
                } else {
            if (font.getName().equals("NotoEmoji-Regular")) {
                // Loads the bundled font from the class path and creates a new font object for the
                // document on every call. drawPdfText uses only its name; the glyphs come from the
                // font set at the top of this method.
                InputStream fontStream = PlausibilityActivity.class.getResourceAsStream("/res/font/notoemoji_regular.ttf");
                PDType0Font fontEmoji = PDType0Font.load(document, fontStream);
                String unsupportedChar = keepUnsupportedChars(cell);


                if (!unsupportedChar.equals("")) {
                    drawPdfText(contentStream, x, y, cell, fontEmoji);
                } else {

                    Toast.makeText(this, "Error in line: " + cell, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, cell+", Font: " + font.getName(), Toast.LENGTH_LONG).show();
            }

        }
        }

    /**
     * Builds a one-page A4 report from the top down: the title, section 1a as label and value
     * rows, 1b from the stored protocol texts, 2 from the plausibility views, 3 from the plate
     * views (only in brake mode with a plate brake type), then the overall result. From 1b on, the
     * label and value columns are drawn in separate passes that both start at the section's y. The
     * page is saved in the app's external documents folder, copied to MediaStore on Android 10 and
     * later, and opened in a viewer. fillPreviewTexts must have run first.
     */
    private void createPdfReport() throws IOException {

        // Read once for the summary verdict. Outside plate brake mode, a blank nameplate text
        // fails the result only when service info was valid.
        boolean servInfoValid = pretestData.servInfoValid;

        // Labels go in the left column at 50 points and values at 230. Rows that start with a
        // symbol draw it at x2 and the text 10 points further right.
        float x = 50;

        float x2 = 230;
        float stringWidth = 0;
        float xPosition = 0;
        // Shared by all three comma-wrap passes and reset at the start of each. It counts how many
        // wrapped lines have been drawn for the current entry.
        int countLines = 0;

        PDDocument document = new PDDocument();

        PDPage page = new PDPage(PDRectangle.A4);

        document.addPage(page);
        // A4 is 595.27 by 841.89 points, so the right limit used for wrapping is 595.27 - 50 =
        // 545.27.
        float pageWidth = page.getMediaBox().getWidth();
        float pageHeight = page.getMediaBox().getHeight();
        float margin = 50;

        // Every string read here must be present, because the drawing code passes these strings to
        // keepUnsupportedChars or calls contains, split or trim on them, and each of those needs a
        // non-null value. beschaffFehler defaults to true, so a missing flag counts as a failed 1a
        // check.
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        String dloc = serviceInfo.targetId;
        String customerData = prefs.getString("customerData",null);
        String manufacturer = prefs.getString("Hersteller",null);
        String model = prefs.getString("Modell",null);
        String softVer = prefs.getString("Softwareversion",null);
        String service = prefs.getString("Dienstangabe",null);
        String plate = prefs.getString("Typschild",null);
        String protPruef = prefs.getString("ProtokollDesc",null);
        String protPruefResult = prefs.getString("ProtokollResult",null);
        String ledfa = prefs.getString("Leitfadenversion",null);
        String netzwerk = prefs.getString("Netzwerkprotokollversion",null);
        String dienst = prefs.getString("Dienstinformation",null);
        String erreich = prefs.getString("Erreichbarkeit",null);
        String kenn = prefs.getString("Kennzeichnung",null);
        String multiCastRate = prefs.getString("MaxHz",null);
        String datePdf = prefs.getString("Date",null);
        boolean beschaffFehler = prefs.getBoolean("beschaffenheitFehler",true);
        String kundenInfo = prefs.getString("examinerData",null);


        PDPageContentStream contentStream = new PDPageContentStream(document, page);



        // Sets up PdfBox-Android's resource loading from this context before getPdfTextWidth below
        // first needs font metrics.
        PDFBoxResourceLoader.init(this);
        PDType1Font font = PDType1Font.HELVETICA_BOLD;
        String titleText = "Ergebnisprotokoll -";
        String titleTextSub = "ASA-Livestream-Validierung";




        //Title text
        contentStream.setFont(font, 22);
        // Title and subtitle are centred by starting at half the free width. A title 200 points
        // wide on a 595.27-point page starts at (595.27 - 200) / 2 = 197.64; the subtitle sits 25
        // points lower.
        cursorY = pageHeight - margin;
        contentStream.beginText();
        contentStream.newLineAtOffset(((pageWidth - getPdfTextWidth(titleText, font, 22)) / 2), cursorY);
        contentStream.showText(titleText);
        contentStream.endText();
        contentStream.beginText();
        contentStream.newLineAtOffset(((pageWidth - getPdfTextWidth(titleTextSub, font, 22)) / 2), cursorY - 25);
        contentStream.showText(titleTextSub);
        contentStream.endText();

        // Section 1a starts 50 points below the subtitle, which is 25 points below the title
        // baseline.
        float startPos1a = cursorY - 25 - 50;
        cursorY = startPos1a;

        //Header Text 1a
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(font, 14);
        contentStream.beginText();
        contentStream.newLineAtOffset(x, startPos1a);
        contentStream.showText("1a. Beschaffenheit");
        contentStream.endText();

        // Each 1a row sits 10 points below the previous one, at 8-point size. Setting Helvetica 8
        // again before each row keeps the row in that font even after the heading or an emoji row
        // changed the stream font.
        cursorY = cursorY - 25;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Prüfling",PDType1Font.HELVETICA);
        // When a value contains a character outside WinAnsi, drawPdfText shows a toast and draws
        // nothing. That cell stays empty while the row spacing stays the same.
        drawPdfText(contentStream, x2, cursorY, dloc,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Hersteller",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, manufacturer,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Modell",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, model,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Dienstangabe",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, service,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Max. Übertragungsrate",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, multiCastRate,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Typschild",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, plate,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Leitfadenversion",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, ledfa,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Softwareversion",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, softVer,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Netzwerkprotokoll",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, netzwerk,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Dienstinformation",PDType1Font.HELVETICA);
        drawPdfText(contentStream, x2, cursorY, dienst,PDType1Font.HELVETICA);

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Erreichbarkeit",PDType1Font.HELVETICA);
        // When the stored text contains "nicht", the characters that fail the WinAnsiEncoding.INSTANCE.contains check
        // are drawn at x2 in the emoji font and the rest 10 to the right. Otherwise the whole text
        // goes through drawPdfText, which shows a toast and skips the line if any character fails.
        if (erreich.contains("nicht")) {
            InputStream fontStream = PlausibilityActivity.class.getResourceAsStream("/res/font/notoemoji_regular.ttf");
            PDType0Font fontEmoji = PDType0Font.load(document, fontStream);

            drawPdfLineWithFont(contentStream, x2, cursorY, keepUnsupportedChars(erreich), document, fontEmoji);
            // drawPdfLineWithFont left the emoji font set. Switching back here makes the following
            // drawPdfText show the remaining text in Helvetica.
            contentStream.setFont(PDType1Font.HELVETICA, 8);
            drawPdfText(contentStream, x2 + 10, cursorY, keepSupportedChars(erreich),PDType1Font.HELVETICA );
        } else {
            contentStream.setFont(PDType1Font.HELVETICA, 8);
            drawPdfText(contentStream, x2, cursorY, erreich,PDType1Font.HELVETICA );

                }

        cursorY = cursorY - 10;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(PDType1Font.HELVETICA, 8);
        drawPdfText(contentStream, x, cursorY, "Kennzeichnung",PDType1Font.HELVETICA);
        // Same split as Erreichbarkeit: only stored texts containing "nicht" get the
        // symbol-plus-text layout. drawPdfLineWithFont is called with the current cursorY, so the
        // row does not move.
        if (kenn.contains("nicht")) {
            InputStream fontStream = PlausibilityActivity.class.getResourceAsStream("/res/font/notoemoji_regular.ttf");
            PDType0Font fontEmoji = PDType0Font.load(document, fontStream);

            drawPdfLineWithFont(contentStream, x2, cursorY, keepUnsupportedChars(kenn), document, fontEmoji);
            contentStream.setFont(PDType1Font.HELVETICA, 8);
            drawPdfText(contentStream, x2 + 10, cursorY, keepSupportedChars(kenn),PDType1Font.HELVETICA );
        } else {
            contentStream.setFont(PDType1Font.HELVETICA, 8);
            drawPdfText(contentStream, x2, cursorY, kenn,PDType1Font.HELVETICA );

        }


        //Header Text 1b
        String titleText1c = "1b. Protokoll";
        // Each section heading sits 30 points below the last row of the previous section. It is
        // shown in the bold 14-point font set next, because drawPdfText checks only the name of
        // the plain Helvetica font it receives.
        float protocolY = cursorY - 30;
        cursorY = protocolY;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(font, 14);
        drawPdfText(contentStream, x, protocolY, titleText1c,PDType1Font.HELVETICA );

        Log.d("PlausibilityActivity", "createPlausibilityPdf: "+protPruef);
        // Descriptions and results are split into parallel line lists. Row i of one is drawn
        // beside row i of the other because both loops start from protocolY with the same spacing.
        String[] descStringList = protPruef.split("\n");
        String[] resultStringList = protPruefResult.split("\n");

        int lindex = 0;
        // The first row goes 25 points below the heading and each later row 10 below the previous
        // one, since drawPdfLineWithFont moves cursorY to each row's y. With protocolY = 400 the
        // rows fall at 375, 365, 355 and so on.
        for (String descString : descStringList) {
           lindex++;
           float paddingTop;

           if (lindex == 1) {
               paddingTop = 25;
           } else {
               paddingTop = 10;
           }

                // Descriptions take the Helvetica branch. A description with a character outside
                // WinAnsi shows a toast and leaves its row empty, but the row still keeps its
                // place.
                drawPdfLineWithFont(contentStream, x, cursorY - paddingTop, descString, document, PDType1Font.HELVETICA);

            Log.d("PlausibilityActivity", "createPlausibilityPdf Desc: "+lindex+"."+descString);


        }
        int lindex1 = 0;
        // Resets to the heading's y so the result column starts level with the first description.
        // Extra lines from a wrapped result push only the later results down, not the
        // descriptions.
        cursorY = protocolY;
        for (String resultString : resultStringList) {
            lindex1++;

            float paddingTop;
            if (lindex1 == 1) {
                paddingTop = 25;
            } else {
                paddingTop = 10;
            }

            // A row holding a character outside WinAnsi, such as a check or cross symbol, is split
            // in two. The unsupported characters go at x2 in the emoji font and the rest at x2 +
            // 10 on the same baseline.
            if (!keepUnsupportedChars(resultString).equals("")) {
                InputStream fontStream = PlausibilityActivity.class.getResourceAsStream("/res/font/notoemoji_regular.ttf");
                PDType0Font fontEmoji = PDType0Font.load(document, fontStream);

                // Only the row whose 1-based position equals the stored ProtocolLines value is
                // wrapped at commas; every other symbol row is drawn on one line.
                int lines = prefs.getInt("ProtocolLines", 0);
                if (lindex1 == lines) {
                    // The row is split at commas and rebuilt part by part. Each part's supported
                    // characters go into longString with the comma put back, except after the last
                    // part. The first part's unsupported characters are drawn once at x2 as the
                    // row's symbol.
                    String[] result = resultString.split(",");
                    StringBuilder longString = new StringBuilder("");
                    Log.d("PlausibilityActivity", "createPlausibilityPdf: StringWidth: countLines Reset");
                    int lindex3 = 0;
                    countLines = 0;
                    for (String string : result) {

                        lindex3++;
                        longString.append(keepSupportedChars(string));
                        if (!(lindex3 == result.length)) {
                            longString.append(",");
                        }
                        if (lindex3 == 1) {

                            drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepUnsupportedChars(string), document, fontEmoji);

                        }

                        stringWidth = measureTextWidth(longString.toString(), 8);
                        // The rebuilt text is measured from x2 with Paint at size 8. When it would
                        // pass the right limit of 545.27, everything collected so far is drawn and
                        // the buffer starts over. Example: with parts a, b and c and the limit
                        // crossed after b, "a,b," is drawn on the symbol row and "c" one row
                        // lower.
                        xPosition = x2 + measureTextWidth(longString.toString(), 8);

                        float PageWidthEnd = pageWidth - margin;
                        Log.d("PlausibilityActivity", "createPlausibilityPdf: StringWidth: " + stringWidth + ", xPosition: " + xPosition + ", PageWidthEnd: " + PageWidthEnd);
                        if (xPosition > PageWidthEnd) {

                            Log.d("PlausibilityActivity", "createPlausibilityPdf: StringWidth: countLines++");
                            countLines++;
                            Log.d("PlausibilityActivity", "createPlausibilityPdf: StringWidth: " + countLines);
                            // The first wrapped line shares the symbol's row; each later wrapped
                            // line first moves 10 points down.
                            if (countLines > 1) {

                                cursorY = cursorY - 10;

                            }


                            drawPdfLineWithFont(contentStream, x2 + 10, cursorY, longString.toString(), document, PDType1Font.HELVETICA);

                            // Emptying the buffer makes the next part begin a new visual line.
                            longString.setLength(0);

                        } else if (lindex3 == result.length) {
                            // The final part moves down a row only when an earlier part already
                            // wrapped. If nothing wrapped, or there is only one part, the whole
                            // text goes on the symbol row.
                            if (!(result.length == 1 || countLines == 0)) { cursorY = cursorY - 10;}
                            drawPdfLineWithFont(contentStream, x2 + 10, cursorY, longString.toString(), document, PDType1Font.HELVETICA);

                        }

                    }
                } else {
                    // For a symbol row that is not wrapped, drawing the symbol at x2 moves cursorY
                    // to this row, so the text drawn at cursorY lands on the same baseline.
                    drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepUnsupportedChars(resultString), document, fontEmoji);
                    drawPdfLineWithFont(contentStream, x2 + 10, cursorY, keepSupportedChars(resultString), document, PDType1Font.HELVETICA);

                }
            } else {

                // With nothing unsupported, keepSupportedChars returns the row unchanged, and it
                // is drawn in one piece at x2.
                drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepSupportedChars(resultString), document, PDType1Font.HELVETICA);

            }

            Log.d("PlausibilityActivity", "createPlausibilityPdf illegal char: " + keepUnsupportedChars(resultString));

            }

        //Header Text 2
        String titleText2 = "2. Plausibilität";
        // Section 2 starts 30 points below the last result row of section 1b, including any
        // wrapped lines.
        float plausibilityY = cursorY - 30;
        cursorY = plausibilityY;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(font, 14);
        drawPdfText(contentStream, x, plausibilityY, titleText2,PDType1Font.HELVETICA );

        // The left column gets the four labels written by fillPreviewTexts plus the single verdict
        // label, five entries in all. The right column gets rate, data, packet 0, valuesSummary
        // and the plausibility verdict.
        String plausibilityText4 = plausibilityLabelsText.getText().toString();
        String plausibilityText1 = plausibilityLabelText.getText().toString();

        StringBuilder sb = new StringBuilder("");
        sb.append(plausibilityValuesText.getText().toString());
        sb.append("\n" + plausibilityResultText.getText().toString());

        String plausibilityMerge = plausibilityText4 + "\n" + plausibilityText1;
        // A split limit of 5 yields at most five entries; any newlines past the fourth stay inside
        // the fifth entry.
        String[] descStringList3 = plausibilityMerge.split("\n", 5);
        String[] resultStringList3 = sb.toString().split("\n", 5);

        // One emoji font object serves the rest of the report: sections 2 and 3 and the overall
        // result.
        InputStream emojiFontStream = PlausibilityActivity.class.getResourceAsStream("/res/font/notoemoji_regular.ttf");
        PDType0Font fontEmoji = PDType0Font.load(document, emojiFontStream);

        // Set to the y of the verdict row in the value column, so the fifth label can be placed
        // level with it even when the fourth entry wrapped onto extra lines.
        float btmMargin = 0;
        int lindex4 = 0;
        for (String resultString3 : resultStringList3) {
            lindex4++;
            float paddingTop;
            // Entries 1 and 5 get a 25-point gap and the others 10, which sets the verdict row
            // apart from the list above it.
            if (lindex4 == 1 || lindex4 == 5) {
                paddingTop = 25;
            } else {
                paddingTop = 10;
            }
            if (!keepUnsupportedChars(resultString3).equals("")) {

                    // The fourth entry, valuesSummary, is wrapped at commas in the same way as the
                    // stored protocol row in section 1b.
                    if (lindex4 == 4) {
                        String[] result = resultString3.split(",");
                        StringBuilder longString = new StringBuilder("");
                        int lindex3 = 0;
                        countLines = 0;
                        for (String string : result) {

                            lindex3++;
                            longString.append(keepSupportedChars(string));
                            if (!(lindex3 == result.length)) {
                                longString.append(",");
                            }
                            if (lindex3 == 1) {

                                drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepUnsupportedChars(string), document, fontEmoji);

                            }

                            xPosition = x2 + measureTextWidth(longString.toString(), 8);

                            float PageWidthEnd = pageWidth - margin;

                            if (xPosition > PageWidthEnd) {

                                ++countLines;
                                if (countLines > 1) {
                                    cursorY = cursorY - 10;
                                }


                                drawPdfLineWithFont(contentStream, x2 + 10, cursorY, longString.toString(), document, PDType1Font.HELVETICA);

                                longString.setLength(0);

                            } else if (lindex3 == result.length) {
                                if (!(result.length == 1 || countLines == 0)) { cursorY = cursorY - 10;}
                                drawPdfLineWithFont(contentStream, x2 + 10, cursorY, longString.toString(), document, PDType1Font.HELVETICA);

                            }

                        }
                    } else {
                        // When this is the last entry, its y is kept as btmMargin before it is
                        // drawn.
                        if (lindex4 == descStringList3.length) {btmMargin = cursorY - paddingTop;}
                        drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepUnsupportedChars(resultString3), document, fontEmoji);
                        drawPdfLineWithFont(contentStream, x2 + 10, cursorY, keepSupportedChars(resultString3), document, PDType1Font.HELVETICA);

                    }

            } else {
                if (lindex4 == resultStringList3.length) {btmMargin = cursorY - paddingTop;}
                drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepSupportedChars(resultString3), document, PDType1Font.HELVETICA);

            }

            Log.d("PlausibilityActivity", "createPlausibilityPdf illegal char: " + keepUnsupportedChars(resultString3));

        }

        // The label pass restarts at the section's y, so labels 1 to 4 follow the fixed spacing
        // while label 5 jumps to btmMargin. Example: with plausibilityY = 400, labels 1 to 4 land
        // at 375, 365, 355 and 345. If the fourth value wrapped down to 325, the verdict and label
        // 5 both sit at 300.
        cursorY = plausibilityY;
        int lindex5 = 0;
        for (String descString3 : descStringList3) {
            lindex5++;
            float paddingTop;
            if (lindex5 == 1) {
                paddingTop = 25;
            } else {
                paddingTop = 10;
            }
            if (lindex5 == 5) {
                drawPdfLineWithFont(contentStream, x, btmMargin, descString3, document, PDType1Font.HELVETICA);
            } else {
                drawPdfLineWithFont(contentStream, x, cursorY - paddingTop, descString3, document, PDType1Font.HELVETICA);
            }

            Log.d("PlausibilityActivity", "createPlausibilityPdf illegal char: " + keepUnsupportedChars(descString3));
        }

        // Section 3 is drawn only in brake mode and only for the two plate brake types, the same
        // condition that shows the plate views.
        if (brakeTestActive) {
            if (pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4) {
                //Header Text 3
                String titleText3 = "3. Plausibilität Plattenprüfstand";
                // Section 3 starts 40 points below the last label row of section 2, which is the
                // verdict row at btmMargin.
                float plateY = cursorY - 40;
                cursorY = plateY;
                contentStream.setNonStrokingColor(0, 0, 0);
                contentStream.setFont(font, 14);
                drawPdfText(contentStream, x, plateY, titleText3, PDType1Font.HELVETICA);

                // Here the left plate views become the label entries. The right plate views,
                // written by updatePlateBrakeView or updatePlateBrakeResult, become the value
                // entries, laid out as in section 2.
                StringBuilder sb1 = new StringBuilder("");

                String plausibilityText8 = plateLeftLabelsText.getText().toString();
                sb1.append(plausibilityText8);
                String plausibilityText7 = plateLeftResultText.getText().toString();
                sb1.append("\n" + plausibilityText7);

                String plausibilityText10 = plateRightLabelsText.getText().toString();
                String plausibilityText11 = plateRightResultText.getText().toString();

                String plausibilityMerge2 = plausibilityText10 + "\n" + plausibilityText11;
                String[] descStringList4 = sb1.toString().split("\n", 5);
                Log.d("LineResultPlateBrakeLeft: ", "" + sb1);
                String[] resultStringList4 = plausibilityMerge2.split("\n", 5);

                int lindex6 = 0;
                for (String resultString4 : resultStringList4) {
                    lindex6++;
                    float paddingTop;
                    if (lindex6 == 1 || lindex6 == 5) {
                        paddingTop = 25;
                    } else {
                        paddingTop = 10;
                    }
                    if (!keepUnsupportedChars(resultString4).equals("")) {

                            if (lindex6 == 4) {
                                String[] result = resultString4.split(",");
                                StringBuilder longString = new StringBuilder("");
                                int lindex3 = 0;
                                countLines = 0;
                                for (String string : result) {

                                    lindex3++;
                                    longString.append(keepSupportedChars(string));
                                    if (!(lindex3 == result.length)) {
                                        longString.append(",");
                                    }
                                    if (lindex3 == 1) {

                                        drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepUnsupportedChars(string), document, fontEmoji);

                                    }

                                    xPosition = x2 + measureTextWidth(longString.toString(), 8);

                                    float PageWidthEnd = pageWidth - margin;

                                    if (xPosition > PageWidthEnd) {

                                        ++countLines;
                                        if (countLines > 1) {
                                            cursorY = cursorY - 10;
                                        }


                                        drawPdfLineWithFont(contentStream, x2 + 10, cursorY, longString.toString(), document, PDType1Font.HELVETICA);

                                        longString.setLength(0);

                                    } else if (lindex3 == result.length) {
                                        if (!(result.length == 1 || countLines == 0)) { cursorY = cursorY - 10;}
                                        drawPdfLineWithFont(contentStream, x2 + 10, cursorY, longString.toString(), document, PDType1Font.HELVETICA);

                                    }

                                }
                            } else {
                                if (lindex6 == descStringList3.length) {btmMargin = cursorY - paddingTop;}
                                drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepUnsupportedChars(resultString4), document, fontEmoji);
                                drawPdfLineWithFont(contentStream, x2 + 10, cursorY, keepSupportedChars(resultString4), document, PDType1Font.HELVETICA);

                            }

                    } else {
                        if (lindex6 == resultStringList3.length) {btmMargin = cursorY - paddingTop;}
                        drawPdfLineWithFont(contentStream, x2, cursorY - paddingTop, keepSupportedChars(resultString4), document, PDType1Font.HELVETICA);

                    }

                    Log.d("PlausibilityActivity", "createPlausibilityPdf illegal char: " + keepUnsupportedChars(resultString4));

                }

                // Same label pass as in section 2: it restarts at the plate section's y and places
                // the fifth label at btmMargin.
                cursorY = plateY;
                int lindex7 = 0;
                for (String descString4 : descStringList4) {
                    lindex7++;
                    float paddingTop;
                    if (lindex7 == 1) {
                        paddingTop = 25;
                    } else {
                        paddingTop = 10;
                    }
                    if (lindex7 == 5) {
                        drawPdfLineWithFont(contentStream, x, btmMargin, descString4, document, PDType1Font.HELVETICA);
                    } else {
                        drawPdfLineWithFont(contentStream, x, cursorY - paddingTop, descString4, document, PDType1Font.HELVETICA);
                    }

                    Log.d("PlausibilityActivity", "createPlausibilityPdf illegal char: " + keepUnsupportedChars(descString4));
                }
            }
        }


        //Header Text 4
        String titleDienst = "Gesamtergebnis";
        String summary1 = "Gesamtergebnis";
        String summary2 = "Prüfzeitpunkt";
        String summary3 = "Geprüft mit";
        String summaryDevice = "Gerät";
        String summaryCustomer = "Kunde";
        String summaryExaminer = "Geprüft durch";

        // The overall result starts 40 points below cursorY, which here is the last label row of
        // section 3, or of section 2 when section 3 is skipped.
        float summaryY = cursorY - 40;
        cursorY = summaryY;
        contentStream.setNonStrokingColor(0,0,0);
        contentStream.setFont(font, 14);
        drawPdfText(contentStream, x, summaryY, titleDienst,PDType1Font.HELVETICA );

        // The customer and examiner texts each become one row per line; split drops trailing empty
        // lines.
        String[] descStringListKunde = customerData.split("\n");
        String[] descStringListExam = kundenInfo.split("\n");
        float resultY = summaryY - 25;

        // In plate brake mode the report passes only when all pretest checks passed, there is no
        // plate, standard or plausibility failure, the 1a flag is clear and the nameplate text is
        // not blank.
        if (brakeTestActive && (pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4)) {
            if (pretestData.allTestsPassed && !plateDataFailed && !platePlausibilityFailed && !notPlausible && !hasFailure && !beschaffFehler && plate.trim().length() > 0) {
                contentStream.setNonStrokingColor(0,0,0);
                contentStream.setFont(PDType1Font.HELVETICA, 8);
                // The check and cross symbols have char values far above 255, so they fail the
                // WinAnsi check and take the emoji branch. The text after them goes through the
                // Helvetica branch 10 points to the right.
                drawPdfLineWithFont(contentStream, x2, resultY, "\u2705", document, fontEmoji);
                drawPdfLineWithFont(contentStream, x2 + 10, resultY, " Protokollprüfung bestanden", document, PDType1Font.HELVETICA);
            } else {
                contentStream.setNonStrokingColor(0,0,0);
                contentStream.setFont(PDType1Font.HELVETICA, 8);
                drawPdfLineWithFont(contentStream, x2, resultY, "\u274C ", document, fontEmoji);
                drawPdfLineWithFont(contentStream, x2 + 10, resultY, " Einige Tests sind fehlgeschlagen", document, PDType1Font.HELVETICA);
            }
        } else if (pretestData.allTestsPassed && !hasFailure && !notPlausible && !beschaffFehler) {
            // Outside plate brake mode, a blank nameplate fails only when service info was valid.
            // Example: with all checks passed and nameplate "  ", servInfoValid false gives the
            // pass line and servInfoValid true gives the failure line.
            if (plate.trim().length() > 0) {
                drawPdfLineWithFont(contentStream, x2, resultY, "\u2705", document, fontEmoji);
                drawPdfLineWithFont(contentStream, x2 + 10, resultY, " Protokollprüfung bestanden", document, PDType1Font.HELVETICA);
            } else if (servInfoValid) {
                drawPdfLineWithFont(contentStream, x2, resultY, "\u274C ", document, fontEmoji);
                drawPdfLineWithFont(contentStream, x2 + 10, resultY, " Einige Tests sind fehlgeschlagen", document, PDType1Font.HELVETICA);
            } else {
                drawPdfLineWithFont(contentStream, x2, resultY, "\u2705", document, fontEmoji);
                drawPdfLineWithFont(contentStream, x2 + 10, resultY, " Protokollprüfung bestanden", document, PDType1Font.HELVETICA);
            }
        } else {
            drawPdfLineWithFont(contentStream, x2, resultY, "\u274C ", document, fontEmoji);
            drawPdfLineWithFont(contentStream, x2 + 10, resultY, " Einige Tests sind fehlgeschlagen", document, PDType1Font.HELVETICA);
        }
        // Result rows start at resultY. The date, app line, device model, customer lines and
        // examiner lines follow, each 10 points lower.
        cursorY = resultY;

        //Row 2
        drawPdfText(contentStream, x2, cursorY - 10, datePdf,PDType1Font.HELVETICA);
        cursorY = cursorY - 10;

        //Row 3
        String appNameVersion = "Acmeware Livestream Client App - 2.1.5";
        drawPdfText(contentStream, x2, cursorY - 10, appNameVersion,PDType1Font.HELVETICA);
        cursorY = cursorY - 10;

        //Row 4
        String deviceName = Build.MODEL;
        // Build.MODEL goes through the Helvetica check, so a model name with a character outside
        // WinAnsi leaves its row empty.
        drawPdfText(contentStream, x2, cursorY - 10, deviceName,PDType1Font.HELVETICA);
        cursorY = cursorY - 10;

        //Zeilen Kunde
        float examineBoxStart = 0;
        for (String string : descStringListKunde) {
            drawPdfText(contentStream, x2, cursorY - 10, string, PDType1Font.HELVETICA);
            cursorY = cursorY - 10;
            // After the loop this holds the y just below the last customer line, which is where
            // the first examiner line is drawn. Example: with resultY = 300 and two customer lines
            // at 260 and 250, it ends at 240.
            examineBoxStart = cursorY - 10;
        }
        //Zeilen Prüfer
        for (String string : descStringListExam) {
            drawPdfText(contentStream, x2, cursorY - 10, string, PDType1Font.HELVETICA);
            cursorY = cursorY - 10;
        }

        //ExaminerSummary
        drawPdfText(contentStream, x, resultY, summary1, PDType1Font.HELVETICA);
        // The label column is drawn from resultY again. Gesamtergebnis sits at resultY, then
        // Prüfzeitpunkt, Geprüft mit, Gerät and Kunde follow 10 apart, so Kunde is level with the
        // first customer line at resultY - 40.
        cursorY = resultY;
        drawPdfText(contentStream, x, resultY - 10, summary2, PDType1Font.HELVETICA);
        cursorY = cursorY - 10;
        drawPdfText(contentStream, x, cursorY - 10, summary3, PDType1Font.HELVETICA);
        cursorY = cursorY - 10;
        drawPdfText(contentStream, x, cursorY - 10, summaryDevice, PDType1Font.HELVETICA);
        cursorY = cursorY - 10;
        drawPdfText(contentStream, x, cursorY - 10, summaryCustomer, PDType1Font.HELVETICA);
        cursorY = cursorY - 10;
        // Geprüft durch is placed at examineBoxStart, level with the first examiner line however
        // many customer lines there are.
        drawPdfText(contentStream, x, examineBoxStart, summaryExaminer, PDType1Font.HELVETICA);
        cursorY = cursorY - examineBoxStart;

        // The content stream must be closed before save, or its drawing operations are not written
        // to the page.
        contentStream.close();

        // App-specific folder on external storage. The file written here is the one FileProvider
        // shares with the viewer.
        File pdfFolder = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "CartesyLivestream");

        if (!pdfFolder.exists()) {

            pdfFolder.mkdirs();

        }

        // The name combines day, month, year and the time to the second, so two exports within the
        // same second get the same name.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy_HHmmss");

        String datePdfFile = format.format(Calendar.getInstance().getTime());
        String filenamePdf = datePdfFile + "_" + "protokoll_ergebnis.pdf";

        pdfFile = new File(pdfFolder, filenamePdf);

        // On Android 10 and later, a MediaStore entry with this name, type and relative path under
        // Documents is inserted. The PDF bytes are written to pdfFile in app storage below and then
        // copied into that entry. Earlier versions create the empty file first.
        Uri publicUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filenamePdf);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/CartesyLivestream");
            // insert can return null. In that case only the app folder copy exists and the copy
            // step below is skipped.
            publicUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
        } else {

            pdfFile.createNewFile();

        }
        // Writes the PDF bytes to the app folder file first. That file is then the source for both
        // the MediaStore copy and the viewer.
        document.save(new FileOutputStream(pdfFile));
        document.close();
        // Copies the saved file byte for byte into the MediaStore entry; try-with-resources closes
        // that stream.
        if (publicUri != null) try (OutputStream os = getContentResolver().openOutputStream(publicUri)) { Files.copy(pdfFile.toPath(), os); }

        // The content URI lets another app read the private file. getUriForFile throws
        // IllegalArgumentException when the file is not under a path configured for that
        // authority.
        Uri noUri = FileProvider.getUriForFile(this, "de.dordefen.livestream.files", pdfFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_STREAM, noUri);
        // The read grant lets the chosen viewer open the URI; setDataAndType then sets both the
        // URI and the PDF type in one call.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(noUri, "application/pdf");

        try {

            // The flag is raised before startActivity and not lowered on failure, so the next
            // onResume switches to DlocSelection even when no viewer was found.
            this.returnToSelection = true;
            startActivity(intent);


        } catch (ActivityNotFoundException e) {

            Toast.makeText(this, "No Application available to view pdf", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Draws one line at x, y in whatever font the stream currently has, because the font argument
     * is only checked by name and never set. A font named Helvetica draws only text with no
     * unsupported characters. A font named NotoEmoji-Regular draws only text with at least one.
     * Any other name, or a failed check, shows a toast instead. This is why headings that pass
     * plain Helvetica still show in the bold 14-point font set on the stream. The text must be
     * non-null.
     */
    public void drawPdfText(PDPageContentStream contentStream, float x, float y, String headerText, PDFont font) throws IOException {

        if (font.getName().equals("Helvetica")) {

            String unsupportedChar = keepUnsupportedChars(headerText);


            if (unsupportedChar.equals("")) {

                contentStream.beginText();
                contentStream.newLineAtOffset(x, y);
                contentStream.showText(headerText);
                contentStream.endText();

            } else {

                Toast.makeText(this, "Error in line: " + headerText, Toast.LENGTH_LONG).show();

            }

        } else if (font.getName().equals("NotoEmoji-Regular")) {

            String unsupportedChar = keepUnsupportedChars(headerText);

            if (!unsupportedChar.equals("")) {
                contentStream.beginText();
                contentStream.newLineAtOffset(x, y);
                contentStream.showText(headerText);

                contentStream.endText();

            } else {
                Toast.makeText(this, "Error in line: " + headerText, Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(this, headerText+", Font: " + font.getName(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends message 7 with the Parcelable under the key dloc and with replyTo set. Nothing is sent
     * while unbound or before onServiceConnected, and a RemoteException is only logged.
     */
    private void sendDlocToService(Telegram dloc) {

        if (serviceBound && serviceMessenger != null) {
            try {
                Log.d("PlausibilityActivity", "sendMessageToService trying");
                Message msg = Message.obtain(null, 7);
                Bundle bundle = new Bundle();
                bundle.putParcelable("dloc", dloc);
                msg.setData(bundle);

                msg.replyTo = replyMessenger;

                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("PlausibilityActivity", "sendMessageToService: " + e.getMessage());
            }
        }
    }

    /**
     * Sends message 8 with replyTo. It is called by stopMeasurement and by the handler when a
     * sample with packet number 0 arrives, and it does nothing until the service is connected.
     */
    private void sendStopMessage() {
        if (serviceBound && serviceMessenger != null) {
            try {
                Log.d("PlausibilityActivity", "sendMessageToService trying");
                Message msg = Message.obtain(null, 8);
                Bundle bundle = new Bundle();

                msg.replyTo = replyMessenger;

                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("PlausibilityActivity", "sendMessageToService: " + e.getMessage());
            }
        }
    }


    /**
     * Rewrites the two edit fields with the standard result after message 19 has run the matching
     * fill method. It raises hasFailure but never lowers it, so an earlier failure stays set.
     * notPlausible is lowered only in the manual-stop branch.
     */
    private void refreshResultSummary() {

        boolean servInfoValid = pretestData.servInfoValid;

        // Both fields are emptied first because the rest of the method only appends.
        summaryEdit.setText("");
        detailEdit.setText("");

        // The summary field gets five fixed labels, one for each detail line below: rate, data,
        // packet 0, transferred values and plausibility.
        summaryEdit.append("Plausibilität");
        summaryEdit.append("\nPlausibilität");
        summaryEdit.append("\nPlausibilität");
        summaryEdit.append("\nÜbertragene Werte");
        summaryEdit.append("\nPlausibilität");

        if (servInfoValid) {
            // With valid service info the rate line shows expectedErrorCount; otherwise it shows
            // errorCount. Both are shown per second.
            detailEdit.append("Max. Übertragungsrate " + pretestData.expectedErrorCount + "/s");

        } else {
            detailEdit.append("Max. Übertragungsrate " + pretestData.errorCount + "/s");

        }
        // Fails when no stored sample has its valid flag set, which includes an empty list.
        if (records.isEmpty() || records.stream().noneMatch(sample -> isRecordValidForResult(sample))) {
            detailEdit.append("\n❌ Keine gültigen Daten erhalten");
            hasFailure = true;
        } else {
            detailEdit.append("\n✅ Gültige Daten erhalten");
        }
        // With valid service info or a plate brake type, the stream must end with packet 0.
        // Otherwise the packet 0 line depends on manuallyStopped, and the ❗ line only warns
        // without raising a flag.
        if (servInfoValid || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4) {
            // A last stored sample with packet no 0 means packet 0 ended the stream. With no
            // samples at all, the stream counts as stopped by the operator.
            if (records.size() > 0 && records.get(records.size() - 1).packetNo == 0) {
                detailEdit.append("\n✅ Paket 0 erhalten");
            } else {
                detailEdit.append("\n❌ Kein Paket 0 erhalten, gestoppt durch Bediener");
                hasFailure = true;
            }
        } else {
            if (manuallyStopped) {
                detailEdit.append("\n✅ Kein Paket 0 erhalten, manuell gestoppt");
                notPlausible = false;
            } else {
                detailEdit.append("\n❗ Paket 0 erhalten. In Livestreamversion 1.0/1.1 nicht gültig");
            }
        }
        detailEdit.append("\n" + pretestData.valuesSummary);
        // OR-ing keeps every failure already found in this method and before it.
        hasFailure |= ! pretestData.allValuesPassed;

        // set result based on plausibleRadio
        if (plausibleRadio.isChecked()) {
            detailEdit.append("\n✅ Angezeigte Werte sind plausibel");
        } else {
            detailEdit.append("\n❌ Angezeigte Werte sind nicht plausibel");
            hasFailure = true;
        }
        // set background and icon according to result
        if (hasFailure || notPlausible ) {
            // The icon shows the delete glyph on any failure or implausible choice, and the
            // checked box otherwise.
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
        }
    }

    /**
     * Switches to brake-test mode and shows a one-button dialog. The radios are forced to
     * plausible and disabled until message 19, readouts are cleared, only the restart button is
     * shown and both brake layouts are hidden. No stream is requested here; the operator starts
     * one with restart.
     */
    public void showBrakeTestDialog() {

        brakeTestActive = true;
        titleText.setText("Festellbremse");
        // With plausible checked and locked, the plate round counts as plausible unless the
        // operator changes the choice after message 19 enables the radios.
        plausibleRadio.setChecked(true);
        implausibleRadio.setChecked(false);
        plausibleRadio.setEnabled(false);
        implausibleRadio.setEnabled(false);
        resetResultViews();
        restartButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        brakeTestLayout.setVisibility(View.GONE);
        brakeResultLayout.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View brakeTestDialogView = getLayoutInflater().inflate(R.layout.brake_dialog, null);
        builder.setView(brakeTestDialogView);

        MaterialButton floorButton = brakeTestDialogView.findViewById(R.id.floor_button2);

        floorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismisses through the field assigned below. That field is set before show, so it
                // is in place by the time the button can be pressed.
                alertDialog.dismiss();
                scrollToTop();
            }
        });
        // Stored in the field that the button listener reads. The error dialog in IncomingHandler
        // keeps its own field.
        alertDialog = builder.create();
        alertDialog.show();
        // create already gives the dialog its window. After show, the background is made
        // transparent so only the inflated layout is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }

    /**
     * Rebuilds the plate result after a radio click in brake mode. It lowers both plate flags,
     * rewrites the right plate columns, the detail field and the summary column, and recomputes
     * the flags. hasFailure and notPlausible are not reset here, so a failure from the earlier
     * standard round still fails the summary.
     */
    public void updatePlateBrakeResult() {

        boolean servInfoValid = pretestData.servInfoValid;

        // Both plate flags start clear so each click recomputes them from scratch.
        plateDataFailed = false;
        platePlausibilityFailed = false;
        plateRightLabelsText.setText("");
        plateRightResultText.setText("");
        summaryResultText.setText("");
        detailEdit.setText("");

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        String kundenInfo = prefs.getString("examinerData",null);
        String kundeInfo = prefs.getString("customerData",null);
        String datePdf = prefs.getString("Date",null);
        // The 1a flag defaults to true, so a missing value fails the summary.
        boolean beschaffFehler = prefs.getBoolean("beschaffenheitFehler",true);
        String plate = prefs.getString("Typschild",null);

        if (servInfoValid) {
            plateRightLabelsText.append("Max. Übertragungsrate " + pretestData.expectedErrorCount + "/s");
            detailEdit.append("Max. Übertragungsrate " + pretestData.expectedErrorCount + "/s");
        } else {
            plateRightLabelsText.append("Max. Übertragungsrate " + pretestData.errorCount + "/s");
            detailEdit.append("Max. Übertragungsrate " + pretestData.errorCount + "/s");
        }
        if (records.isEmpty() || records.stream().noneMatch(sample -> isRecordValidForDetail(sample))) {
            plateRightLabelsText.append("\n❌ Keine gültigen Daten erhalten");
            detailEdit.append("\n❌ Keine gültigen Daten erhalten");
            plateDataFailed = true;

        } else {
            plateRightLabelsText.append("\n✅ Gültige Daten erhalten");
            detailEdit.append("\n✅ Gültige Daten erhalten");
        }
        if (servInfoValid || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4) {
            if (records.size() > 0 && records.get(records.size() - 1).packetNo == 0) {
                plateRightLabelsText.append("\n✅ Paket 0 erhalten");
                detailEdit.append("\n✅ Paket 0 erhalten");
            } else {
                plateRightLabelsText.append("\n❌ Kein Paket 0 erhalten, gestoppt durch Bediener");
                detailEdit.append("\n❌ Kein Paket 0 erhalten, gestoppt durch Bediener");
                plateDataFailed = true;
            }

        } else {
            if (manuallyStopped) {
                plateRightLabelsText.append("\n✅ Kein Paket 0 erhalten, manuell gestoppt");
                detailEdit.append("\n✅ Kein Paket 0 erhalten, manuell gestoppt");
            } else {
                plateRightLabelsText.append("\n❗ Paket 0 erhalten. In Livestreamversion 1.0/1.1 nicht gültig");
                detailEdit.append("\n❗ Paket 0 erhalten. In Livestreamversion 1.0/1.1 nicht gültig");
            }
        }
        plateRightLabelsText.append("\n" + pretestData.valuesSummary);
        detailEdit.append("\n" + pretestData.valuesSummary);
        // Failed value checks from the pretest count as a plate data failure.
        plateDataFailed |= ! pretestData.allValuesPassed;


        // set result based on plausibleRadio
        if (plausibleRadio.isChecked()) {
            plateRightResultText.append("✅ Angezeigte Werte sind plausibel");
            detailEdit.append("\n✅ Angezeigte Werte sind plausibel");
            platePlausibilityFailed = false;
        } else {
            plateRightResultText.append("❌ Angezeigte Werte sind nicht plausibel");
            detailEdit.append("\n❌ Angezeigte Werte sind nicht plausibel");
            platePlausibilityFailed = true;
        }
        // set background and icon according to result
        if (plateDataFailed || platePlausibilityFailed) {
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
        }

        Log.d("PlausibilityActivity", "updatePlateBrakeResult: PlausiError"+hasFailure);
        // The summary passes only when every listed flag is clear and the nameplate text is not
        // blank; plate must be non-null for trim.
        if (! pretestData.allTestsPassed || plateDataFailed || platePlausibilityFailed || notPlausible || hasFailure || beschaffFehler || plate.trim().length() <= 0) {
            summaryResultText.append("❌ Einige Tests sind fehlgeschlagen");

        } else {
            summaryResultText.append("✅ Protokollprüfung bestanden");

        }

        // Summary rows follow the label order written by fillPreviewTexts: verdict, date, app
        // line, device model, customer data, examiner data.
        summaryResultText.append("\n" + datePdf);
        summaryResultText.append("\nAcmeware Livestream Client App - 2.1.5");
        summaryResultText.append("\n" + Build.MODEL);

        int kundenLines = prefs.getInt("kundenLines",0);
        for (int lindexKunde = 0; lindexKunde == kundenLines; lindexKunde++) {
        }
        // The customer text is appended as one block, so its own newlines give it several rows.
        // The label column makes room for them with kundenLines blank lines.
        summaryResultText.append("\n" + kundeInfo);

        int prüferLines = prefs.getInt("prüferLines",0);
        for (int lindexPrüfer = 0; lindexPrüfer == prüferLines; lindexPrüfer++) {
        }

        summaryResultText.append("\n" + kundenInfo);
    }

    /**
     * Recomputes the standard result after a radio click outside brake mode. It clears hasFailure
     * and notPlausible, rewrites the value, verdict and summary columns and the detail field, and
     * leaves the label columns from fillPreviewTexts unchanged.
     */
    public void updateStandardResult() {

        boolean servInfoValid = pretestData.servInfoValid;

        hasFailure = false;
        notPlausible = false;

        plausibilityValuesText.setText("");
        plausibilityResultText.setText("");
        summaryResultText.setText("");
        detailEdit.setText("");

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        String kundenInfo = prefs.getString("examinerData",null);
        String kundeInfo = prefs.getString("customerData",null);
        String datePdf = prefs.getString("Date",null);
        boolean beschaffFehler = prefs.getBoolean("beschaffenheitFehler",true);
        String plate = prefs.getString("Typschild",null);

        if (servInfoValid) {
            plausibilityValuesText.append("Max. Übertragungsrate " + pretestData.expectedErrorCount + "/s");
            detailEdit.append("Max. Übertragungsrate " + pretestData.expectedErrorCount + "/s");
        } else {
            plausibilityValuesText.append("Max. Übertragungsrate " + pretestData.errorCount + "/s");
            detailEdit.append("Max. Übertragungsrate " + pretestData.errorCount + "/s");

        }
        if (records.isEmpty() || records.stream().noneMatch(sample -> isRecordValidForPlausibility(sample))) {
            plausibilityValuesText.append("\n❌ Keine gültigen Daten erhalten");
            detailEdit.append("\n❌ Keine gültigen Daten erhalten");
            hasFailure = true;
        } else {
            plausibilityValuesText.append("\n✅ Gültige Daten erhalten");
            detailEdit.append("\n✅ Gültige Daten erhalten");
        }
        if (servInfoValid || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4) {
            if (records.size() > 0 && records.get(records.size() - 1).packetNo == 0) {
                plausibilityValuesText.append("\n✅ Paket 0 erhalten");
                detailEdit.append("\n✅ Paket 0 erhalten");

            } else {
                plausibilityValuesText.append("\n❌ Kein Paket 0 erhalten, gestoppt durch Bediener");
                detailEdit.append("\n❌ Kein Paket 0 erhalten, gestoppt durch Bediener");
                hasFailure = true;
            }

        } else {
            if (manuallyStopped) {
                plausibilityValuesText.append("\n✅ Kein Paket 0 erhalten, manuell gestoppt");
                detailEdit.append("\n✅ Kein Paket 0 erhalten, manuell gestoppt");
            } else {
                plausibilityValuesText.append("\n❗ Paket 0 erhalten. In Livestreamversion 1.0/1.1 nicht gültig");
                detailEdit.append("\n❗ Paket 0 erhalten. In Livestreamversion 1.0/1.1 nicht gültig");
            }
        }

        plausibilityValuesText.append("\n" + pretestData.valuesSummary);
        detailEdit.append("\n" + pretestData.valuesSummary);
        hasFailure |= ! pretestData.allValuesPassed;

        // set result based on plausibleRadio
        if (plausibleRadio.isChecked()) {
            plausibilityResultText.append("✅ Angezeigte Werte sind plausibel");
            detailEdit.append("\n✅ Angezeigte Werte sind plausibel");
            notPlausible = false;
        } else {
            plausibilityResultText.append("❌ Angezeigte Werte sind nicht plausibel");
            detailEdit.append("\n❌ Angezeigte Werte sind nicht plausibel");
            notPlausible = true;
        }
        // set background and icon according to result
        if (hasFailure || notPlausible) {
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
        }
        // plateDataFailed is not reset here, so a failure from an earlier plate round still fails
        // this summary.
        if (! pretestData.allTestsPassed || hasFailure || notPlausible || plateDataFailed || beschaffFehler || plate.trim().length() <= 0) {
            summaryResultText.append("❌ Einige Tests sind fehlgeschlagen");

        } else {
            summaryResultText.append("✅ Protokollprüfung bestanden");

        }

        summaryResultText.append("\n" + datePdf);
        summaryResultText.append("\nAcmeware Livestream Client App - 2.1.5");
        summaryResultText.append("\n" + Build.MODEL);

        int kundenLines = prefs.getInt("kundenLines",0);
        for (int lindexKunde = 0; lindexKunde == kundenLines; lindexKunde++) {
        }
        summaryResultText.append("\n" + kundeInfo);

        int prüferLines = prefs.getInt("prüferLines",0);
        for (int lindexPrüfer = 0; lindexPrüfer == prüferLines; lindexPrüfer++) {
        }
        summaryResultText.append("\n" + kundenInfo);
    }

    /**
     * Checks the plausible radio, clears the other, then rebuilds whichever result brakeTestActive
     * selects.
     */
    public void setPlausibleAndRefresh() {

        plausibleRadio.setChecked(true);
        implausibleRadio.setChecked(false);
        if (brakeTestActive) {

            updatePlateBrakeResult();

        } else {

            updateStandardResult();

        }
    }

    /**
     * Mirrors setPlausibleAndRefresh with the opposite choice, so the update method sees the
     * implausible radio checked.
     */
    public void setImplausibleAndRefresh()  {

        plausibleRadio.setChecked(false);
        implausibleRadio.setChecked(true);
        if (brakeTestActive) {

            updatePlateBrakeResult();

        } else {

            updateStandardResult();

        }
    }

    /**
     * Layout for a running stream: only the stop button shows. The status icon stays hidden until
     * message 19 shows it again.
     */
    public void setStopButtonVisible() {

        restartButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.GONE);
        brakeResultLayout.setVisibility(View.GONE);

    }

    /**
     * Shown after the stream ends so a new run can be started.
     */
    public void setStartButtonVisible() {
        restartButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);

    }

    /**
     * Builds a Word document with the same sections as the PDF, as two-column tables. All
     * paragraphs are created first in section order, and each table is then inserted at the cursor
     * of its table paragraph. Sections therefore stay in order even when the plate section is
     * skipped and its paragraphs stay empty. Any exception, including a missing preference or a
     * column with fewer lines than a loop reads, ends in the failure toast.
     */
    public void exportWordDocument() {
        try {
            SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
            String dloc = serviceInfo.targetId;
            String customerData = prefs.getString("customerData",null);
            String manufacturer = prefs.getString("Hersteller",null);
            String model = prefs.getString("Modell",null);
            String softVer = prefs.getString("Softwareversion",null);
            String service = prefs.getString("Dienstangabe",null);
            String plate = prefs.getString("Typschild",null);
            String protPruef = prefs.getString("ProtokollDesc",null);
            String protPruefResult = prefs.getString("ProtokollResult",null);
            String ledfa = prefs.getString("Leitfadenversion",null);
            String netzwerk = prefs.getString("Netzwerkprotokollversion",null);
            String dienst = prefs.getString("Dienstinformation",null);
            String erreich = prefs.getString("Erreichbarkeit",null);
            String kenn = prefs.getString("Kennzeichnung",null);
            String multiCastRate = prefs.getString("MaxHz",null);
            String datePdf = prefs.getString("Date",null);
            boolean beschaffFehler = prefs.getBoolean("beschaffenheitFehler",true);
            // Number of protocol rows, used as the split limit and the loop count for the protocol
            // table.
            int protLines = prefs.getInt("ProtocolLines",0);
            String kundenInfo = prefs.getString("examinerData",null);

            XWPFDocument document = new XWPFDocument();

            // Create paragraphs for headings and table
            XWPFParagraph titleParagraph = document.createParagraph();
            XWPFParagraph header1Paragraph = document.createParagraph();
            XWPFParagraph table1Paragraph = document.createParagraph();
            XWPFParagraph protokollParagraph = document.createParagraph();
            XWPFParagraph tableProtokollParagraph = document.createParagraph();
            XWPFParagraph plausibiltyParagraph = document.createParagraph();
            XWPFParagraph tablePlausibilityParagraph = document.createParagraph();
            XWPFParagraph plateBrakeParagraph = document.createParagraph();
            XWPFParagraph tablePlateBrakeParagraph = document.createParagraph();
            XWPFParagraph summaryParagraph = document.createParagraph();
            XWPFParagraph tableSummaryParagraph = document.createParagraph();

            XWPFRun titleRun = titleParagraph.createRun();
            XWPFRun header1Run = header1Paragraph.createRun();
            XWPFRun table1Run = table1Paragraph.createRun();
            XWPFRun protokollRun = protokollParagraph.createRun();
            XWPFRun tableProtokollRun = tableProtokollParagraph.createRun();
            XWPFRun plausibiltyRun = plausibiltyParagraph.createRun();
            XWPFRun tablePlausibilityRun = tablePlausibilityParagraph.createRun();
            XWPFRun plateBrakeRun = plateBrakeParagraph.createRun();
            XWPFRun tablePlateBrakeRun = tablePlateBrakeParagraph.createRun();
            XWPFRun summaryRun = summaryParagraph.createRun();

            // Title heading
            titleParagraph.setSpacingBetween(3);
            titleParagraph.setSpacingAfter(3);
            titleParagraph.setAlignment(ParagraphAlignment.CENTER);
            titleRun.setText("Ergebnisprotokoll - ASA-Livestream-Validierung");
            titleRun.setFontSize(18);
            titleRun.setBold(true);

            //Header 1
            header1Paragraph.setSpacingBetween(2);
            header1Paragraph.setSpacingAfter(2);
           header1Run.setFontSize(12);
           header1Run.setText("1a. Beschaffenheit");
           header1Run.setBold(true);

            // Prüfling table
            XWPFTable table = document.insertNewTbl(table1Paragraph.getCTP().newCursor());
            // Cell margins are given as top, left, bottom, right in twentieths of a point, so 300
            // is a 15-point left margin.
            table.setCellMargins(0, 300, 0, 0);

            XWPFTableRow tableRowOne = table.getRow(0);
            tableRowOne.getCell(0).setText("Prüfling");
            // The inserted table starts with one row of one cell, and addNewTableCell gives that
            // row a second cell. createRow copies the first row's cell count, so this second cell
            // must exist before the later rows are created, or getCell(1) finds nothing there.
            tableRowOne.addNewTableCell().setText(dloc);
            tableRowOne.getCell(0).setWidth("0%");
            // Puts a width of 3000 on the first cell's width element, which sets the width of the
            // first column.
            tableRowOne.getCell(0).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(3000));

            XWPFTableRow tableRowTwo = table.createRow();
            tableRowTwo.getCell(0).setText("Hersteller");
            tableRowTwo.getCell(1).setText(manufacturer);
            tableRowTwo.getCell(1).setWidth("0%");

            XWPFTableRow newRow1 = table.createRow();
            newRow1.getCell(0).setText("Modell");
            newRow1.getCell(1).setText(model);

            XWPFTableRow newRow2 = table.createRow();
            newRow2.getCell(0).setText("Dienstangabe");
            newRow2.getCell(1).setText(service);

            XWPFTableRow newRow3 = table.createRow();
            newRow3.getCell(0).setText("Max. Übertragunsrate");
            newRow3.getCell(1).setText(multiCastRate);

            XWPFTableRow newRow4 = table.createRow();
            newRow4.getCell(0).setText("Typschild");
            newRow4.getCell(1).setText(plate);

            XWPFTableRow newRow5 = table.createRow();
            newRow5.getCell(0).setText("Leitfadenversion");
            newRow5.getCell(1).setText(ledfa);

            XWPFTableRow newRow6 = table.createRow();
            newRow6.getCell(0).setText("Softwareversion");
            newRow6.getCell(1).setText(softVer);

            XWPFTableRow newRow7 = table.createRow();
            newRow7.getCell(0).setText("Netzwerkprotokoll");
            newRow7.getCell(1).setText(netzwerk);

            XWPFTableRow newRow8 = table.createRow();
            newRow8.getCell(0).setText("Dienstinformation");
            newRow8.getCell(1).setText(dienst);

            XWPFTableRow newRow9 = table.createRow();
            newRow9.getCell(0).setText("Erreichbarkeit");
            newRow9.getCell(1).setText(erreich);

            XWPFTableRow newRow10 = table.createRow();
            newRow10.getCell(0).setText("Kennzeichnung");
            newRow10.getCell(1).setText(kenn);

            // Protokoll heading
            protokollRun.setText("1b. Protokoll");
            protokollRun.setBold(true);
            protokollRun.setFontSize(12);
            protokollParagraph.setSpacingBetween(2);
            protokollParagraph.setSpacingAfter(2);

            // Protokoll table
            XWPFTable tableProtokoll = document.insertNewTbl(tableProtokollParagraph.getCTP().newCursor());
            tableProtokoll.setCellMargins(0, 300, 0, 0);

            // With protLines n, each array has at most n entries and the loop reads entries 0 to n
            // - 1, so both stored texts need at least n lines. A limit of 0 splits without limit
            // and the loop does not run, leaving one row with a single empty cell.
            String[] protPruefList = protPruef.split("\n", protLines);

            String[] resultPruefList = protPruefResult.split("\n", protLines);
            XWPFTableRow tableRow1 = tableProtokoll.getRow(0);
            tableRow1.getCell(0).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(3000));

            for (int k = 0; k <= protLines - 1; k++) {

                if (k == 0) {

                    tableRow1.getCell(0).setText(protPruefList[0]);
                    tableRow1.addNewTableCell().setText(resultPruefList[0]);

                } else {

                    tableRow1 = tableProtokoll.createRow();
                    tableRow1.getCell(0).setText(protPruefList[k]);
                    tableRow1.getCell(1).setText(resultPruefList[k]);

                }

            }

            //Plausibility heading
            plausibiltyRun.setText("2. Plausibilität");
            plausibiltyRun.setBold(true);
            plausibiltyRun.setFontSize(12);
            plausibiltyParagraph.setSpacingBetween(2);
            plausibiltyParagraph.setSpacingAfter(2);

            //Plausibility Table
            XWPFTable table2 = document.insertNewTbl(tablePlausibilityParagraph.getCTP().newCursor());
            table2.setCellMargins(0, 300, 0, 0);

            // The temporary TextViews only join two texts with a newline, giving the same strings
            // that PDF section 2 splits.
            TextView labelsText = new TextView(this);
            labelsText.append(plausibilityLabelsText.getText().toString());
            labelsText.append("\n" + plausibilityLabelText.getText().toString());

            TextView valuesText = new TextView(this);
            valuesText.append(plausibilityValuesText.getText().toString());
            valuesText.append("\n" + plausibilityResultText.getText().toString());

            String[] labelsList = labelsText.getText().toString().split("\n", 5);
            String[] valuesList = valuesText.getText().toString().split("\n", 5);

            XWPFTableRow tableRow2 = table2.getRow(0);
            tableRow2.getCell(0).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(3000));

            // There are always five rows, so both joined texts need five entries after the limited
            // split; the fifth entry carries any remaining lines.
            for (int i = 0; i <= 4; i++) {

                if (i == 0) {

                    tableRow2.getCell(0).setText(labelsList[0]);
                    tableRow2.addNewTableCell().setText(valuesList[0]);

                } else {

                    tableRow2 = table2.createRow();
                    tableRow2.getCell(0).setText(labelsList[i]);
                    tableRow2.getCell(1).setText(valuesList[i]);

                }

            }

            // Same condition as PDF section 3. Otherwise the plate heading and table paragraphs
            // stay empty.
            if (brakeTestActive) {
                if (pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4) {
                    //Plate brake heading
                    plateBrakeRun.setText("3. Plausibilität Plattenprüfstand");
                    plateBrakeRun.setBold(true);
                    plateBrakeRun.setFontSize(12);
                    plateBrakeParagraph.setSpacingBetween(2);
                    plateBrakeParagraph.setSpacingAfter(2);

                    //Plate brake Table
                    XWPFTable table3 = document.insertNewTbl(tablePlateBrakeParagraph.getCTP().newCursor());
                    table3.setCellMargins(0, 300, 0, 0);

                    TextView plateLabelsText = new TextView(this);
                    plateLabelsText.append(plateLeftLabelsText.getText().toString());
                    plateLabelsText.append("\n" + plateLeftResultText.getText().toString());

                    TextView plateValuesText = new TextView(this);
                    plateValuesText.append(plateRightLabelsText.getText().toString());
                    plateValuesText.append("\n" + plateRightResultText.getText().toString());

                    String[] labelsList3 = plateLabelsText.getText().toString().split("\n", 5);
                    Log.d("LineResultPlateBrakeLeft: ", "" + plateLabelsText.getText().toString());
                    String[] valuesList3 = plateValuesText.getText().toString().split("\n", 5);
                    Log.d("LineResultPlateBrakeRight: ", "" + plateValuesText.getText().toString());

                    XWPFTableRow tableRow3 = table3.getRow(0);
                    tableRow3.getCell(0).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(3000));

                    for (int i = 0; i <= 4; i++) {

                        if (i == 0) {

                            tableRow3.getCell(0).setText(labelsList3[0]);
                            tableRow3.addNewTableCell().setText(valuesList3[0]);

                        } else {

                            tableRow3 = table3.createRow();
                            tableRow3.getCell(0).setText(labelsList3[i]);
                            tableRow3.getCell(1).setText(valuesList3[i]);

                            Log.d("ResultStringPlausiDesc", "" + labelsList3[i]);
                            Log.d("ResultStringPlausiResult", "" + valuesList3[i]);
                        }

                    }
                }
            }

            //Summary heading
            summaryRun.setText("Gesamtergebnis");
            summaryRun.setBold(true);
            summaryRun.setFontSize(12);
            summaryParagraph.setSpacingBetween(2);
            summaryParagraph.setSpacingAfter(2);

            //Summary Table
            XWPFTable tableSummary = document.insertNewTbl(tableSummaryParagraph.getCTP().newCursor());
            tableSummary.setCellMargins(0, 300, 0, 0);

            // summaryLineCount from fillPreviewTexts sets both the split limit and the row count.
            // Example: kundenLines 2 and prüferLines 1 give 4 + 2 + 1 = 7, so seven rows are
            // filled and the seventh value holds any leftover lines.
            String[]labelsListSummary = summaryLabelsText.getText().toString().split("\n", summaryLineCount);
            String[] valuesListSummary = summaryResultText.getText().toString().split("\n", summaryLineCount);
            XWPFTableRow tableRowSummary = tableSummary.getRow(0);
            tableRowSummary.getCell(0).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(3000));

            for (int k = 0; k <= summaryLineCount - 1; k++) {

                if (k == 0) {
                    tableRowSummary.getCell(0).setText(labelsListSummary[0]);
                    tableRowSummary.addNewTableCell().setText(valuesListSummary[0]);

                } else {

                    tableRowSummary = tableSummary.createRow();
                    tableRowSummary.getCell(0).setText(labelsListSummary[k]);
                    tableRowSummary.getCell(1).setText(valuesListSummary[k]);

                }

            }
            //Pfad für Speicherort
            File docFolder = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "CartesyLivestream");

            // Same folder as the PDF export, created if it does not exist.
            if (!docFolder.exists()) {
                //ordner erstellt sich wenn nicht vorhanden
                docFolder.mkdirs();
            }
            //Dateiformat des Namens
            SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy_HHmmss");
            //dateiname wird zusammengesetzt
            String datePdFile = format.format(Calendar.getInstance().getTime());
            // Uses the same time-stamped name pattern as the PDF with a docx ending, so a PDF and
            // a Word file from the same second differ only by extension.
            String filenameDoc = datePdFile + "_" + "protokoll_ergebnis.docx";
            //Dateipfad wird erstellt
            File docFile = new File(docFolder, filenameDoc);

            //ab Android 10 wird ein MediaStore-Eintrag angelegt
            Uri publicUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Follows the same MediaStore step as the PDF; the bytes go to docFile below and
                // are then copied into the entry.
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filenameDoc);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                //Ordnerpfad
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/CartesyLivestream");
                publicUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            } else {
                //ältere Androidversionen erstellen die Datei direkt
                docFile.createNewFile();

            }
            //Dateierstellung und Beschreibung mit Dokumentenformatierung

            FileOutputStream out = new FileOutputStream(docFile);
            // Writes to the app folder file, then flushes and closes the stream before the copy
            // below reads the file.
            document.write(out);
            out.flush();
            out.close();
            document.close();
            // The file is copied into the MediaStore entry only when the insert returned a URI.
            if (publicUri != null) try (OutputStream os = getContentResolver().openOutputStream(publicUri)) { Files.copy(docFile.toPath(), os); }

            Toast.makeText(this, "DOC-Datei erfolgreich erstellt und in der Datenbank abgespeichert.", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, "Erstellung der DOC-Datei fehlgeschlagen!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the standard preview after the stream ends. It clears hasFailure and notPlausible,
     * fills the 1a columns from the preferences and the protocol columns from the stored texts. It
     * fills the plausibility columns from the samples and pretest data, then the summary columns,
     * counting summaryLineCount as it goes. Message 19 runs it outside plate brake mode, and both
     * exports depend on the text it leaves in these views.
     */
    public void fillPreviewTexts() {

        boolean servInfoValid = pretestData.servInfoValid;

        hasFailure = false;
        notPlausible = false;

        brakeResultLayout.setVisibility(View.GONE);

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        String dloc = serviceInfo.targetId;
        String customerData = prefs.getString("customerData",null);
        String manufacturer = prefs.getString("Hersteller",null);
        String model = prefs.getString("Modell",null);
        String softVer = prefs.getString("Softwareversion",null);
        String service = prefs.getString("Dienstangabe",null);
        String plate = prefs.getString("Typschild",null);
        String protPruef = prefs.getString("ProtokollDesc",null);
        String protPruefResult = prefs.getString("ProtokollResult",null);
        String ledfa = prefs.getString("Leitfadenversion",null);
        String netzwerk = prefs.getString("Netzwerkprotokollversion",null);
        String dienst = prefs.getString("Dienstinformation",null);
        String erreich = prefs.getString("Erreichbarkeit",null);
        String kenn = prefs.getString("Kennzeichnung",null);
        String multiCastRate = prefs.getString("MaxHz",null);
        String datePdf = prefs.getString("Date",null);
        boolean beschaffFehler = prefs.getBoolean("beschaffenheitFehler",true);
        String kundenInfo = prefs.getString("examinerData",null);

        // Each view is emptied first because every later write only appends.
        labelColumnText.setText("");
        infoColumnText.setText("");
        protocolDescText.setText("");
        protocolResultText.setText("");
        plausibilityLabelsText.setText("");
        plausibilityValuesText.setText("");
        plausibilityLabelText.setText("");
        plausibilityResultText.setText("");
        summaryLabelsText.setText("");
        summaryResultText.setText("");

        // Twelve labels, matched line for line by the twelve values written below, as long as no
        // stored value contains a newline.
        labelColumnText.append("Prüfling");
        labelColumnText.append("\nHersteller");
        labelColumnText.append("\nModell");
        labelColumnText.append("\nDienstangabe");
        labelColumnText.append("\nMax. Übertragungsrate");
        labelColumnText.append("\nTypschild");
        labelColumnText.append("\nLeitfadenversion");
        labelColumnText.append("\nSoftwareversion");
        labelColumnText.append("\nNetzwerkprotokoll");
        labelColumnText.append("\nDienstinformation");
        labelColumnText.append("\nErreichbarkeit");
        labelColumnText.append("\nKennzeichnung");

        infoColumnText.append(dloc);
        infoColumnText.append("\n" + manufacturer);
        infoColumnText.append("\n" + model);
        infoColumnText.append("\n" + service);
        infoColumnText.append("\n" + multiCastRate);
        // A blank nameplate still takes one line so the values stay level with their labels: a
        // cross when service info was valid, an empty line otherwise.
        if (plate.trim().length() == 0) {
            if (servInfoValid) {
                infoColumnText.append("\n❌");
            } else {
                infoColumnText.append("\n");
            }
        } else {
            infoColumnText.append("\n" + plate);
        }
        infoColumnText.append("\n" + ledfa);
        infoColumnText.append("\n" + softVer);
        infoColumnText.append("\n" + netzwerk);
        infoColumnText.append("\n" + dienst);
        infoColumnText.append("\n" + erreich);
        infoColumnText.append("\n" + kenn);

        // The stored texts are shown as they are. Their rows match line for line only if both
        // texts have the same number of lines.
        protocolDescText.append(protPruef);
        protocolResultText.append(protPruefResult);

        // Four labels for rate, data, packet 0 and transferred values. The separate verdict label
        // lines up with plausibilityResultText.
        plausibilityLabelsText.append("Plausibilität");
        plausibilityLabelsText.append("\nPlausibilität");
        plausibilityLabelsText.append("\nPlausibilität");
        plausibilityLabelsText.append("\nÜbertragene Werte");
        plausibilityLabelText.append("Plausibilität");

        if (servInfoValid) {
            plausibilityValuesText.append("Max. Übertragungsrate " + pretestData.expectedErrorCount + "/s");

        } else {
            plausibilityValuesText.append("Max. Übertragungsrate " + pretestData.errorCount + "/s");

        }
        if (records.isEmpty() || records.stream().noneMatch(sample -> isRecordValid(sample))) {
            plausibilityValuesText.append("\n❌ Keine gültigen Daten erhalten");
            hasFailure = true;
        } else {
            plausibilityValuesText.append("\n✅ Gültige Daten erhalten");
        }
        if (servInfoValid || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4) {
            if (records.size() > 0 && records.get(records.size() - 1).packetNo == 0) {
                plausibilityValuesText.append("\n✅ Paket 0 erhalten");

            } else {
                plausibilityValuesText.append("\n❌ Kein Paket 0 erhalten, gestoppt durch Bediener");
                hasFailure = true;
            }

        } else {
            if (manuallyStopped) {
                plausibilityValuesText.append("\n✅ Kein Paket 0 erhalten, manuell gestoppt");
            } else {
                plausibilityValuesText.append("\n❗ Paket 0 erhalten. In Livestreamversion 1.0/1.1 nicht gültig");
            }
        }

        plausibilityValuesText.append("\n" + pretestData.valuesSummary);
        hasFailure |= ! pretestData.allValuesPassed;

        // set result based on plausibleRadio
        if (plausibleRadio.isChecked()) {
            plausibilityResultText.append("✅ Angezeigte Werte sind plausibel");
            notPlausible = false;
        } else {
            plausibilityResultText.append("❌ Angezeigte Werte sind nicht plausibel");
            notPlausible = true;
        }

        // Counts the lines of the summary value column: four fixed lines plus the customer and
        // examiner lines added below.
        summaryLineCount = 0;

        summaryLabelsText.append("Gesamtergebnis");
        summaryLabelsText.append("\nPrüfzeitpunkt");
        summaryLabelsText.append("\nGeprüft mit");
        summaryLabelsText.append("\nGerät");

        StringBuilder sb = new StringBuilder(("")); //this holds multiple strings
        // The padding comes from the stored kundenLines value, not from the customer text itself.
        // It has to equal the line count of customerData for the labels to line up.
        int kundenLines = prefs.getInt("kundenLines",0);
        for (int i = 1; i <= kundenLines; i++) {

            sb.append("\n");

        }
        summaryLabelsText.append("\nKunde");
        // With kundenLines n, the n newlines put Geprüft durch n lines below Kunde, level with the
        // examiner block after an n-line customer block. With 0, it is joined onto the Kunde line.
        summaryLabelsText.append(sb + "Geprüft durch");

        StringBuilder sb1 = new StringBuilder(("")); //this holds multiple strings
        // Appends prüferLines newlines after Geprüft durch, lengthening the label column by that
        // many lines.
        int examineLines = prefs.getInt("prüferLines",0);
        for (int i = 1; i <= examineLines; i++) {

            sb1.append("\n");

        }
        summaryLabelsText.append(sb1);//eine Zeile über nächstes Objekt wird dementsprechend verschoben je nach Anzahl

        // Same pass rule as the PDF outside plate brake mode. Any failure fails the result;
        // otherwise a blank nameplate fails only with valid service info.
        if (! pretestData.allTestsPassed || hasFailure || notPlausible || beschaffFehler) {
            summaryResultText.append("❌ Einige Tests sind fehlgeschlagen");
        } else {
            if (plate.trim().length() > 0) {
                summaryResultText.append("✅ Protokollprüfung bestanden");
            } else {
                if (servInfoValid) {
                    summaryResultText.append("❌ Einige Tests sind fehlgeschlagen");
                } else {
                    summaryResultText.append("✅ Protokollprüfung bestanden");
                }
            }
        }
        summaryLineCount++;
        summaryResultText.append("\n" + datePdf);
        summaryLineCount++;
        summaryResultText.append("\nAcmeware Livestream Client App - 2.1.5");
        summaryLineCount++;
        summaryResultText.append("\n" + Build.MODEL);

        summaryLineCount++;
        summaryResultText.append("\n" + customerData);

        // Example: a two-line customer text with kundenLines 2 and a one-line examiner text with
        // prüferLines 1 give 4 + 2 + 1 = 7, the number of lines in the value column.
        summaryLineCount = summaryLineCount + kundenLines + examineLines;

        summaryResultText.append("\n" + kundenInfo);
    }


    /**
     * Builds the plate result when message 19 arrives in brake mode with a plate brake type. It
     * shows the plate layout, fills the left labels and right values and rewrites the summary
     * column, whose labels keep what fillPreviewTexts wrote earlier. plateDataFailed is cleared
     * and recomputed, and an implausible choice is also recorded in plateDataFailed.
     */
    public void updatePlateBrakeView() {

        restartButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        brakeTestLayout.setVisibility(View.VISIBLE);

        boolean servInfoValid = pretestData.servInfoValid;

        plateDataFailed = false;

        plateLeftLabelsText.setText("");
        plateRightLabelsText.setText("");
        plateLeftResultText.setText("");
        plateRightResultText.setText("");
        summaryResultText.setText("");

        plateLayout.setVisibility(View.VISIBLE);
        brakeResultLayout.setVisibility(View.GONE);

        // Same five-label layout as the standard section: four left labels plus one verdict label.
        plateLeftLabelsText.append("Plausibilität");
        plateLeftLabelsText.append("\nPlausibilität");
        plateLeftLabelsText.append("\nPlausibilität");
        plateLeftLabelsText.append("\nÜbertragene Werte");
        plateLeftResultText.append("Plausibilität");

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        String kundenInfo = prefs.getString("examinerData",null);
        String kundeInfo = prefs.getString("customerData",null);
        String datePdf = prefs.getString("Date",null);
        boolean beschaffFehler = prefs.getBoolean("beschaffenheitFehler",true);
        String plate = prefs.getString("Typschild",null);


        if (servInfoValid) {
            plateRightLabelsText.append("Max. Übertragungsrate " + pretestData.expectedErrorCount + "/s");

        } else {
            plateRightLabelsText.append("Max. Übertragungsrate " + pretestData.errorCount + "/s");

        }
        if (records.isEmpty() || records.stream().noneMatch(sample -> isRecordValidForBrake(sample))) {
            plateRightLabelsText.append("\n❌ Keine gültigen Daten erhalten");
            plateDataFailed = true;

        } else {
            plateRightLabelsText.append("\n✅ Gültige Daten erhalten");
        }
        if (servInfoValid || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4) {
            if (records.size() > 0 && records.get(records.size() - 1).packetNo == 0) {
                plateRightLabelsText.append("\n✅ Paket 0 erhalten");

            } else {
                plateRightLabelsText.append("\n❌ Kein Paket 0 erhalten, gestoppt durch Bediener");
                plateDataFailed = true;
            }

        } else {
            if (manuallyStopped) {
                plateRightLabelsText.append("\n✅ Kein Paket 0 erhalten, manuell gestoppt");
            } else {
                plateRightLabelsText.append("\n❗ Paket 0 erhalten. In Livestreamversion 1.0/1.1 nicht gültig");
            }
        }
        plateRightLabelsText.append("\n" + pretestData.valuesSummary);
        plateDataFailed |= ! pretestData.allValuesPassed;

        // set result based on plausibleRadio
        if (plausibleRadio.isChecked()) {
            plateRightResultText.append("✅ Angezeigte Werte sind plausibel");
        } else {
            plateRightResultText.append("❌ Angezeigte Werte sind nicht plausibel");
            plateDataFailed =  true;
        }

        // hasFailure and notPlausible still hold the standard round's result, so they also fail
        // the plate summary.
        if (!pretestData.allTestsPassed || hasFailure || notPlausible || plateDataFailed || beschaffFehler || plate.trim().length() <= 0) {
            summaryResultText.append("❌ Einige Tests sind fehlgeschlagen");
        } else {
            summaryResultText.append("✅ Protokollprüfung bestanden");
        }

        summaryResultText.append("\n" + datePdf);
        summaryResultText.append("\nAcmeware Livestream Client App - 2.1.5");
        summaryResultText.append("\n" + Build.MODEL);
        int kundenLines = prefs.getInt("kundenLines",0);
        for (int lindexKunde = 0; lindexKunde == kundenLines; lindexKunde++) {
        }
        summaryResultText.append("\n" + kundeInfo);

        int prüferLines = prefs.getInt("prüferLines",0);
        for (int lindexPrüfer = 0; lindexPrüfer == prüferLines; lindexPrüfer++) {
        }

        summaryResultText.append("\n" + kundenInfo);
    }

    /**
     * Sends message 24 with replyTo while the messenger still works, then unbinds and clears
     * serviceBound. It acts only while serviceBound is true, which onResume sets on every resume.
     */
    void unbindFromService() {
        if (serviceBound) {
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 24);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e("PlausibilityActivity", "doUnbindService");
                }
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * On connect, the binder becomes serviceMessenger and message 33 is sent with replyTo at once,
     * before any stream request. On disconnect only the messenger is cleared; serviceBound stays
     * true, so sends are skipped by the null check until a new connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d("PlausibilityActivity", "ValidatorActivity onServiceConnected");
            serviceMessenger = new Messenger(binder);
            try {
                Log.d("PlausibilityActivity", "Test: ServiceConnection called.. sending Message");

                Message msg = Message.obtain(null, 33);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

            }
            catch (RemoteException e) {
                Log.e("PlausibilityActivity", "service has crashed before we could even do anything with it");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("ASASERV", "MainActivity onServiceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceMessenger = null;
        }
    };

    /**
     * In brake mode, back leaves brake mode without closing the activity. The result texts are
     * cleared, the implausible radio is checked and both radios are disabled, all three result
     * layouts are hidden and only restart shows. Outside brake mode the activity closes with the
     * custom transition.
     */
    @Override
    public void onBackPressed() {

        if (brakeTestActive) {
            brakeTestActive = false;
            titleText.setText("Plausibilität");
            labelColumnText.setText("");
            infoColumnText.setText("");
            protocolDescText.setText("");
            protocolResultText.setText("");
            plausibilityLabelsText.setText("");
            plausibilityValuesText.setText("");
            summaryLabelsText.setText("");
            summaryResultText.setText("");
            plateLeftLabelsText.setText("");
            plateRightLabelsText.setText("");
            plausibleRadio.setChecked(false);
            implausibleRadio.setChecked(true);
            plausibleRadio.setEnabled(false);
            implausibleRadio.setEnabled(false);
            brakeResultLayout.setVisibility(View.GONE);
            brakeTestLayout.setVisibility(View.GONE);
            standardLayout.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.VISIBLE);
            resetResultViews();
            scrollToTop();



        } else {

            super.onBackPressed();
            overridePendingTransition(R.anim.above_to_right, R.anim.front_to_right);
        }

    }

    /**
     * Looks up all views, enlarges text on screens with a diagonal of 6.5 inches or more, connects
     * the click handlers and reads the two intent extras. The service is bound later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plausibility);
        titleText = findViewById(R.id.title_text);
        value1LeftText = findViewById(R.id.value1_left_text);
        value1RightText = findViewById(R.id.value1_right_text);
        value2LeftText = findViewById(R.id.value2_left_text);
        value2RightText = findViewById(R.id.value2_right_text);
        value3LeftText = findViewById(R.id.value3_left_text);
        value3RightText = findViewById(R.id.value3_right_text);
        value4LeftText = findViewById(R.id.value4_left_text);
        value4RightText = findViewById(R.id.value4_right_text);
        value5Text = findViewById(R.id.value5_text);
        value6Text = findViewById(R.id.value6_text);
        value8Text = findViewById(R.id.value8_text);
        value9Text = findViewById(R.id.value9_text);
        value10Text = findViewById(R.id.value10_text);
        value11Text = findViewById(R.id.value11_text);
        value12Text = findViewById(R.id.value12_text);
        value13Text = findViewById(R.id.value13_text);
        value14Text = findViewById(R.id.value14_text);
        value15Text = findViewById(R.id.value15_text);
        value16Text = findViewById(R.id.value16_text);
        value17Text = findViewById(R.id.value17_text);
        restartButton = findViewById(R.id.restart_button);
        stopButton = findViewById(R.id.stop_button);
        backButton = findViewById(R.id.context_iv);
        scrollView = findViewById(R.id.scrollview);
        plausibleRadio = findViewById(R.id.plausible_radio);
        implausibleRadio = findViewById(R.id.implausible_radio);
        brakeResultLayout = findViewById(R.id.result_protocol);
        labelColumnText = findViewById(R.id.objekt_column_text);
        infoColumnText = findViewById(R.id.inhalt_column_text);
        protocolDescText = findViewById(R.id.desc_text);
        protocolResultText = findViewById(R.id.result_text);
        plausibilityLabelsText = findViewById(R.id.labels_text);
        plausibilityValuesText = findViewById(R.id.values_text);
        plateLeftLabelsText = findViewById(R.id.labels_text_left);
        plateRightLabelsText = findViewById(R.id.labels_text_right);
        summaryLabelsText = findViewById(R.id.labels_text1);
        summaryResultText = findViewById(R.id.values_text1);
        plateLayout = findViewById(R.id.plausibility_layout1);
        repeatButton = findViewById(R.id.repeat_plate_button);
        brakeTestButton = findViewById(R.id.plate_button);
        brakeTestLayout = findViewById(R.id.plausibility_layout);
        plausibilityResultText = findViewById(R.id.result_text_proof);
        plausibilityLabelText = findViewById(R.id.labels_text_proof);
        plateLeftResultText = findViewById(R.id.values_text_left);
        plateRightResultText = findViewById(R.id.values_text_right);
        summaryEdit = findViewById(R.id.textinput_edit_right);
        detailEdit = findViewById(R.id.textinput_edit_left);
        statusIcon = findViewById(R.id.status_icon);
        sectionTitle1Text = findViewById(R.id.section1_title);
        sectionTitle2Text = findViewById(R.id.section2_title);
        sectionTitle3Text = findViewById(R.id.section3_title);
        sectionTitle4Text = findViewById(R.id.section4_title);
        sectionTitle5Text = findViewById(R.id.section5_title);
        bigTitleText = findViewById(R.id.title_text1);
        pdfButton = findViewById(R.id.pdf_button);
        packetIdText = findViewById(R.id.packet_id_text);
        docButton = findViewById(R.id.doc_button);
        standardLayout = findViewById(R.id.plausibility_layout2);

        //Größenskalierung
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The diagonal in inches comes from pixels divided by dots per inch on each axis. Example:
        // 1080 by 1920 pixels at 420 dpi gives 2.57 and 4.57 inches and a diagonal of about 5.24,
        // below 6.5, so the default sizes stay.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);

        double screenLayout = Math.sqrt(x+y);

        // Text sizes are set in sp. The margins are set in pixels on the existing layout params
        // before the first layout pass uses them.
        if (screenLayout >= 6.5) {


            labelColumnText.setTextSize(13);
            infoColumnText.setTextSize(13);
            protocolDescText.setTextSize(13);
            protocolResultText.setTextSize(13);
            plausibilityLabelsText.setTextSize(13);
            plausibilityValuesText.setTextSize(13);
            plausibilityResultText.setTextSize(13);
            plausibilityLabelText.setTextSize(13);
            plateLeftLabelsText.setTextSize(13);
            plateRightLabelsText.setTextSize(13);
            plateLeftResultText.setTextSize(13);
            plateRightResultText.setTextSize(13);
            summaryLabelsText.setTextSize(13);
            summaryResultText.setTextSize(13);
            sectionTitle1Text.setTextSize(19);
            sectionTitle2Text.setTextSize(19);
            sectionTitle3Text.setTextSize(19);
            sectionTitle4Text.setTextSize(19);
            sectionTitle5Text.setTextSize(19);
            bigTitleText.setTextSize(31);

            LinearLayout parentlayout = findViewById(R.id.parent_linear_layout1);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) parentlayout.getLayoutParams();


         layoutParams2.setMargins(0, 20, 0, 0);


            LinearLayout parentlayout2 = findViewById(R.id.parent_linear_layout);
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) parentlayout2.getLayoutParams();


            layoutParams3.setMargins(0, 20, 0, 0);

            LinearLayout parentlayout3 = findViewById(R.id.value1);
            LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) parentlayout3.getLayoutParams();


            layoutParams4.setMargins(0, 20, 0, 0);

        }



        restartButton.setOnClickListener(v -> {
            onRestartClick(v);
        });
        stopButton.setOnClickListener(v -> {
            onStopClick(v);
        });
        backButton.setOnClickListener(v -> {
            onBackClick(v);
        });
        pdfButton.setOnClickListener(v -> {
            onPdfClick(v);
        });
        plausibleRadio.setOnClickListener(v -> {
            onPlausibleClick(v);
        });
        implausibleRadio.setOnClickListener(v -> {
            onImplausibleClick(v);
        });
        repeatButton.setOnClickListener(v -> {
            onRepeatClick(v);
        });
        brakeTestButton.setOnClickListener(v -> {
            onBrakeTestClick(v);
        });
        docButton.setOnClickListener(v -> {
            onDocClick(v);
        });
        Intent receiveIntent = getIntent();
        // Both extras are needed: getParcelableExtra returns null for a missing one, and the
        // result methods use these fields directly.
        serviceInfo = receiveIntent.getParcelableExtra("serviceinfo");
        pretestData = receiveIntent.getParcelableExtra("pretestdata");

        // The radios stay disabled until message 19 reports the end of a stream.
        plausibleRadio.setEnabled(false);
        implausibleRadio.setEnabled(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PlausibilityActivity", "Test: onPause called");
        // Any Throwable from unbinding is logged and swallowed, so onPause always completes.
        try {
            unbindFromService();
        } catch(Throwable t) {
            Log.e("MainActivity", "Failed to unbind from the service", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlausibilityActivity", "Test: onResume called");
        // After a PDF has been opened, the next resume starts DlocSelection once; the flag is
        // cleared so later resumes stay here. The binding below still runs.
        if (returnToSelection) {
            returnToSelection = false;

            startActivity(new Intent(PlausibilityActivity.this, DlocSelection.class));


            overridePendingTransition(R.anim.above_to_right, R.anim.front_to_right);

        }

        // Marked as bound before bindService. A fresh handler and reply messenger are made on
        // every resume, and onServiceConnected then registers with the new replyTo.
        serviceBound = true;

        // Handler's no-argument constructor ties it to the current thread's looper, here the main
        // thread, so handleMessage can touch views.
        handler = new IncomingHandler(this);
        replyMessenger = new Messenger(handler);
        Intent intent = new Intent(this, LivestreamService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setImplausibleAndRefreshDummy() {
    }

    /**
     * Sets all twenty live readouts back to "--" and empties the two edit fields; the packet
     * number and the result columns are left unchanged.
     */
    public void resetResultViews() {
        value1LeftText.setText("--");
        value1RightText.setText("--");
        value2LeftText.setText("--");
        value2RightText.setText("--");
        value3LeftText.setText("--");
        value3RightText.setText("--");
        value4LeftText.setText("--");
        value4RightText.setText("--");
        value5Text.setText("--");
        value6Text.setText("--");
        value8Text.setText("--");
        value9Text.setText("--");
        value10Text.setText("--");
        value11Text.setText("--");
        value12Text.setText("--");
        value13Text.setText("--");
        value14Text.setText("--");
        value15Text.setText("--");
        value16Text.setText("--");
        value17Text.setText("--");
        summaryEdit.setText("");
        detailEdit.setText("");
    }

    /**
     * Posted to the scroll view's queue so the scroll runs after pending layout changes, such as
     * views cleared on back or a dialog that was just closed.
     */
    public void scrollToTop() {
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Outside plate brake types the stop button is shown. manuallyStopped is raised before message
     * 8 is sent, so the result methods that run on message 19 already see it.
     */
    public void stopMeasurement() {
        if (pretestData.brakeType != TestReport.BrakeType.PLATEBRAKE2 && pretestData.brakeType != TestReport.BrakeType.PLATEBRAKE4) {
            stopButton.setVisibility(View.VISIBLE);
        }
        manuallyStopped = true;
        sendStopMessage();
    }

    /**
     * Clears both edit fields and the sample list, lowers manuallyStopped and switches to the
     * running layout. It then asks the service for a new stream with the pretest's service info;
     * if the service is not yet connected, the request is silently dropped.
     */
    public void restartMeasurement() {

        detailEdit.setText("");
        summaryEdit.setText("");
        manuallyStopped = false;
        setStopButtonVisible();

        records.clear();

        sendDlocToService(pretestData.servInfo);
    }

    /**
     * Turns service messages into UI updates. Messages 15 and 17 reach the activity through the
     * WeakReference, while 19 and 99 use the enclosing instance's fields and methods directly.
     */
    class IncomingHandler extends Handler {
        private final WeakReference<PlausibilityActivity> activityRef;

        IncomingHandler(PlausibilityActivity aActivity) {
            activityRef = new WeakReference<PlausibilityActivity>(aActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            PlausibilityActivity activity = activityRef.get();
            Bundle data = msg.getData();
            Log.d("PlausibilityActivity", "Test: IncomingHandler called");
            Log.d("PlausibilityActivity", String.format("Test: Message.what: %d", msg.what));
            switch (msg.what) {
                case 15: {
                    // A report replaces pretestData only for the phases listed below; any other
                    // phase leaves it unchanged.
                    TestReport report = data.getParcelable("pretestdata");
                    if (report != null) {
                        switch (report.phase) {
                            case init:
                            case testStartStop:
                            case test3Hz:
                            case test10Hz:
                            case testOverMaxHz:
                            case testMaxHz:
                            case testUnicast:
                            case testBroadcast:
                                activity.pretestData = report;
                                break;
                            case pretestDone:
                                activity.pretestData = report;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 17: {
                    // A message without a record under the key record2 is ignored.
                    TrackSample record = data.getParcelable("record2");
                    if (record != null) {
                        // packet 0 marks the end of the stream
                        if (record.packetNo == 0) {
                            activity.sendStopMessage();
                        }
                        // NaN is shown as "--". "%,.0f" rounds to a whole number with grouping separators
                        // in the default locale, so 12345.6 becomes 12,346 in an English locale.
                        if (!Double.isNaN(record.left.brakeForce)) {
                            activity.value1LeftText.setText(String.format("%,.0f", record.left.brakeForce));
                        } else {
                            activity.value1LeftText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.right.brakeForce)) {
                            activity.value1RightText.setText(String.format("%,.0f", record.right.brakeForce));
                        } else {
                            activity.value1RightText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.left.slip)) {
                            // Slip keeps two decimals and the other values none. Formatter rounds
                            // half up, so a slip of 0.125 shows as 0.13 in an English locale.
                            activity.value3LeftText.setText(String.format("%,.2f", record.left.slip));
                        } else {
                            activity.value3LeftText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.right.slip)) {
                            activity.value3RightText.setText(String.format("%,.2f", record.right.slip));
                        } else {
                            activity.value3RightText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.left.speed)) {
                            activity.value2LeftText.setText(String.format("%,.0f", record.left.speed));
                        } else {
                            activity.value2LeftText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.right.speed)) {
                            activity.value2RightText.setText(String.format("%,.0f", record.right.speed));
                        } else {
                            activity.value2RightText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.left.wheelWeight)) {
                            activity.value4LeftText.setText(String.format("%,.0f", record.left.wheelWeight));
                        } else {
                            activity.value4LeftText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.right.wheelWeight)) {
                            activity.value4RightText.setText(String.format("%,.0f", record.right.wheelWeight));
                        } else {
                            activity.value4RightText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.axleWeight)) {
                            activity.value5Text.setText(String.format("%,.0f", record.axleWeight));
                        } else {
                            activity.value5Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pedalForce)) {
                            activity.value6Text.setText(String.format("%,.0f", record.pedalForce));
                        } else {
                            activity.value6Text.setText(String.format("--"));
                        }
                        // A packet no of -1 is shown as "--". Any other value, including 0,
                        // is shown as an integer.
                        if (record.packetNo != -1) {
                            activity.packetIdText.setText(String.format("%d", record.packetNo));
                        } else {
                            activity.packetIdText.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePm)) {
                            activity.value8Text.setText(String.format("%,.0f", record.pressurePm));
                        } else {
                            activity.value8Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz)) {
                            activity.value9Text.setText(String.format("%,.0f", record.pressurePz));
                        } else {
                            activity.value9Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz2)) {
                            activity.value10Text.setText(String.format("%,.0f", record.pressurePz2));
                        } else {
                            activity.value10Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz3)) {
                            activity.value11Text.setText(String.format("%,.0f", record.pressurePz3));
                        } else {
                            activity.value11Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz4)) {
                            activity.value12Text.setText(String.format("%,.0f", record.pressurePz4));
                        } else {
                            activity.value12Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz5)) {
                            activity.value13Text.setText(String.format("%,.0f", record.pressurePz5));
                        } else {
                            activity.value13Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz6)) {
                            activity.value14Text.setText(String.format("%,.0f", record.pressurePz6));
                        } else {
                            activity.value14Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz7)) {
                            activity.value15Text.setText(String.format("%,.0f", record.pressurePz7));
                        } else {
                            activity.value15Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz8)) {
                            activity.value16Text.setText(String.format("%,.0f", record.pressurePz8));
                        } else {
                            activity.value16Text.setText(String.format("--"));
                        }
                        if (!Double.isNaN(record.pressurePz9)) {
                            activity.value17Text.setText(String.format("%,.0f", record.pressurePz9));
                        } else {
                            activity.value17Text.setText(String.format("--"));
                        }
                        // Every non-null sample is stored after it is shown, including the final
                        // one with packet no 0. The result checks look for that 0 in the last
                        // stored sample.
                        activity.records.add(record);
                    }
                    break;
                }
                // The stream has finished: the restart button returns and the result views are
                // built. In brake mode with a plate brake type, the plate result is filled and the
                // standard layout shown. Otherwise non-plate types show the standard layout, plate
                // types show the plate test layout, and fillPreviewTexts fills the standard
                // columns. In every case the radios are then enabled, the icon shown and the edit
                // fields rewritten.
                case 19: {
                    activity.setStartButtonVisible();
                    if (brakeTestActive && (pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE2 || pretestData.brakeType == TestReport.BrakeType.PLATEBRAKE4)) {
                        // updatePlateBrakeView makes brakeTestLayout visible, and the next line
                        // hides it again so only the standard layout shows.
                        updatePlateBrakeView();
                        brakeTestLayout.setVisibility(View.GONE);
                        standardLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (pretestData.brakeType != TestReport.BrakeType.PLATEBRAKE2 && pretestData.brakeType != TestReport.BrakeType.PLATEBRAKE4) {
                            plateLayout.setVisibility(View.GONE);
                            restartButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.GONE);
                            brakeTestLayout.setVisibility(View.GONE);
                            standardLayout.setVisibility(View.VISIBLE);
                        } else {
                            plateLayout.setVisibility(View.GONE);
                            restartButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.GONE);
                            standardLayout.setVisibility(View.GONE);
                            brakeTestLayout.setVisibility(View.VISIBLE);
                        }
                        fillPreviewTexts();
                    }
                    plausibleRadio.setEnabled(true);
                    implausibleRadio.setEnabled(true);
                    statusIcon.setVisibility(View.VISIBLE);
                    // Runs after the fill method, so the failures it finds are added to the flags
                    // already set.
                    refreshResultSummary();
                    break;
                }
                // Error from the service. When an error string is present, a dialog with close and
                // select buttons is built; the select button also opens DlocSelection.
                case 99: {
                    String error = msg.getData().getString("error");
                    Log.d("ErrorMsg", String.valueOf(error));
                    if (error != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlausibilityActivity.this);
                        View errorDialogView = getLayoutInflater().inflate(R.layout.error_dialog, null);
                        builder.setView(errorDialogView);
                        MaterialButton closeButton = errorDialogView.findViewById(R.id.close_button);
                        MaterialButton selectButton = errorDialogView.findViewById(R.id.select_dloc_button);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialogDismissed = true;
                                errorDialog.dismiss();
                            }
                        });
                        selectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialogDismissed = true;
                                errorDialog.dismiss();
                                startActivity(new Intent(PlausibilityActivity.this, DlocSelection.class));
                                overridePendingTransition(R.anim.above_to_right, R.anim.front_to_right);
                            }
                        });
                        // Kept apart from the alertDialog field of showBrakeTestDialog, so each
                        // dialog's buttons dismiss their own dialog.
                        errorDialog = builder.create();
                        // Once any error dialog has been closed with a button, later errors are no
                        // longer shown.
                        if (!errorDialogDismissed) {
                            errorDialog.show();
                        }
                        // create already gives the dialog a window, so the background is set
                        // whether or not the dialog was shown.
                        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    }
                    break;
                }
                default:
                    break;
            }
            // Passes the message to the Handler base method, whose default does nothing.
            super.handleMessage(msg);
        }
    }
}
