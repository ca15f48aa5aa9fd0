/*
 * Runs a device pretest through LivestreamService and turns the outcome into report data for the
 * next screen. The device's Telegram arrives as the "dloc" intent extra and fills the read-only
 * info form. Each onResume binds the service and creates a fresh Messenger, and each onPause
 * unbinds it, so messages only flow while the activity is in the foreground. Starting a test sends
 * the Telegram to the service, which streams TestReport messages back to IncomingHandler. When the
 * pretestDone report arrives, the collected fields, checkbox answers and type-plate text can be
 * written to the "PdfData" preferences before PlausibilityActivity opens.
 */
package de.dordefen.livestream;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProtocolCheckActivity extends AppCompatActivity {
    ImageView backButton;
    TextView titleText;
    MaterialButton startButton;
    MaterialButton nextButton;
    MaterialButton stopButton;
    MaterialButton confirmButton;
    private Messenger localMessenger;
    LinearLayout testLayout;
    LinearLayout infoLayout;
    LinearLayout statusLayout;
    TextInputEditText manufacturerInput;
    TextInputEditText modelInput;
    TextInputEditText softwareInput;
    TextInputEditText serviceInput;
    ImageView statusIcon;

    CheckBox connectorCheck;
    CheckBox labelCheck;

    ImageView pretestIcon;
    EditText typeplateInput;
    TextInputEditText protocolDescInput;
    TextInputEditText protocolResultInput;
    TextInputEditText networkInput;
    TextInputEditText networkVersionInput;
    TextInputEditText serviceDescInput;

    TextInputEditText softwareVersionInput;
    private ScrollView scrollView;
    LinearLayout formLayout;
    LinearLayout emptyStateLayout;
    LinearLayout manufacturerLayout;
    LinearLayout modelLayout;
    LinearLayout softwareLayout;
    LinearLayout serviceLayout;

    private ProgressBar progressBar;
    ImageView resultIcon;
    LinearLayout connectorRow;
    LinearLayout interfaceRow;

    TextInputLayout manufacturerInputLayout;
    TextInputLayout modelInputLayout;
    TextInputLayout softwareInputLayout;
    TextInputLayout serviceInputLayout;
    CheckBox deviceReadyCheck;
    /**
     * Name of the SharedPreferences file that updateServiceInfoView and saveAndProceed both write
     * into.
     */
    public final String prefsName = "PdfData";
    /**
     * Set to true whenever a test is started and to false by stopTest; no code here reads it back.
     */
    Boolean testRunning = false;
    private ProgressDialog progressDialog;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; both send helpers skip
     * their work while it is null.
     */
    private Messenger serviceMessenger = null;
    private Handler handler = null;
    /**
     * Set to true in onResume before the binding completes, so send helpers still also need the
     * serviceMessenger check.
     */
    private boolean bound = false;
    /**
     * Counts report lines that contain the cross-mark character; it only goes to the log and is
     * reset to zero by finishTest.
     */
    private int errorCount = 0;
    private String protocolDesc;
    private String protocolResult = null;
    private String manufacturer = null;
    private String model = null;
    private String softwareVersion = null;
    private String serviceName = null;
    private String guidelineVersion = null;
    private String networkVersion = null;
    private String serviceInformation = null;
    private String reachability = null;
    private String labeling = null;
    private String maxHz = null;
    /**
     * Device data taken from the "dloc" intent extra; it stays null when the extra is absent,
     * which startTest treats as nothing to test.
     */
    private Telegram serviceInfo;
    /**
     * Last report whose phase was pretestDone, forwarded to PlausibilityActivity by
     * saveAndProceed.
     */
    private TestReport pretestResult;
    /**
     * Kept as a field so the OK and Cancel listeners in showConfirmDialog can dismiss the dialog
     * they belong to.
     */
    private AlertDialog dialog;
    /**
     * True when the guideline version could not be determined or either checkbox answer is
     * negative; saved as "beschaffenheitFehler".
     */
    private boolean defectFlag;
    /**
     * Number of lines in the first report column only; the second column is not counted.
     */
    private int protocolLines;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animation for the return to the previous screen; it must follow
        // super.onBackPressed to apply to that transition.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }


    public void onBackClicked(View v) {
        onBackPressed();
    }
    /**
     * Receives binder callbacks from bindService in onResume; it is also the handle that
     * doUnbindService passes to unbindService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Called when the connection to the service is established
         *
         * @param className - the name of the connected service
         * @param service - the binder of the service we need to communicate with
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("ProtocolCheckActivity", "ValidatorActivity onServiceConnected");
            // Wraps the binder so messages can be sent to the service's handler.
            serviceMessenger = new Messenger(service);
            try {
                Log.d("ProtocolCheckActivity", "Test: ServiceConnection called.. sending Message");
                // Message code 32 carries no data, only replyTo, so the service learns where to
                // send its reports for this binding.
                Message msg = Message.obtain(null, 32);
                msg.replyTo = localMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                Log.e("ProtocolCheckActivity", "service has crashed before we could even do anything with it");
            }
        }


        /**
         * Called when the connection to the service is lost
         *
         * @param className - the name of the class which is no longer there
         *
         */
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Log.d("ASASERV", "MainActivity onServiceDisconnected");
            // Clearing the messenger makes sendServiceInfo and sendStopMessage no-ops until a new
            // connection arrives.
            serviceMessenger = null;
        }

    };

    void onStartClicked(View v) {
        startTest();
    }


    void onSaveClicked(View v) {
        saveAndProceed();
    }

    void onReadyChecked(View v) {
        updateReadyState();
    }

    void onConnectorChecked(View v) {
        updateInterfaceIcon();
    }

    void onLabelChecked(View v) {
        updateConnectorIcon();
    }

    void onStopClicked(View v) {
        stopTest();
    }

    void onCancelClicked(View v) {
        onBackPressed();
    }

    void onConfirmClicked(View v) {
        completeStep();
    }


    void onConnectorRowClicked(View v) {
        // Tapping the whole row toggles the checkbox and runs its click listener, just as a direct
        // tap on the box would.
        connectorCheck.performClick();
    }

    void onInterfaceRowClicked(View v) {
        labelCheck.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_check);
        backButton = (ImageView) findViewById(R.id.backButton);
        titleText = (TextView) findViewById(R.id.titleText);
        startButton = (MaterialButton) findViewById(R.id.startButton);
        nextButton = (MaterialButton) findViewById(R.id.nextButton);
        stopButton = (MaterialButton) findViewById(R.id.stopButton);
        testLayout = (LinearLayout) findViewById(R.id.testLayout);
        infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
        statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
        manufacturerInput = (TextInputEditText) findViewById(R.id.manufacturerInput);
        modelInput = (TextInputEditText) findViewById(R.id.modelInput);
        softwareInput = (TextInputEditText) findViewById(R.id.softwareInput);
        serviceInput = (TextInputEditText) findViewById(R.id.serviceInput);
        statusIcon = (ImageView) findViewById(R.id.statusIcon);
        pretestIcon = (ImageView) findViewById(R.id.pretestIcon);
        typeplateInput = (EditText) findViewById(R.id.typeplateInput);
        protocolDescInput = (TextInputEditText) findViewById(R.id.protocolDescInput);
        protocolResultInput = (TextInputEditText) findViewById(R.id.protocolResultInput);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        formLayout = (LinearLayout) findViewById(R.id.formLayout);
        confirmButton = (MaterialButton) findViewById(R.id.confirmButton);
        emptyStateLayout = (LinearLayout) findViewById(R.id.emptyStateLayout);
        manufacturerLayout = (LinearLayout) findViewById(R.id.manufacturerLayout);
        modelLayout = (LinearLayout) findViewById(R.id.modelLayout);
        softwareLayout = (LinearLayout) findViewById(R.id.softwareLayout);
        serviceLayout = (LinearLayout) findViewById(R.id.serviceLayout);
        networkInput = (TextInputEditText) findViewById(R.id.networkInput);
        networkVersionInput = (TextInputEditText) findViewById(R.id.networkVersionInput);
        serviceDescInput = (TextInputEditText) findViewById(R.id.serviceDescInput);
        softwareVersionInput = (TextInputEditText) findViewById(R.id.softwareVersionInput);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        resultIcon = (ImageView) findViewById(R.id.resultIcon);
        connectorRow = (LinearLayout) findViewById(R.id.connectorRow);
        interfaceRow = (LinearLayout) findViewById(R.id.interfaceRow);
        manufacturerInputLayout = (TextInputLayout) findViewById(R.id.manufacturerInputLayout);
        modelInputLayout = (TextInputLayout) findViewById(R.id.modelInputLayout);
        softwareInputLayout = (TextInputLayout) findViewById(R.id.softwareInputLayout);
        serviceInputLayout = (TextInputLayout) findViewById(R.id.serviceInputLayout);
        deviceReadyCheck = (CheckBox) findViewById(R.id.deviceReadyCheck);
        connectorCheck = (CheckBox) findViewById(R.id.handCheck);
        labelCheck = (CheckBox) findViewById(R.id.labelCheck);
        backButton.setOnClickListener(this::onBackClicked);
        startButton.setOnClickListener(this::onStartClicked);
        nextButton.setOnClickListener(this::onSaveClicked);
        deviceReadyCheck.setOnClickListener(this::onReadyChecked);
        connectorCheck.setOnClickListener(this::onConnectorChecked);
        labelCheck.setOnClickListener(this::onLabelChecked);
        stopButton.setOnClickListener(this::onStopClicked);
        // This second listener replaces the one set for backButton above; both paths end in
        // onBackPressed.
        backButton.setOnClickListener(this::onCancelClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        connectorRow.setOnClickListener(this::onConnectorRowClicked);
        interfaceRow.setOnClickListener(this::onInterfaceRowClicked);
        this.errorCount = 0;
        // A single dialog instance is reused: stopTest shows it and finishTest cancels it.
        this.progressDialog = new ProgressDialog(this);
        this.typeplateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty type plate sets the pretest icon only when the device info is valid
                // or the ready box is checked; otherwise the icon is left unchanged. Clearing the
                // field always shows the delete icon.
                if (typeplateInput.getText().toString().trim().length() > 0) {
                    if (serviceInfo != null && serviceInfo.hasValidFields) {
                        pretestIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
                    } else if (deviceReadyCheck.isChecked()) {
                        pretestIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
                    }
                } else {
                    pretestIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs last because updateServiceInfoView, which it triggers, uses the views and
        // checkboxes looked up above.
        this.loadServiceInfo();
    }
    /**
     * Inner Handler that receives the service's replies on the main thread; as an inner class it
     * reads the activity's views directly as well as through the weak reference.
     */
    class IncomingHandler extends Handler {
        private final WeakReference activityRef;
        IncomingHandler(ProtocolCheckActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ProtocolCheckActivity activity = (ProtocolCheckActivity)activityRef.get();
            // Reports arrive as a parcelable in the message bundle, not in Message.obj.
            Bundle data = msg.getData();
            Log.d("ProtocolCheckActivity", "Test: IncomingHandler called");

            Log.d("ProtocolCheckActivity", String.format("Test: Message.what: %d", msg.what));

            switch (msg.what) {
                // Only message code 15 is handled; any other code falls through to the base
                // handler with no effect here.
                case 15:
                    final TestReport result = data.getParcelable("pretestdata");
                    if (result != null) {
                        switch (result.phase) {
                            // The init phase only shows the device info the service reports; the
                            // progress bar is shown so the run looks active.
                            case init: {
                                if (result.servInfo != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    activity.updateServiceInfoView(result.servInfo);
                                }
                                break;
                            }
                            // Order matters: the report is shown and stored before the stop
                            // message goes out, and finishTest runs last to hide the progress UI
                            // and cancel the stopping dialog.
                            case pretestDone: {
                                activity.showPretestResult(result);
                                activity.pretestResult = result;
                                sendStopMessage();
                                resultIcon.setVisibility(View.VISIBLE);
                                if (!result.allTestsPassed) {
                                    resultIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
                                    nextButton.setBackgroundColor(getResources().getColor(R.color.LightGray));
                                    nextButton.setEnabled(false);
                                } else {
                                    resultIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
                                    nextButton.setBackgroundColor(getResources().getColor(R.color.BrandSpringGreen));
                                    nextButton.setTextColor(getResources().getColor(R.color.textColor));
                                    // The next button is enabled only when every test passed; a
                                    // failed run disables it again.
                                    nextButton.setEnabled(true);
                                }
                                finishTest();
                                break;
                            }
                            // Each intermediate phase re-renders the whole report, so the protocol
                            // fields always show the latest accumulated columns.
                            case testStartStop:
                            case test3Hz:
                            case test10Hz:
                            case testOverMaxHz:
                            case testMaxHz:
                            case testUnicast:
                            case testBroadcast:{
                                activity.showPretestResult(result);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
    /**
     * Sends the device Telegram as message code 3, both as obj and under "dloc" in the bundle,
     * with replyTo set so reports come back to this activity. Nothing is sent unless bound with a
     * live messenger.
     */
    private void sendServiceInfo(Telegram objectToSend) {
        if (bound && serviceMessenger != null) {
            try {
                Log.d("ProtocolCheckActivity", "sendMessageToService trying");
                Message msg = Message.obtain(null, 3, objectToSend);

                Bundle bundle = new Bundle();
                bundle.putParcelable("dloc", objectToSend);
                msg.setData(bundle);

                msg.replyTo = this.localMessenger;
                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("ProtocolCheckActivity", "sendMessageToService: "+ e.getMessage() );
            }
        }

    }
    /**
     * Sends message code 8 with only replyTo set; it is sent from stopTest and again when a
     * pretestDone report arrives.
     */
    private void sendStopMessage() {
        if (bound && serviceMessenger != null) {
            try {
                Log.d("ProtocolCheckActivity", "sendMessageToService trying");
                Message msg = Message.obtain(null, 8);
                Bundle bundle = new Bundle();
                msg.replyTo = this.localMessenger;
                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("ProtocolCheckActivity", "sendMessageToService: "+ e.getMessage() );
            }
        }

    }
    /**
     * With valid fields, it shows the device rows, enables Start and writes the five device values
     * into "PdfData". Otherwise it shows the empty state, clears the fields and disables Start.
     */
    private void updateServiceInfoView(Telegram serviceInfo) {
        SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (serviceInfo.hasValidFields) {
            emptyStateLayout.setVisibility(View.GONE);
            manufacturerLayout.setVisibility(View.VISIBLE);
            modelLayout.setVisibility(View.VISIBLE);
            softwareLayout.setVisibility(View.VISIBLE);
            serviceLayout.setVisibility(View.VISIBLE);
            // Clearing the hint stops the floating label from overlapping the filled-in value.
            manufacturerInputLayout.setHint("");
            manufacturerInput.setText(serviceInfo.manufacturer);
            modelInputLayout.setHint("");
            modelInput.setText(serviceInfo.model);
            softwareInputLayout.setHint("");
            softwareInput.setText(serviceInfo.softwareVersion);
            serviceInputLayout.setHint("");
            serviceInput.setText(serviceInfo.service);
            networkInput.setText(serviceInfo.groupCode);
            networkVersionInput.setText(serviceInfo.guidelineVersion);
            serviceDescInput.setText(serviceInfo.maxRate);
            softwareVersionInput.setText(serviceInfo.softwareVersion);
            // Allow starting the test as soon as the service info is valid
            startButton.setEnabled(true);
            startButton.setBackgroundColor(getResources().getColor(R.color.BrandSpringGreen));
            startButton.setTextColor(getResources().getColor(R.color.textColor));
            // The guideline preference here takes protocolVersion; saveAndProceed later overwrites
            // the same key with the value derived from the report.
            editor.putString("Hersteller", serviceInfo.manufacturer);
            editor.putString("Modell", serviceInfo.model);
            editor.putString("Softwareversion", serviceInfo.softwareVersion);
            editor.putString("Dienstangabe", serviceInfo.service);
            editor.putString("Leitfadenversion", serviceInfo.protocolVersion);
            // apply writes asynchronously; the values are in the in-memory preferences at once.
            editor.apply();
        } else {
            emptyStateLayout.setVisibility(View.VISIBLE);
            manufacturerLayout.setVisibility(View.GONE);
            modelLayout.setVisibility(View.GONE);
            softwareLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            manufacturerInput.setText("");
            modelInput.setText("");
            softwareInput.setText("");
            serviceInput.setText("");
            startButton.setEnabled(false);
            startButton.setBackgroundColor(getResources().getColor(R.color.LightGray));
            startButton.setTextColor(getResources().getColor(R.color.textColor));
        }
        // The ready box is ticked when the device is not reported as compatible and is locked
        // against user changes. updateReadyState then sets Start and the pretest icon to match.
        deviceReadyCheck.setChecked(!serviceInfo.isCompatible);
        deviceReadyCheck.setEnabled(false);
        updateReadyState();

    }
    /**
     * Copies the report's service fields into the info form and the matching fields, joins each
     * report column into multi-line text, and derives the values saveAndProceed stores. defectFlag
     * is reset here and set again by any failing derivation below.
     */
    private void showPretestResult(TestReport pretestResult) {
        manufacturerInputLayout.setHint("");
        manufacturerInput.setText(pretestResult.serviceName);
        modelInputLayout.setHint("");
        modelInput.setText(pretestResult.serviceVersion);
        softwareInputLayout.setHint("");
        softwareInput.setText(pretestResult.serviceType);
        serviceInputLayout.setHint("");
        serviceInput.setText(pretestResult.brakeType.name());
        this.manufacturer = pretestResult.serviceName;
        this.model = pretestResult.serviceVersion;
        this.softwareVersion = pretestResult.serviceType;
        this.serviceName = pretestResult.brakeType.name();


        StringBuilder columnOne = new StringBuilder();


        StringBuilder columnTwo = new StringBuilder();
        // Both builders are new and already empty, so these resets change nothing.
        columnOne.setLength(0);
        columnTwo.setLength(0);

        Log.d("ProtocolCheckActivity", "FinalTestResult: " + pretestResult.allTestsPassed);
        this.protocolLines = 0;
        // Each line of column one adds one to protocolLines and, if it contains the cross mark,
        // one to errorCount; for example, three lines with one mark give protocolLines 3 and
        // errorCount 1.
        for (String s : pretestResult.reportColumns[0]) {
            if (s.contains("\u274C")) {
                errorCount++;
            }
            columnOne.append(s + "\n");
            this.protocolLines++;
        }

        for (String s : pretestResult.reportColumns[1]) {
            if (s.contains("\u274C")) {
                errorCount++;
            }
            columnTwo.append(s + "\n");
        }
        Log.d("ProtocolCheckActivity", "ProtokolError: " + errorCount);
        protocolDescInput.setText(columnOne.toString());
        protocolResultInput.setText(columnTwo.toString());

        // The fields have just grown, so the view is scrolled to show the newest lines.
        scrollToBottom();

        this.defectFlag = false;

        this.protocolDesc = columnOne.toString();
        this.protocolResult = columnTwo.toString();

        // With valid service info the expected error count is stored as MaxHz; otherwise the error
        // count the report measured is stored.
        if (pretestResult.servInfoValid) {
            this.maxHz = Integer.toString(pretestResult.expectedErrorCount);
        } else {
            this.maxHz = Integer.toString(pretestResult.errorCount);
        }

        // Precedence: a non-empty guideline version from valid service info, else the name of the
        // first start/stop packet; only if neither applies is the entry marked as wrong and the
        // defect flag set.
        if (pretestResult.servInfoValid && pretestResult.servInfo.guidelineVersion != null && !pretestResult.servInfo.guidelineVersion.isEmpty()) {
            this.guidelineVersion = pretestResult.servInfo.guidelineVersion;
        } else {
            if (pretestResult.startStopPackets.size() > 0 && pretestResult.startStopPackets.get(0).livestreamVersion != null) {
                this.guidelineVersion = pretestResult.startStopPackets.get(0).livestreamVersion;
            } else {
                this.guidelineVersion = String.format("Falsche Leitfadenversion %s", pretestResult.startStopPackets.size() > 0 ? pretestResult.startStopPackets.get(0).livestreamVersion : "");
                this.defectFlag = true;
            }
        }
        // Both values are read from the report's servInfo whether or not it was marked valid.
        this.networkVersion = pretestResult.servInfo.protocolVersion;
        this.serviceInformation = pretestResult.servInfo.serviceInformation;

        // The checkbox answers become report sentences; a negative answer carries the cross mark
        // and sets defectFlag.
        if (connectorCheck.isChecked()) {
            this.reachability = "Buchse ist ohne Hilfsmittel zug\u00e4nglich";

        } else {
            this.reachability = "\u274C Buchse ist nicht ohne Hilfsmittel zug\u00e4nglich";
            this.defectFlag = true;
        }

        if (labelCheck.isChecked()) {
            this.labeling = "Schnittstelle ist eindeutig gekennzeichnet";
        } else {
            this.labeling = "\u274C Schnittstelle ist nicht eindeutig gekennzeichnet";
            this.defectFlag = true;
        }
    }

    /**
     * The dialog stays up until finishTest cancels it, which happens only when a pretestDone
     * report arrives.
     */
    public void stopTest() {
        progressDialog.setMessage("Pr\u00fcfung wird gestoppt...");
        progressDialog.show();
        this.testRunning = false;
        sendStopMessage();
    }
    /**
     * Both panels share one slide-up animation; the Stop button replaces Start and the last result
     * icon is hidden while the run is in progress.
     */
    public void showTestRunning() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
        ViewGroup testRunning_layout = (ViewGroup) findViewById(R.id.testLayout);
        testRunning_layout.startAnimation(anim);
        testRunning_layout.setVisibility(View.VISIBLE);
        ViewGroup optionsLayout = (ViewGroup) findViewById(R.id.statusLayout);
        optionsLayout.startAnimation(anim);
        optionsLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        resultIcon.setVisibility(View.GONE);
    }
    /**
     * Called from the label checkbox. Both boxes checked gives the tick; an unchecked label gives
     * the delete icon; a checked label with an unchecked connector leaves the icon as it was.
     */
    public void updateConnectorIcon() {

        if (labelCheck.isChecked()) {
            if (connectorCheck.isChecked()) {
                statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
            }
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        }
    }

    /**
     * A ticked ready box always enables Start. When it is unticked, Start is disabled only if no
     * valid device info exists; with valid info the earlier state is kept.
     */
    public void updateReadyState() {
        if (deviceReadyCheck.isChecked()) {
            startButton.setEnabled(true);
            startButton.setBackgroundColor(getResources().getColor(R.color.BrandSpringGreen));
            pretestIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
        } else if (serviceInfo == null || !serviceInfo.hasValidFields) {
            startButton.setEnabled(false);
            startButton.setBackgroundColor(getResources().getColor(R.color.LightGray));
            pretestIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        }
    }

    /**
     * Mirror of updateConnectorIcon for the connector checkbox: an unchecked connector always
     * shows the delete icon.
     */
    public void updateInterfaceIcon() {

        if (connectorCheck.isChecked()) {
            if (labelCheck.isChecked()) {
                statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
            }
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        }

    }

    /**
     * Stores every derived report field, the trimmed type plate and a timestamp in "PdfData", then
     * opens PlausibilityActivity with the last pretestDone report and the device Telegram. Fields
     * never derived are stored as null.
     */
    public void saveAndProceed() {

        SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("ProtokollDesc", this.protocolDesc);
        editor.putString("ProtokollResult", this.protocolResult);
        editor.putString("Hersteller", this.manufacturer);
        editor.putString("Modell", this.model);
        editor.putString("Softwareversion", this.softwareVersion);
        editor.putString("Dienstangabe", this.serviceName);
        editor.putString("Typschild", this.typeplateInput.getText().toString().trim());
        editor.putString("Leitfadenversion", this.guidelineVersion);
        editor.putString("Netzwerkprotokollversion", this.networkVersion);
        editor.putString("Dienstinformation", this.serviceInformation);
        editor.putString("Erreichbarkeit", this.reachability);
        editor.putBoolean("beschaffenheitFehler", this.defectFlag);
        editor.putString("Kennzeichnung", this.labeling);
        editor.putString("MaxHz", this.maxHz);
        editor.putInt("ProtocolLines", this.protocolLines);
        // Pattern gives day.month.year and a 24-hour time down to seconds, formatted in the
        // device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        Date currentTime = new Date();
        String time = dateFormat.format(currentTime);
        editor.putString("Date", time);

        editor.apply();

        Intent intent = new Intent(this, PlausibilityActivity.class);
        intent.putExtra("pretestdata",pretestResult);
        intent.putExtra("serviceinfo",serviceInfo);
        // This activity is not finished, so returning from the next screen resumes it and binds
        // the service again.
        startActivity(intent);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ProtocolCheckActivity", "Test: onPause called");
        try {
            // unbindService throws when the connection is not registered; catching here keeps a
            // failed unbind from crashing the pause.
            doUnbindService();
        } catch (Throwable t) {
            Log.e("MainActivity", "Failed to unbind from the service", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ProtocolCheckActivity", "Test: onResume called");
        // Marked bound before bindService returns, so doUnbindService will always try to unbind
        // after a resume.
        bound = true;
        // A new handler and messenger are made on every resume; onServiceConnected then sends code
        // 32 with the new messenger so replies reach the current instance.
        handler = new IncomingHandler( this);

        localMessenger= new Messenger(handler);
        bindService(new Intent(this,
                LivestreamService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    // Message code 23 goes out before unbinding, with the same replyTo used for
                    // registration.
                    Message msg = Message.obtain(null, 23);
                    msg.replyTo = localMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    Log.e("ProtocolCheckActivity", "doUnbindService");
                }
            }
            // Detach our existing connection.
            unbindService(serviceConnection);
            // Resetting the flag keeps a second call from unbinding twice.
            bound = false;
        }
    }

    public void loadServiceInfo() {
        Intent intent = getIntent();
        // The Telegram comes only from this launch intent; without it the title and info form keep
        // their layout defaults.
        serviceInfo = (Telegram) intent.getParcelableExtra("dloc");

        if (serviceInfo != null) {
            titleText.setText(serviceInfo.description);
            updateServiceInfoView(serviceInfo);
        }

    }

    /**
     * Called only when a pretestDone report arrives; it shows the form for the inspector's answers
     * and resets the error tally for the next run.
     */
    public void finishTest() {
        progressBar.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        formLayout.setVisibility(View.VISIBLE);
        this.errorCount = 0;
        if (progressDialog.isShowing())
            progressDialog.cancel();
    }
    public void completeStep() {
        // With both boxes checked and a type plate entered, the form is closed and the device
        // fields are cleared. startTest runs either way and applies its own checks.
        if (this.connectorCheck.isChecked() && this.labelCheck.isChecked() && this.typeplateInput.getText().toString().trim().length() > 0) {
            formLayout.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            manufacturerInput.setText("");
            modelInput.setText("");
            softwareInput.setText("");
            serviceInput.setText("");
        }
        startTest();

    }
    public void scrollToBottom() {
        // Posting defers the scroll until after the pending layout pass, so fullScroll measures
        // the newly added text.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
    /**
     * Asks the inspector to confirm before testing with incomplete answers. OK starts the run as
     * startTest does but keeps the previous protocol text; Cancel only closes the dialog.
     */
    public void showConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        builder.setView(dialogView);

        MaterialButton okButton = (MaterialButton) dialogView.findViewById(R.id.okButton);
        MaterialButton cancelButton = (MaterialButton) dialogView.findViewById(R.id.cancelButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                testRunning = true;
                showTestRunning();
                sendServiceInfo(serviceInfo);
                scrollToBottom();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        // The dialog can only be closed through its two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The window background is set after show, because getWindow only holds the dialog window
        // once it is shown.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    public void startTest() {
        // Without the "dloc" extra there is no device to test, and the service cannot take a
        // null DLOC.
        if (serviceInfo == null) {
            return;
        }
        // With both boxes checked, an empty type plate on a compatible device asks for
        // confirmation and marks the field; any other case clears the protocol fields and starts
        // at once. If either box is unchecked, confirmation is always asked.
        if (this.connectorCheck.isChecked() && this.labelCheck.isChecked()) {
            if (this.typeplateInput.getText().toString().trim().length() <= 0 && serviceInfo.isCompatible) {
                this.showConfirmDialog();
                typeplateInput.setError("Leeres Textfeld");
            } else {
                this.protocolDescInput.setText("");
                this.protocolResultInput.setText("");
                testRunning = true;
                showTestRunning();
                sendServiceInfo(serviceInfo);
                scrollToBottom();
            }
        } else {
            this.showConfirmDialog();
        }
    }
}
