/*
 * Shows live readings from LivestreamService on a detail screen and can save that screen as a PDF.
 * Each onResume builds a fresh IncomingHandler and reply Messenger and binds the service. On
 * connection it sends message 1 carrying that messenger, and messages arriving on it are handled
 * there: 10 delivers a StatusRecord that is written into the views, and 12 delivers an error text
 * that opens a dialog which finishes the activity. onPause sends message 22 and unbinds, and the
 * static modeActive and refreshPending flags are shared by every instance and reset on each
 * resume. The PDF button needs WRITE_EXTERNAL_STORAGE and, once it is granted, renders the whole
 * scroll content into a one-page PDF and opens it in a viewer.
 */
package de.dordefen.livestream;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PressureDetailActivity extends Activity {

    // Referenz auf den LivestreamService
    Messenger serviceMessenger = null;

    // Ist aktuell eine Bindung an den Service vorhanden?
    boolean isBound;

    // "Handler" für Nachrichten, die vom Service gesendet werden
    Handler incomingHandler;

    // Empfangsreferenz, an die der Service Nachrichten senden kann
    Messenger replyMessenger;

    // Datenspeicher für die zuletzt empfangenen Live-Daten
    Bundle lastRecordBundle = new Bundle();

    // Referenz auf diese Activity als Context
    private Context context = null;

    // Wird genutzt, um nur bei tatsächlich sichtbarer Activity Dialoge zu zeigen
    private boolean isResumed = false;

    // Request-Code für die Speicher-Berechtigung
    private final int storagePermissionRequest = 9876;

    /**
     * All of these are filled by findViewById in onCreate; afterwards only the value, unit and
     * reading views are written, and only by IncomingHandler.
     */
    private TextView primaryValueView, secondaryValueView, primaryUnitView, secondaryUnitView,
            reading1View, reading2View, reading3View, reading4View, reading5View, reading6View, reading7View, reading8View,
            reading9View, reading10View, headerView, labelView, label2View, label3View, label4View, label5View, label6View,
            label7View, label8View, label9View, label10View, footerView, statusView;

    private Button pdfButton;

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private RelativeLayout rootLayout;
    private TableLayout tableLayout;
    private TableRow firstRow, secondRow, thirdRow, fourthRow, fifthRow;
    private View separatorView1, separatorView2, separatorView3, separatorView4, separatorView5;

    // Info aus Intent: naemlich dataLocation (Name des DLOC), netmanAddress, netmanVersion
    private String dataLocation;
    private String netmanAddress;

    private String netmanVersion;

    private boolean flagT, flagU, flagV, flagW, flagX;

    /**
     * Static, so it is shared by all instances and outlives any one of them. onCreate and onResume
     * reset it to false, and message 10 turns it on for axle value 2 and off for 0.
     */
    private static boolean modeActive;
    /**
     * Set true on create, on resume and on every mode change; the next message 10 that reaches the
     * handler clears it.
     */
    private static boolean refreshPending;

    // Statische Getter, werden im Handler genutzt
    static TextView getPrimaryValueView(PressureDetailActivity activity) {
        return activity.primaryValueView;
    }

    static TextView getSecondaryValueView(PressureDetailActivity activity) {
        return activity.secondaryValueView;
    }

    static TextView getPrimaryUnitView(PressureDetailActivity activity) {
        return activity.primaryUnitView;
    }

    static TextView getSecondaryUnitView(PressureDetailActivity activity) {
        return activity.secondaryUnitView;
    }

    static Button getPdfButton(PressureDetailActivity activity) {
        return activity.pdfButton;
    }

    /**
     * Returns the context field rather than the activity itself, so the result is null if this is
     * called before onCreate.
     */
    static Context getHostContext(PressureDetailActivity activity) {
        return activity.context;
    }

    static TextView getReading2View(PressureDetailActivity activity) {
        return activity.reading2View;
    }

    static TextView getReading1View(PressureDetailActivity activity) {
        return activity.reading1View;
    }

    static TextView getReading3View(PressureDetailActivity activity) {
        return activity.reading3View;
    }

    static TextView getReading4View(PressureDetailActivity activity) {
        return activity.reading4View;
    }

    static TextView getReading5View(PressureDetailActivity activity) {
        return activity.reading5View;
    }

    static TextView getReading6View(PressureDetailActivity activity) {
        return activity.reading6View;
    }

    static TextView getReading7View(PressureDetailActivity activity) {
        return activity.reading7View;
    }

    static TextView getReading8View(PressureDetailActivity activity) {
        return activity.reading8View;
    }

    static TextView getReading9View(PressureDetailActivity activity) {
        return activity.reading9View;
    }

    static TextView getReading10View(PressureDetailActivity activity) {
        return activity.reading10View;
    }


    // Scroll View
    static ScrollView getScrollView(PressureDetailActivity activity){
        return activity.scrollView;
    }

    // Gibt den aktuellen Active-Status zurück, welchen der Service zuletzt uebermittelte.
    static boolean isModeActive() {
        return modeActive;
    }

    // Refresh-Status für die UI
    static boolean isRefreshPending() {
        return refreshPending;
    }

    static void setModeActive(boolean modeActive) {
        PressureDetailActivity.modeActive = modeActive;
    }

    static void setRefreshPending(boolean refreshPending) {
        PressureDetailActivity.refreshPending = refreshPending;
    }

    // Sendet die Nachricht 6 an den Service, sofern eine Bindung besteht.
    private void sendMessageToService() {
        // Both checks are needed. isBound becomes true before the connection exists, and
        // onServiceDisconnected is not called after an orderly unbindService, so serviceMessenger
        // can still be set once the binding is gone.
        if (isBound && serviceMessenger != null) {
            try {
                Log.d("PressureDetailActivity", "Test: sendMessageToService called");
                // Message.obtain takes a message from the global pool; replyTo tells the service
                // which messenger to answer.
                Message msg = Message.obtain(null, 6);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // A RemoteException means the service process is gone; it is only logged and the
                // caller carries on.
                Log.e("PressureDetailActivity", "sendMessageToService");
            }
        }
    }

    // Wird aufgerufen, wenn man auf "Zurück" klickt.
    // Startet die MainActivity mit den Daten aus dem Intent.
    @Override
    public void onBackPressed() {
        // Passes dloc, NetmanAdress and NetmanVersion back under the same keys onCreate read them
        // from, so MainActivity gets the values this screen was opened with.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("dloc", dataLocation);
        intent.putExtra("NetmanAdress", netmanAddress);
        intent.putExtra("NetmanVersion", netmanVersion);
        context.startService(intent);
        startActivity(intent);
        // super.onBackPressed is not called, so this method does not finish the activity; it only
        // starts MainActivity with a slide animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return;
    }

    /**
     * Both callbacks run on the main thread, after bindService in onResume.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("ASASERV", "PressureDetail onServiceConnected");
            // Wraps the binder returned by the service so that messages can be sent to it.
            serviceMessenger = new Messenger(iBinder);
            try {
                Log.d("PressureDetailActivity", "Test: ServiceConnection called.. sending Message");
                // Message 1 is sent on every connection and carries replyMessenger, which is the
                // address where messages 10 and 12 arrive.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("PressureDetailActivity", "service has crashed before we could even do anything with it");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("ASASERV", "PressureDetail onServiceDisconnected");
            // Runs only when the service connection is lost unexpectedly, not after unbindService.
            // Clearing the field stops any later sends.
            serviceMessenger = null;
        }
    };

    // Statischer Handler mit WeakReference, um keine Memory-Leaks zu verursachen
    static class IncomingHandler extends Handler {
        /**
         * Holds the activity weakly, so a queued message does not keep a finished activity alive;
         * handleMessage returns early once the activity has been collected.
         */
        private final WeakReference activityRef;

        IncomingHandler(PressureDetailActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String errorMsg;
            PressureDetailActivity activity = (PressureDetailActivity) this.activityRef.get();
            if (activity == null) {
                return;
            }
            Log.d("PressureDetailActivity", "Test: IncomingHandler called");
            Log.d("PressureDetailActivity", String.format("Test: Message.what: %d", new Object[]{Integer.valueOf(msg.what)}));
            switch (msg.what) {
                case 10:
                    // The bundle is stored even when the record inside it turns out to be null.
                    activity.lastRecordBundle = msg.getData();
                    // The record is read from the key "record" and must be a Parcelable
                    // StatusRecord for this cast to work.
                    StatusRecord statusRecord = (StatusRecord) activity.lastRecordBundle.getParcelable("record");
                    if (statusRecord == null) {
                        Log.e("PressureDetailActivity", "ASA Data Record is null. Not updateing Views");
                        return;
                    }

                    // The axle value picks the display: 2 means active, 0 means inactive, and any
                    // other value leaves modeActive as it was.
                    int mode = statusRecord.getAxle();
                    // Example: with modeActive false, a record with axle 2 sets modeActive and
                    // refreshPending to true. A later record with axle 0 turns modeActive off and
                    // sets refreshPending again.
                    if (mode == 2 && !isModeActive()) {
                        setModeActive(true);
                        setRefreshPending(true);
                    }

                    if (mode == 0 && isModeActive()) {
                        setModeActive(false);
                        setRefreshPending(true);
                    }

                    // The pending flag is only consumed here. It is cleared by the first record
                    // after a resume or a mode change.
                    if (isRefreshPending()) {
                        setRefreshPending(false);
                        isModeActive();
                    }

                    // Auszufuehrende Aktionen für die Einzelnen Stati wie folgt
                    if (mode == 2) {
                        // im Active-Modus
                        getSecondaryValueView(activity).setText(String.valueOf(statusRecord.getLeftBrakeForce()));
                        // In active mode both brake forces go to the secondary pair: the left
                        // force into the value view and the right force into the unit view.
                        getSecondaryUnitView(activity).setText(String.valueOf(statusRecord.getRightBrakeForce()));
                    } else {
                        // nicht im Active-Modus
                        getPrimaryValueView(activity).setText(String.valueOf(statusRecord.getLeftBrakeForce()));
                        // Outside active mode the same two forces go to the primary pair instead,
                        // and the secondary pair keeps whatever it last showed.
                        getPrimaryUnitView(activity).setText(String.valueOf(statusRecord.getRightBrakeForce()));
                    }

                    // An axle 2 record has just forced modeActive to true, so this branch runs for
                    // axle 0 and 1, and for other values only while inactive. For example, axle 2
                    // leaves all ten readings unchanged, while axle 1 updates them even if an
                    // earlier 2 left modeActive on.
                    if (mode < 2 || !isModeActive()) {
                        // Reading views 1 to 10 receive Pz, Pm and then Pz2 to Pz9, in that order.
                        getReading1View(activity).setText(String.valueOf(statusRecord.getPressurePz()));
                        getReading2View(activity).setText(String.valueOf(statusRecord.getPressurePm()));
                        getReading3View(activity).setText(String.valueOf(statusRecord.getPressurePz2()));
                        getReading4View(activity).setText(String.valueOf(statusRecord.getPressurePz3()));
                        getReading5View(activity).setText(String.valueOf(statusRecord.getPressurePz4()));
                        getReading6View(activity).setText(String.valueOf(statusRecord.getPressurePz5()));
                        getReading7View(activity).setText(String.valueOf(statusRecord.getPressurePz6()));
                        getReading8View(activity).setText(String.valueOf(statusRecord.getPressurePz7()));
                        getReading9View(activity).setText(String.valueOf(statusRecord.getPressurePz8()));
                        getReading10View(activity).setText(String.valueOf(statusRecord.getPressurePz9()));

                        // reading2View's value, getPressurePm(), has no log line here.
                        Log.i("PressureText1", String.valueOf(statusRecord.getPressurePz()));
                        Log.i("PressureText2", String.valueOf(statusRecord.getPressurePz2()));
                        Log.i("PressureText3", String.valueOf(statusRecord.getPressurePz3()));
                        Log.i("PressureText4", String.valueOf(statusRecord.getPressurePz4()));
                        Log.i("PressureText5", String.valueOf(statusRecord.getPressurePz5()));
                        Log.i("PressureText6", String.valueOf(statusRecord.getPressurePz6()));
                        Log.i("PressureText7", String.valueOf(statusRecord.getPressurePz7()));
                        Log.i("PressureText8", String.valueOf(statusRecord.getPressurePz8()));
                        Log.i("PressureText9", String.valueOf(statusRecord.getPressurePz9()));
                    }
                    return;
                case 12:
                    // Message 12 carries its text under the key "error"; if the key is missing the
                    // value is null and no dialog appears.
                    errorMsg = ((Bundle) msg.getData()).getString("error");
                    if (errorMsg != null) {
                        activity.showErrorDialog(errorMsg);
                    }
                    return;
                default:
                    // Any other what code goes to Handler's default handleMessage, which does
                    // nothing.
                    super.handleMessage(msg);
                    return;
            }
        }
    }

    // Diese Methode wird aufgerufen, wenn die Activity gestartet wird bzw. der Ablauf{lifecycle} das vorsieht.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ASASERV", "PressureDetail onCreate");
        // Stored first so that the static getHostContext and the click listener can reach this
        // activity.
        this.context = this;

        // Every findViewById call below looks up its id in this layout.
        setContentView(R.layout.pressure_detail_layout);
        Log.d("PressureDetailActivity", "Test: onCreate called");

        // View-Referenzen
        this.headerView = (TextView) findViewById(R.id.ReverseTextHeader2);
        this.label2View = (TextView) findViewById(R.id.PressureTextStartLeft2);
        this.label3View = (TextView) findViewById(R.id.PressureTextGoalLeft2);
        this.footerView = (TextView) findViewById(R.id.PressureTextFooter);
        this.labelView = (TextView) findViewById(R.id.PressureTextLeft);
        this.primaryValueView = (TextView) findViewById(R.id.PressureTextValStart2);
        this.primaryUnitView = (TextView) findViewById(R.id.PressureTextStartUnit2);
        this.secondaryValueView = (TextView) findViewById(R.id.PressureTextValGoal2);
        this.secondaryUnitView = (TextView) findViewById(R.id.PressureTextGoalUnit2);
        this.reading1View = (TextView) findViewById(R.id.PressureTextPositiveHeader1);
        this.reading2View = (TextView) findViewById(R.id.PressureTextPositiveHeader2);
        this.label6View = (TextView) findViewById(R.id.PressureTextStartUnit1);
        this.label7View = (TextView) findViewById(R.id.PressureTextGoalUnit1);
        this.label4View = (TextView) findViewById(R.id.PressureTextEndCondition1);
        this.label5View = (TextView) findViewById(R.id.PressureTextEndCondition2);

        this.reading3View = (TextView) findViewById(R.id.PressureTextPositiveHeader3);
        this.reading4View = (TextView) findViewById(R.id.PressureTextNegativeHeader1);
        this.reading5View = (TextView) findViewById(R.id.PressureTextNegativeHeader2);
        this.reading6View = (TextView) findViewById(R.id.PressureTextNegativeHeader3);
        this.reading7View = (TextView) findViewById(R.id.PressureTextBackPressureHeader1);
        this.reading8View = (TextView) findViewById(R.id.PressureTextBackPressureHeader2);
        this.reading9View = (TextView) findViewById(R.id.PressureTextBackPressureHeader3);
        this.reading10View = (TextView) findViewById(R.id.PressureBackPressureHeader4);

        this.statusView = (TextView) findViewById(R.id.PressureTextError);
        this.label8View = (TextView) findViewById(R.id.PressureTextTime1);
        this.label9View = (TextView) findViewById(R.id.PressureTextTime2);
        this.label10View = (TextView) findViewById(R.id.PressureTextCounter);

        this.rootLayout = (RelativeLayout) findViewById(R.id.PregnedScrollbarLayout);
        this.contentLayout = (LinearLayout) findViewById(R.id.homeLayout);

        this.tableLayout = (TableLayout) findViewById(R.id.PressureTableLayout);
        this.firstRow = (TableRow) findViewById(R.id.PressureTableRow1);
        this.secondRow = (TableRow) findViewById(R.id.PressureTableRow2);
        this.thirdRow = (TableRow) findViewById(R.id.PressureTableRow3);
        this.fourthRow = (TableRow) findViewById(R.id.PressureTableRow4);
        this.fifthRow = (TableRow) findViewById(R.id.PressureTableRow5);

        this.separatorView1 = (View) findViewById(R.id.PressureSeparator1);
        this.separatorView2 = (View) findViewById(R.id.PressureSeparator2);
        this.separatorView3 = (View) findViewById(R.id.PressureSeparator3);
        this.separatorView4 = (View) findViewById(R.id.PressureSeparator4);
        this.separatorView5 = (View) findViewById(R.id.PressureSeparator5);
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.pdfButton = (Button) findViewById(R.id.pdf_button);
        // The listener is a field that is initialised when the object is constructed, so it
        // already exists at this point.
        this.pdfButton.setOnClickListener(saveClickListener);

        this.flagT = false;
        this.flagU = false;
        this.flagV = false;
        this.flagW = false;
        this.flagX = false;

        // Reset here and again in onResume because these static fields may still hold values from
        // an earlier instance.
        modeActive = false;
        refreshPending = true;
        isBound = true;

        // A missing extra gives null here, and onBackPressed passes that null on unchanged.
        dataLocation = getIntent().getStringExtra("dloc");
        netmanAddress = getIntent().getStringExtra("NetmanAdress");
        netmanVersion = getIntent().getStringExtra("NetmanVersion");

        // Berechtigungen beim Start checken
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Wir haben noch keine Berechtigung erteilt
            // Hat der Nutzer "nie wieder fragen" gewählt, lehnt das System ohne Dialog ab
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
        }
    }

    // Auswertung des Resultats der Berechtigungsanfrage
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only storagePermissionRequest is handled. An empty grantResults array, as from a
        // cancelled request, counts as denied.
        switch (requestCode) {
            case storagePermissionRequest:
                // Permission granted -> Log
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // A denial only shows a toast; the PDF button asks again on its next click.
                    Toast.makeText(this, R.string.permission_denied_text, Toast.LENGTH_LONG).show();
                    break;
                } else {
                    Log.d("permission", "granted");
                    break;
                }
            default:
                return;
        }
    }

    // Aufgerufen, wenn die Activity zurück in den Vordergrund kommt
    // Wir rebuilden dabei den Handler und Messenger neu
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PressureDetailActivity", "Test: onResume called");
        modeActive = false;
        refreshPending = true;
        isBound = true;
        // Each resume creates a new handler and messenger, giving the service a new reply target;
        // the previous pair was signed off with message 22 in onPause.
        this.incomingHandler = new IncomingHandler(this);
        this.replyMessenger = new Messenger(this.incomingHandler);
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected then sends
        // message 1.
        bindService(new Intent(this, LivestreamService.class), this.serviceConnection, BIND_AUTO_CREATE);
        refreshPending = true;
        // Set last, so showErrorDialog only acts once the rest of onResume has finished.
        this.isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PressureDetailActivity", "Test: onPause called");
        try {
            // Pairs with the bind in onResume, so each pause and resume cycle binds once. Any
            // failure is logged, and the pause still completes.
            unbindFromService();
        } catch (Throwable t) {
            Log.e("MainActivity", "Failed to unbind from the service", t);
        }
        this.isResumed = false;
    }

    // Gegenstück zu onCreate
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Goes through sendMessageToService, which sends message 6 only while isBound is true and
        // serviceMessenger is set.
        sendMessageToService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    //------------------------------------------- PDF-Viewer -------------------------------------------//

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        // Initialer Klick auf PDF-Button
        @Override
        public void onClick(View view) {
            // When permission is denied and no rationale is due, the user is sent to the app
            // settings after a toast; otherwise the permission is requested. The export runs only
            // with the permission, on a later click after the grant.
            if (ContextCompat.checkSelfPermission(getHostContext(PressureDetailActivity.this), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial, so either case leads to the toast and the settings
                // screen.
                if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) getHostContext(PressureDetailActivity.this), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Toast mit Info
                    Toast.makeText(PressureDetailActivity.this, R.string.permission_denied_text, Toast.LENGTH_LONG).show();
                    // Das Einstellungs-Fenster der App öffnet sich 3,5 Sekunden nach dem Klick auf "Speichern"
                    PressureDetailActivity.this.incomingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            String packageName = PressureDetailActivity.getHostContext(PressureDetailActivity.this).getPackageName();
                            // A package: URI with this app's package name opens this app's own
                            // details page.
                            intent.setData(Uri.fromParts("package", packageName, null));
                            PressureDetailActivity.this.startActivity(intent);
                        }
                    },3500);
                    return;
                }
                // The result arrives in onRequestPermissionsResult under the same request code.
                // Granting the permission does not start the export.
                ActivityCompat.requestPermissions((Activity) getHostContext(PressureDetailActivity.this), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
                return;
            }
            // PDF-Button
            getPdfButton(PressureDetailActivity.this).setVisibility(View.GONE);
            getScrollView(PressureDetailActivity.this).invalidate();
            getScrollView(PressureDetailActivity.this).requestLayout();
            PressureDetailActivity.this.exportPdf();
        }
    };

    public void exportPdf() {
        String outputFile = null;

        // Targets the shared Documents/CartesyLivestream folder; mkdirs also creates any missing
        // parent directories.
        outputFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +
                "/CartesyLivestream";

        File dir = new File(outputFile);
        if (!dir.exists()){
            dir.mkdirs();
        }
        // The file name is fixed, so each export replaces the previous result.pdf: createNewFile
        // does nothing if the file exists, and FileOutputStream truncates it.
        File file = new File(dir, "result.pdf");

        try {
            file.createNewFile();
            // try-with-resources closes the stream even if writing fails.
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                PdfDocument document = new PdfDocument();

                //Screenshot
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(scrollView.getWidth(), scrollView.getChildAt(0).getHeight(), 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                scrollView.draw(page.getCanvas());
                document.finishPage(page);

                document.writeTo(fOut);
                // close releases the document's resources once the page has been written to the
                // stream.
                document.close();
            }

            // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
            // covers the file's folder.
            Uri pdfUri = FileProvider.getUriForFile(this, "de.dordefen.livestream.files", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // The read grant lets the receiving viewer open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(pdfUri, "application/pdf");
            try {
                // If no installed app handles application/pdf, startActivity throws
                // ActivityNotFoundException, and the user sees a toast instead.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(PressureDetailActivity.this, "No Application available to view pdf", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            // An IOException while creating or writing the file ends the export with its message
            // shown, and no viewer is started.
            Log.e("error", e.getLocalizedMessage());
            Toast.makeText(PressureDetailActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        // Runs after both the success path and the IOException path, restoring the button that the
        // click listener hid.
        getPdfButton(this).setVisibility(View.VISIBLE);
    }

    //------------------------------------------- Error-Dialog ---------------------------------------//

    public void showErrorDialog(String errorMsg) {
        // Errors that arrive while the activity is paused are dropped, not queued.
        if (!this.isResumed) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The error text becomes the dialog title; the dialog has no separate message body.
        alertDialog.setTitle((CharSequence) errorMsg);
        // The dialog cannot be cancelled, so the back key or a tap outside cannot dismiss it. OK
        // is the only way out, and it finishes this activity.
        alertDialog.setCancelable(false).setPositiveButton((CharSequence) "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PressureDetailActivity.this.finish();
            }
        });
        alertDialog.create().show();
    }

    //------------------------------------------- ServiceCommunication -------------------------------//

    void unbindFromService() {
        // isBound guards against a repeated call: unbindService throws IllegalArgumentException
        // for a connection that is not bound.
        if (this.isBound) {
            if (!(this.serviceMessenger == null)) {
                try {
                    // Abmelden am Service
                    Message msg = Message.obtain(null, 22);
                    msg.replyTo = this.replyMessenger;
                    // Sent before unbindService, while the connection still exists.
                    this.serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e("PressureDetailActivity", "doUnbindService");
                }
            }
            // Lösen der Bindung
            unbindService(this.serviceConnection);
            // Cleared after unbinding; onResume sets it to true again.
            this.isBound = false;
        }
    }
}
