/*
 * Displays live status records that a bound background service pushes in, and exports the screen
 * content as a PDF. onResume builds a fresh IncomingHandler and reply Messenger and binds the
 * service. When the connection arrives, it sends message 1 carrying that Messenger, and from then
 * on records (10) or errors (12) reach the handler, which writes them into the views. onPause
 * saves the three free-text fields to shared preferences and sends 22 before unbinding; onResume
 * restores the texts. The static flags pressureActive and layoutDirty are reset on each resume
 * and, per record, decide whether the pressure section is shown and which fields are refreshed.
 */
package de.dordefen.livestream;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Main activity. Shows the live data records received from the LivestreamService, which is
 * bound in onResume and unbound in onPause, and communicates with it via messages.
 * Clicking the pressure detail input opens PressureDetailActivity; the submit button
 * exports the scroll view as a PDF.
 */
public class MainActivity extends Activity {

    /**
     * Set when the visibility of the pressure layouts has to be updated
     * on the next received record.
     */
    private static boolean layoutDirty;
    public static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static String[] mediaPermissions = {Manifest.permission.READ_MEDIA_IMAGES};

    /**
     * Request code passed with the storage request that onCreate may make.
     */
    private final int storagePermissionRequest = 9876;
    /**
     * Matched in onRequestPermissionsResult. As a final int with a constant initializer it is a
     * compile-time constant, which is what allows it as a case label there.
     */
    private final int writePermissionRequest = 1001;
    /**
     * Set when a record with status 2 arrives, cleared again by a record with status 0.
     * Controls whether the pressure layouts are shown.
     */
    private static boolean pressureActive;
    private LinearLayout pressureLayout;
    private LinearLayout detailsLayout;
    private View statusView;
    private TextView readingOneText;
    private TextView readingTwoText;
    private TextView readingThreeText;
    private TextView readingFourText;
    private TextView readingFiveText;
    private TextView readingSixText;
    private TextView readingSevenText;
    private TextView readingEightText;
    private LinearLayout contentLayout;
    private TableLayout tableLayout;
    private TableRow firstRow;
    private TableRow secondRow;
    private TableRow thirdRow;
    private TableRow fourthRow;
    private TableRow fifthRow;
    private View firstDivider;
    private View secondDivider;
    private View thirdDivider;
    private View fourthDivider;
    private View fifthDivider;

    private boolean wasPaused;
    private boolean hasSensorData;
    private boolean alarmShown;
    private boolean hasUpdate;
    private boolean permissionAsked;
    private Button submitButton;
    EditText commentInput;
    /**
     * Before exporting, it hides the submit button and clears the comment hint so neither is drawn
     * into the PDF. exportPdf puts both back when it finishes.
     */
    private View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From Android 10 the export writes only to the app-specific folder and through
            // MediaStore, so this path checks no storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                submitButton.setVisibility(View.GONE);
                scrollView.invalidate();
                scrollView.requestLayout();
                commentInput.setHint("");
                exportPdf();

            } else {

                // Below Android 10 the write permission is checked before anything is hidden or
                // drawn.
                int permission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permission != PackageManager.PERMISSION_GRANTED) {

                    // The permission callback only logs or toasts and never starts the export, so
                    // after granting, the user has to tap the button again.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            writePermissionRequest);

                } else {

                    submitButton.setVisibility(View.GONE);
                    scrollView.invalidate();
                    scrollView.requestLayout();
                    commentInput.setHint("");
                    exportPdf();
                }
            }

        }
    };
    // current date and time
    private TextView dateText;
    // NetMan address
    private TextView netmanAddressText;
    private TextView netmanVersionText;
    // selected DLOC
    private TextView dlocText;
    private TextView sensorNameText;
    private TextView sensorModelText;
    private TextView titleText;
    private TextView pressureText;
    private TextView clockText;
    private TextView primaryValueText;
    private TextView sensorValueText;
    private TextView sensorLabelText;
    private TextView pressureRangeText;
    private TextView pressureMaxText;
    private TextView pressureMinText;
    private TextView secondaryValueText;
    private TextView secondaryUnitText;
    private TextView primaryUnitText;
    private TextView tertiaryValueText;
    private TextView timeText;
    private TextView dateTimeText;
    private ScrollView scrollView;
    private RelativeLayout rootLayout;
    private EditText pressureDetailInput;
    private ArrayList inputFields;
    /**
     * Messenger to the LivestreamService, and the last bundle received from it.
     */
    Messenger serviceMessenger = null;
    /**
     * Replaced by each data message's bundle. Because it starts as an empty Bundle, it is never
     * null.
     */
    Bundle lastBundle = new Bundle();

    /**
     * Whether we are bound to the Service.
     * <li>See MainActivity.onResume() and MainActivity.onPause() <br> <br>
     * </li>
     */
    boolean serviceBound;
    /**
     * Both this handler and replyMessenger are recreated in every onResume, so they always belong
     * to the current resume cycle.
     */
    Handler incomingHandler;
    Messenger replyMessenger;
    private TextView netmanStatusText;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("ASASERV", "MainActivity onServiceConnected");
            // Wraps the service's binder so messages can be sent to it. It stays null until this
            // callback runs, which is why every send checks it first.
            serviceMessenger = new Messenger(service);
            try {

                Log.d("ASAMainActivity", "Test: ServiceConnection called.. sending Message");
                // 1: register this activity as a client of the service
                Message msg = Message.obtain(null, 1);
                // replyTo carries the Messenger around the current IncomingHandler, which tells
                // the service where to deliver records and errors for this resume.
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                Log.e("ASAMainActivity", "service has crashed before we could even do anything with it");
            }
        }

        // Called only when the service connection is lost unexpectedly, not after this activity's
        // own unbindService. Clearing the Messenger makes later sends skip instead of failing.
        public void onServiceDisconnected(ComponentName className) {
            Log.d("ASASERV", "MainActivity onServiceDisconnected");
            serviceMessenger = null;
        }
    };

    // current date and time
    private String currentDateTime() {
        // Uses the device locale's short date style and short time style, so the layout of the
        // string changes with the locale.
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
    }
    /**
     * Sends message 6 with the reply Messenger, but only when bound and the connection has already
     * delivered a Messenger; otherwise it does nothing. onBackPressed is its only caller.
     */
    private void sendMessageToService() {
        if (serviceBound) {
            if (serviceMessenger != null) {
                try {
                    Log.d("ASAMainActivity", "Test: sendMessageToService called");
                    Message msg = Message.obtain(null, 6);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // Here, the service has crashed even before we were able to send a message to it.
                    Log.e("ASAMainActivity", "sendMessageToService");
                }
            }
        }
    }
    /**
     * Renders the scroll view's content into a single PDF page, saves it, and opens it in a
     * viewer. An IOException anywhere is logged and toasted. After either outcome the submit
     * button and comment hint are restored.
     */
    public void exportPdf() {

        try {
            Uri fileUri;
            // App-specific documents directory. mkdirs creates missing parents and its result is
            // not checked, so a failure here only shows up later when the output stream cannot be
            // opened, as an IOException handled below.
            File docFolder = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "CartesyLivestream");
            if(!docFolder.exists()) {
                docFolder.mkdirs();
            }
            // The pattern is two-digit day, two-digit month, four-digit year, an underscore, then
            // hour, minute and second. Two exports within the same second therefore produce the
            // same name, and the later one replaces the earlier.
            SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyyy_HHmmss");
            Calendar calendar = Calendar.getInstance();

            String pdfFilename = fmt.format(calendar.getTime()) + "_livestream.pdf";

            File file = new File(docFolder, pdfFilename);

            // The PDF bytes are always written to the app-specific file. On Android 10 and later,
            // a MediaStore entry is also inserted in the shared Documents folder, and the file is
            // copied into it once written.
            Uri publicUri = null;
            // Before Android 10 only the app-specific file is prepared. The FileOutputStream below
            // would also create it if it were missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                file.createNewFile();

            } else {

                // Create an entry in the shared Documents folder via MediaStore
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, pdfFilename);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/CartesyLivestream");

                    ContentResolver resolver = this.getContentResolver();
                    // Inserts a row for the PDF in shared storage under the Documents subfolder.
                    // The returned content Uri is filled once the PDF has been written.
                    publicUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                    // Turning a null Uri into an IOException sends it to the catch just below,
                    // which only toasts. The export then continues with the app-specific file
                    // alone, because publicUri stays null.
                    if (publicUri == null) throw new IOException("MediaStore insert failed");

                } catch (IOException e) {

                    Toast.makeText(this, "Failed to create file", Toast.LENGTH_SHORT).show();
                }

            }

            // try-with-resources closes the stream even if drawing or writing throws.
            try (FileOutputStream fos = new FileOutputStream(file)) {

                PdfDocument pdfDocument = new PdfDocument();

                // getChildAt(0) is the ScrollView's content, and using its full height rather than
                // the visible height includes content scrolled out of view. Pixel sizes are used
                // directly as PDF points. Example: a view 1080 wide whose child is 3200 tall gives
                // one 1080 x 3200 page, numbered 1.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(scrollView.getWidth(), scrollView.getChildAt(0).getHeight(), 1).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                // Draws synchronously into the page canvas, so the PDF captures the views exactly
                // as they are at this call.
                scrollView.draw(page.getCanvas());
                pdfDocument.finishPage(page);

                pdfDocument.writeTo(fos);
                pdfDocument.close();
            }
            // Runs only when the MediaStore row exists. It copies the finished app-specific file
            // into that row, so the shared copy holds the same bytes.
            if (publicUri != null) try (OutputStream os = getContentResolver().openOutputStream(publicUri)) {
                Files.copy(file.toPath(), os);
            }

            // The viewer receives a FileProvider content Uri for the app-specific file, not the
            // MediaStore Uri. The authority string must match the provider configured for the app,
            // or this call throws.
            fileUri = FileProvider.getUriForFile(MainActivity.this, "de.dordefen.livestream.files", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Set the FLAG_GRANT_READ_URI_PERMISSION flag on the intent
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Set the data URI with the PDF MIME type
            intent.setDataAndType(fileUri, "application/pdf");

            // Open the PDF in a viewer app
            try {

                // If no installed app handles application/pdf, this throws. The catch below only
                // shows a toast, and the saved file remains.
                startActivity(intent);

            } catch (ActivityNotFoundException activityNotFoundException) {
                Toast.makeText(this, "No Application available to view pdf", Toast.LENGTH_LONG).show();
            }

        } catch (IOException e2) {
            // Reached for failures creating, writing or copying the file. The exception's message
            // is shown to the user unchanged.
            Log.e("error", e2.getLocalizedMessage());
            Toast.makeText(this, e2.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        // Restores what the click listener hid or cleared. Reached after success and after a
        // caught IOException.
        submitButton.setVisibility(View.VISIBLE);
       commentInput.setHint("Kommentar");
    }
    /**
     * Shows a dialog titled with the error that cannot be dismissed by back or an outside tap; its
     * only button finishes the activity. Errors that arrive while the activity is not resumed are
     * dropped without a dialog.
     */
    public void showErrorDialog(String err) {
        if (!resumed)
            return;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(err);
        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.finish();
            }
        });
        builder.create().show();
    }
    /**
     * Sends 22 before unbinding so the service receives the same reply Messenger it was registered
     * with. A RemoteException is only logged, and unbinding still goes ahead. Clearing
     * serviceBound turns a second call into a no-op.
     */
    void unbindLivestreamService() {
        if (serviceBound) {
            if (serviceMessenger != null) {
                try {
                    // 22: unregister this activity as a client of the service
                    Message msg = Message.obtain(null, 22);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    Log.e("ASAMainActivity", "doUnbindService");
                }
            }
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
    @Override
    public void onBackPressed() { // override the onBackPressed() method from the Activity class
        // The calls after super still run, because finishing is processed only after this method
        // returns. So message 6 is sent and DlocSelection is started while this activity closes.
        super.onBackPressed();
        sendMessageToService();
        Intent intent = new Intent(MainActivity.this, DlocSelection.class);
        startActivity(intent);

    }
    /**
     * Holds this activity itself. It is used to start a service and, cast back to Activity, for
     * the permission rationale check.
     */
    private Context appContext = null;
    // true between onResume and onPause
    private boolean resumed = false;

    /**
     * Looks up every view and fills the header from the launching intent's extras and the current
     * time. It hides the pressure section until a record with status 2 arrives and may request
     * storage permission. Binding the service is left to onResume.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ASASERV", "MainActivity onCreate");
        appContext = this;
        // Display activity_main.xml as the layout
        setContentView(R.layout.activity_main);
        Log.d("ASAMainActivity", "Test: onCreate called");
        dateText = (TextView) this.findViewById(R.id.dateText);
        netmanAddressText = (TextView) this.findViewById(R.id.netmanAddressText);
        netmanVersionText = (TextView) this.findViewById(R.id.netmanVersionText);
        dlocText = (TextView) this.findViewById(R.id.delocText);
        // get the object for sensorNameText to display the current sensor name and value.
        sensorNameText = (TextView) this.findViewById(R.id.sensorNameText);
        // get the object for sensorModelText to display the current sensor model and value.
        sensorModelText = (TextView) this.findViewById(R.id.sensorModelText);
        titleText = (TextView) this.findViewById(R.id.titleText);
        clockText = (TextView) this.findViewById(R.id.clockText);
        secondaryValueText = (TextView) this.findViewById(R.id.secondaryValueText);
        secondaryUnitText = (TextView) this.findViewById(R.id.secondaryUnitText);
        primaryUnitText = (TextView) this.findViewById(R.id.primaryUnitText);
        tertiaryValueText = (TextView) this.findViewById(R.id.tertiaryValueText);
        sensorValueText = (TextView) this.findViewById(R.id.sensorValueText);
        sensorLabelText = (TextView) this.findViewById(R.id.sensorLabelText);
        pressureMinText = (TextView) this.findViewById(R.id.pressureMinText);
        pressureMaxText = (TextView) this.findViewById(R.id.pressureMaxText);
        pressureText = (TextView) this.findViewById(R.id.pressureText);
        pressureRangeText = (TextView) this.findViewById(R.id.pressureRangeText);
        readingOneText = (TextView) this.findViewById(R.id.readingOneText);
        readingTwoText = (TextView) this.findViewById(R.id.readingTwoText);
        readingThreeText = (TextView) this.findViewById(R.id.readingThreeText);
        readingFourText = (TextView) this.findViewById(R.id.readingFourText);
        readingFiveText = (TextView) this.findViewById(R.id.readingFiveText);
        readingSixText = (TextView) this.findViewById(R.id.readingSixText);
        readingSevenText = (TextView) this.findViewById(R.id.readingSevenText);
        readingEightText = (TextView) this.findViewById(R.id.readingEightText);
        pressureDetailInput = (EditText) this.findViewById(R.id.pressureDetailInput);
        pressureDetailInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Start the new Activity with the respective intent
                Intent intent = new Intent(MainActivity.this, PressureDetailActivity.class);

                // Passes the texts currently shown as extras under these keys. Before any record
                // has arrived these can be empty strings.
                intent.putExtra("key1", sensorLabelText.getText().toString());
                intent.putExtra("dloc", dlocText.getText().toString());

                intent.putExtra("NetmanAdress", netmanAddressText.getText().toString());
                intent.putExtra("NetmanVersion", netmanVersionText.getText().toString());

                appContext.startService(intent);
                startActivity(intent);
            }
        });
        primaryValueText = (TextView) this.findViewById(R.id.primaryValueText);
        timeText = (TextView) this.findViewById(R.id.timeText);
        dateTimeText = (TextView) this.findViewById(R.id.dateTimeText);


        netmanStatusText = (TextView) this.findViewById(R.id.netmanStatusText);
        // show the DLOC passed in by the starting activity
        Log.d("Test", String.valueOf(getIntent().getStringExtra("dloc")));

        // getStringExtra gives null when the extra is missing, and setText with null leaves the
        // view empty.
        dlocText.setText(getIntent().getStringExtra("dloc"));
        //set the current data and time
        dateText.setText(currentDateTime());
        //set the NetMan address and version
        netmanAddressText.setText(getIntent().getStringExtra("NetmanAdress"));
        netmanVersionText.setText(getIntent().getStringExtra("NetmanVersion"));



        // The three free-text fields whose contents onPause saves and onResume restores, keyed by
        // their view ids.
        inputFields = new ArrayList<EditText>();
        inputFields.add((EditText) this.findViewById(R.id.commentInput));
        inputFields.add((EditText) this.findViewById(R.id.remarkInput));
        inputFields.add((EditText) this.findViewById(R.id.customDataInput));

        // Same view as the first list entry. It is kept in its own field because the export
        // toggles its hint.
        commentInput = (EditText) findViewById(R.id.commentInput);
        // change the color of the hint in the edit text at runtime
        commentInput.setHintTextColor(Color.rgb(190, 190, 190));

        submitButton = (Button) findViewById(R.id.submitBtn);
        submitButton.setOnClickListener(exportClickListener);

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        scrollView = (ScrollView) findViewById(R.id.scrollViewInMain);
        pressureLayout = (LinearLayout) findViewById(R.id.pressureLayout);
        detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);

        detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);
        statusView = (View) findViewById(R.id.statusView);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        firstRow = (TableRow) findViewById(R.id.firstRow);
        secondRow = (TableRow) findViewById(R.id.secondRow);
        thirdRow = (TableRow) findViewById(R.id.thirdRow);
        fourthRow = (TableRow) findViewById(R.id.fourthRow);
        fifthRow = (TableRow) findViewById(R.id.fifthRow);
        firstDivider = (View) findViewById(R.id.firstDivider);
        secondDivider = (View) findViewById(R.id.secondDivider);
        thirdDivider = (View) findViewById(R.id.thirdDivider);
        fourthDivider = (View) findViewById(R.id.fourthDivider);
        fifthDivider = (View) findViewById(R.id.fifthDivider);
        wasPaused = false;
        hasSensorData = false;
        alarmShown = false;
        hasUpdate = false;
        permissionAsked = false;

        // Hide the pressure layouts - they become visible on an update in the handler
        pressureLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        //Indicate that it was not in the middle of the pressure measurement
        pressureActive = false;
        // Force a layout update on the first record
        layoutDirty = true;
        // Set before any bind happens; onResume sets it again just before bindService.
        serviceBound = true;

        // A request is made only when the permission is denied and the system reports that a
        // rationale should be shown, which is not the case before the user has declined once.
        // Otherwise nothing is asked here, and below Android 10 the export button asks instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
            }
        }
    }

    @Override
    protected void onDestroy() {
    super.onDestroy();
    }

    /**
     * Saves the field texts first, then unbinds. resumed is cleared last, so showErrorDialog stops
     * showing dialogs from here on.
     */
    protected void onPause() {
        super.onPause();
        Log.d("ASAMainActivity", "Test: onPause called");
        // Same preference file and key scheme as onResume: "ID-" followed by the view id, so a
        // view with id 42 is stored under ID-42.
        SharedPreferences prefs = getSharedPreferences("freeDataPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The cast is needed because inputFields is declared as a raw ArrayList.
        for (EditText editText: (ArrayList<EditText>)inputFields) {
            editor.putString("ID-"+String.valueOf(editText.getId()), editText.getText().toString());
        }
        // commit writes synchronously, so the texts are persisted before this method moves on to
        // unbinding.
        editor.commit();

        // Unbind from the service
        try {
        // unbindService throws IllegalArgumentException when the connection is not registered.
        // Catching Throwable lets onPause finish, so resumed is still cleared.
        unbindLivestreamService();
        }
        catch(Throwable t){
            Log.e("MainActivity", "Failed to unbind from the service", t);
        }
        resumed=false;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        // Only the write-permission request code is handled. An empty grantResults, as when the
        // request is interrupted, takes the toast branch.
        switch (requestCode) {

            case writePermissionRequest: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("permission", "granted");

                } else {
                    Toast.makeText(MainActivity.this, R.string.acceptExternStorageRequiered, Toast.LENGTH_LONG).show();
                }
                return;
            }

        }
    }
    /**
     * Binds the LivestreamService and restores the saved texts of the input fields.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("ASAMainActivity", "Test: onResume called");

        // Resetting to false means that after a pause the pressure section stays hidden until a
        // record with status 2 arrives again.
        pressureActive = false;
        // Force a layout update on the next record
        layoutDirty = true;
        // Indicate that there was a bound to the service
        serviceBound = true;
        // A new handler and Messenger are created on every resume and the previous ones are
        // dropped. The registration sent on connection carries this new Messenger.
        incomingHandler = new IncomingHandler(this);
        replyMessenger = new Messenger(incomingHandler);
        Intent serviceIntent = new Intent(this, LivestreamService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later on the main thread, so serviceMessenger is still null right after this
        // call.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        SharedPreferences prefs = getSharedPreferences("freeDataPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Restore the saved texts of the input fields
        for (EditText editText: (ArrayList<EditText>)inputFields) {
            // A missing key yields an empty string, which clears the field.
            editText.setText(prefs.getString("ID-"+String.valueOf(editText.getId()), ""));
        }
        layoutDirty = true;
        resumed = true;
    }

    /**
     * Save a new instance and call the method from the parent class.
     *
     * @param savedState Object - a forced parameter for the super class.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    /**
     * Handler for the messages coming from the LivestreamService.
     */
    static class IncomingHandler extends Handler {
        /**
         * Weak reference to the activity for UI view access,
         * so the activity can still be garbage collected.
         */
        private final WeakReference activityRef;
        /**
         * @param activity Needed to create weak reference handle
         *                 to the the main activity
         */
        IncomingHandler(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        /**
         * Incoming message handler. Messages come from the LivestreamService
         *
         * @param msg Message to handle.
         */
        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been garbage collected; any message arriving then is
            // dropped.
            MainActivity activity = (MainActivity) activityRef.get();
            if (activity == null) {
                return;
            }

            // Runs for every message, before the switch, so any message type refreshes the
            // displayed time.
            activity.dateText.setText(activity.currentDateTime());

            Log.d("ASAMainActivity", "Test: IncomingHandler called");
            Log.d("ASAMainActivity", String.format("Test: Message.what: %d", msg.what));

            switch (msg.what) {
                // 10: new data record from the service
                case 10:
                    Bundle b = msg.getData();
                    // Save the received message to the lastBundle global variable
                    activity.lastBundle = msg.getData();


                    // getParcelable returns null when the key is absent, which the branch below
                    // treats as nothing to show.
                    StatusRecord data = b.getParcelable("record");

                    // only update the views if a record was received
                    if (data == null) {
                        Log.e("ASAMainActivity", "ASA Data Record is null. Not updateing Views");
                    } else {

                        // Trace: records with values 0, 2, 2, 1, 0 give pressureActive false,
                        // true, true, true, false. Only the first 2 and the final 0 mark the
                        // layout dirty, and a value of 1 changes nothing.
                        int status = data.getAxle();

                        // only mark the layout dirty when the state actually changes
                        if (status == 2 && !pressureActive) {
                            pressureActive = true;
                            layoutDirty = true;
                        }

                        if (status == 0 && pressureActive) {
                            pressureActive = false;
                            layoutDirty = true;
                        }

                        // Visibility is only touched on a state change or after onCreate or
                        // onResume forces layoutDirty, not on every record.
                        if (layoutDirty) {//if true change layout visible or gone accordingly
                            layoutDirty = false;
                            if (pressureActive) {
                                activity.pressureLayout.setVisibility(View.VISIBLE);
                                activity.detailsLayout.setVisibility(View.VISIBLE);
                                activity.statusView.setVisibility(View.VISIBLE);
                            } else {
                                activity.pressureLayout.setVisibility(View.GONE);
                                activity.detailsLayout.setVisibility(View.GONE);
                                activity.statusView.setVisibility(View.GONE);
                            }
                        }


                        // With status 2 the brake forces go to one pair of views, otherwise to the
                        // other pair, so each pair keeps its last values while the other is being
                        // updated.
                        if (status == 2) {
                            activity.primaryUnitText.setText(String.valueOf(data.getLeftBrakeForce()));
                            activity.tertiaryValueText.setText(String.valueOf(data.getRightBrakeForce()));
                        } else {
                            activity.secondaryValueText.setText(String.valueOf(data.getLeftBrakeForce()));
                            activity.secondaryUnitText.setText(String.valueOf(data.getRightBrakeForce()));
                        }
                        // the remaining views are not updated during an active pressure measurement
                        if (status < 2 || !pressureActive) {
                            // Trace: status 2 has just set pressureActive, so this block is
                            // skipped. Status 0 or 1 always enters. A status above 2 enters only
                            // when no 2 has arrived since the last 0 or resume.
                            activity.sensorNameText.setText(data.getManufacturer());
                            activity.sensorModelText.setText(data.getModel());
                            // set saved primary value
                            activity.primaryValueText.setText(String.valueOf(data.getVersion()));
                            activity.titleText.setText(data.getPedalForce());
                            //set saved clock value
                            activity.clockText.setText(String.valueOf(data.getPacketNo()));

                            activity.sensorValueText.setText(String.valueOf(data.getPressurePz()));
                            activity.sensorLabelText.setText(String.valueOf(data.getPressurePm()));
                            activity.pressureMinText.setText(String.valueOf(data.getLeftSpeed()));
                            activity.pressureMaxText.setText(String.valueOf(data.getRightSpeed()));
                            activity.pressureText.setText(String.valueOf(data.getLeftSlip()));
                            activity.pressureRangeText.setText(String.valueOf(data.getRightSlip()));
                            activity.timeText.setText(String.valueOf(data.getLeftWheelWeight()));
                            activity.dateTimeText.setText(String.valueOf(data.getRightWheelWeight()));
                            activity.netmanStatusText.setText(String.valueOf(data.getAxleWeight()));

                            activity.readingOneText.setText(String.valueOf(data.getPressurePz2()));
                            activity.readingTwoText.setText(String.valueOf(data.getPressurePz3()));
                            activity.readingThreeText.setText(String.valueOf(data.getPressurePz4()));
                            activity.readingFourText.setText(String.valueOf(data.getPressurePz5()));
                            activity.readingFiveText.setText(String.valueOf(data.getPressurePz6()));
                            activity.readingSixText.setText(String.valueOf(data.getPressurePz7()));
                            activity.readingSevenText.setText(String.valueOf(data.getPressurePz8()));
                            activity.readingEightText.setText(String.valueOf(data.getPressurePz9()));


                            Log.i("PressureText1", String.valueOf(data.getPressurePz()));
                            Log.i("PressureText2", String.valueOf(data.getPressurePz2()));
                            Log.i("PressureText3", String.valueOf(data.getPressurePz3()));
                            Log.i("PressureText4", String.valueOf(data.getPressurePz4()));
                            Log.i("PressureText5", String.valueOf(data.getPressurePz5()));
                            Log.i("PressureText6", String.valueOf(data.getPressurePz6()));
                            Log.i("PressureText7", String.valueOf(data.getPressurePz7()));
                            Log.i("PressureText8", String.valueOf(data.getPressurePz8()));
                            Log.i("PressureText9", String.valueOf(data.getPressurePz9()));

                            // Rows two to five each show two readings. A row and its divider are
                            // hidden when both texts are empty and shown when at least one has
                            // text. Row one and its divider are never changed here.
                            if (activity.readingOneText.getText().toString().isEmpty() && activity.readingTwoText.getText().toString().isEmpty()) {
                                activity.secondRow.setVisibility(View.GONE);
                                activity.secondDivider.setVisibility(View.GONE);
                            } else if (!activity.readingOneText.getText().toString().isEmpty() || !activity.readingTwoText.getText().toString().isEmpty()) {
                                if (activity.secondDivider != null) {
                                    activity.secondDivider.setVisibility(View.GONE);
                                }
                                activity.secondRow.setVisibility(View.VISIBLE);
                                activity.secondDivider.setVisibility(View.VISIBLE);
                            }
                            if (activity.readingThreeText.getText().toString().isEmpty() && activity.readingFourText.getText().toString().isEmpty()) {
                                activity.thirdRow.setVisibility(View.GONE);
                                activity.thirdDivider.setVisibility(View.GONE);
                            } else if (!activity.readingThreeText.getText().toString().isEmpty() || !activity.readingFourText.getText().toString().isEmpty()) {
                                if (activity.thirdDivider != null) {
                                    activity.thirdDivider.setVisibility(View.GONE);
                                }
                                activity.thirdRow.setVisibility(View.VISIBLE);
                                activity.thirdDivider.setVisibility(View.VISIBLE);
                            }
                            if (activity.readingFiveText.getText().toString().isEmpty() && activity.readingSixText.getText().toString().isEmpty()) {
                                activity.fourthRow.setVisibility(View.GONE);
                                activity.fourthDivider.setVisibility(View.GONE);
                            } else if (!activity.readingFiveText.getText().toString().isEmpty() || !activity.readingSixText.getText().toString().isEmpty()) {
                                if (activity.fourthDivider != null) {
                                    activity.fourthDivider.setVisibility(View.GONE);
                                }
                                activity.fourthRow.setVisibility(View.VISIBLE);
                                activity.fourthDivider.setVisibility(View.VISIBLE);
                            }
                            if (activity.readingSevenText.getText().toString().isEmpty() && activity.readingEightText.getText().toString().isEmpty()) {
                                activity.fifthRow.setVisibility(View.GONE);
                                activity.fifthDivider.setVisibility(View.GONE);
                            } else if (!activity.readingSevenText.getText().toString().isEmpty() || !activity.readingEightText.getText().toString().isEmpty()) {
                                if (activity.fifthDivider != null) {
                                    activity.fifthDivider.setVisibility(View.GONE);
                                }
                                activity.fifthRow.setVisibility(View.VISIBLE);
                                activity.fifthDivider.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    break;
                // 12: error reported by the service
                case 12:

                    // getString gives null when the service sent no error text, and then no dialog
                    // appears.
                    String err = msg.getData().getString("error");
                    if(err != null) {
                        activity.showErrorDialog(err);
                    }
                    break;

                default:
                    // Other message codes go to the base Handler, whose handleMessage does
                    // nothing.
                    super.handleMessage(msg);
            }
        }
    }

}
