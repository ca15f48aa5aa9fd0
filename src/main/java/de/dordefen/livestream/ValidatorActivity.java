/*
 * Collects examiner, customer and device text before moving on to the protocol check screen, and
 * keeps the first two across visits in the "PdfData" preferences. onCreate wires the buttons and
 * text watchers, restores the saved text and fills the device field with the phone model.
 * validateInputs flags each empty field and calls goToProtocolCheck only when none is empty; that
 * call saves everything and starts the next screen. The watchers clear a field's error state as
 * soon as it is edited and keep examinerLines and customerLines current, and saveInputs writes
 * those counts next to the text. The info dialog can wipe the stored customer text.
 */
package de.dordefen.livestream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class ValidatorActivity extends AppCompatActivity {
    TextInputLayout examinerLayout;
    TextInputLayout customerLayout;
    TextInputLayout deviceLayout;
    ImageView infoButton;
    ImageView backButton;
    TextInputEditText examinerField;
    TextInputEditText customerField;
    TextInputEditText deviceField;
    MaterialButton submitButton;
    /**
     * Set by showErrorDialog and read by that dialog's button listeners to close it; the buttons
     * can only be pressed after create() has assigned it.
     */
    AlertDialog dialog;
    /**
     * Shared by onCreate, saveInputs and showErrorDialog so that all three read and write the same
     * preference file.
     */
    public final String PREFS_NAME = "PdfData";
    /**
     * Line count of the examiner text, recomputed by its watcher on every change and stored by
     * saveInputs under "prüferLines"; it stays 0 until the field's text first changes.
     */
    int examinerLines = 0;
    int customerLines = 0;

    private void onSubmitClicked(View view) {
        validateInputs();
    }

    private void onInfoClicked(View view) {
        showErrorDialog(getResources().getString(R.string.info));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same in/out animation pair as goToProtocolCheck, so leaving this screen slides
        // the same way as moving forward from it.
        overridePendingTransition(R.anim.in_left_animation, R.anim.out_right_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validator);

        submitButton = findViewById (R.id.validatorEnterButton);
        examinerField = findViewById(R.id.examiterDataInputField);
        customerField = findViewById(R.id.customerDataInputField);
        deviceField = findViewById(R.id.deviceDataInputField);
        examinerLayout = findViewById(R.id.examinerDataField);
        customerLayout = findViewById(R.id.customerDataField);
        deviceLayout = findViewById(R.id.deviceDataField);
        infoButton = findViewById(R.id.infoButton);
        backButton = findViewById(R.id.backButton);

        submitButton.setOnClickListener(view -> onSubmitClicked(view));
        infoButton.setOnClickListener(view -> onInfoClicked(view));
        backButton.setOnClickListener(view -> onBackClicked(view));
        // The watchers are attached before the saved text is restored below, so setText already
        // runs them and the line counts match the restored text even if the user never types.
        addTextWatchers();

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedExaminerData = sharedPreferences.getString("examinerData", null);
        String savedCustomerData = sharedPreferences.getString("customerData", null);
        String savedDeviceData = sharedPreferences.getString("deviceData", null);

        if (savedExaminerData != null) { examinerField.setText(savedExaminerData); }
        if (savedCustomerData != null) { customerField.setText(savedCustomerData); }
        // A stored device value is not shown: it is removed (putting null deletes the key), and
        // the field is filled from the phone model instead.
        if (savedDeviceData != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceData", null);
            editor.apply();
        }

        fillDeviceModel(); //Automatisches Befüllen des Gerätenamens
        examinerLayout.setHintEnabled(false);
        customerLayout.setHintEnabled(false);
    }

    /**
     * Checks all three fields in one pass, so every empty field shows its error at the same time.
     * Text made only of whitespace counts as empty because of trim(). The counter x holds the
     * number of empty fields, and navigation happens only when it stays 0.
     */
    public void validateInputs(){
        String prüferText = examinerField.getText().toString().trim();
        String kundenText = customerField.getText().toString().trim();
        String geräteText = deviceField.getText().toString().trim();
        // The density converts dp to pixels. With d = 2.0 an empty field gets (int)(140 * 2.0 +
        // 0.5) = 280 px and a filled one gets (int)(110 * 2.0 + 0.5) = 220 px; adding 0.5f rounds
        // to the nearest pixel before the cast truncates.
        float d = this.getResources().getDisplayMetrics().density;

        int x = 0;

        if (prüferText.isEmpty()) {
            examinerLayout.setErrorEnabled(true); //Boolean muss hinein
            var para = examinerLayout.getLayoutParams();
            // 5 * 28 = 140 dp, the taller height that leaves room for the error line under the
            // field.
            int speicherWert = (int)(5 * 28 * d + 0.5f);
            para.height = speicherWert;
            examinerLayout.setLayoutParams(para);
            examinerLayout.setError("Bitte füllen Sie das Textfeld aus."); //Fehlertext
            x++;
        } else {
            examinerLayout.setErrorEnabled(false); //Boolean muss hinein
            var para = examinerLayout.getLayoutParams();
            // Returns the field to the 110 dp height used when no error is shown; the watchers use
            // the same value.
            int speicherWert = (int)(110 * d + 0.5f);
            para.height = speicherWert;
            examinerLayout.setLayoutParams(para);
        }

        if (kundenText.isEmpty()) {
            customerLayout.setErrorEnabled(true); //Boolean muss hinein
            var para = customerLayout.getLayoutParams();
            int speicherWert = (int)(5 * 28 * d + 0.5f);
            para.height = speicherWert;
            customerLayout.setLayoutParams(para);
            customerLayout.setError("Bitte füllen Sie das Textfeld aus."); //Fehlertext
            x++;
        } else {
            customerLayout.setErrorEnabled(false); //Boolean muss hinein
            var para = customerLayout.getLayoutParams();
            int speicherWert = (int)(110 * d + 0.5f);
            para.height = speicherWert;
            customerLayout.setLayoutParams(para);
        }

        if (geräteText.isEmpty()) {
            deviceLayout.setErrorEnabled(true); //Boolean muss hinein
            var para = deviceLayout.getLayoutParams();
            int speicherWert = (int)(5 * 28 * d + 0.5f);
            para.height = speicherWert;
            deviceLayout.setLayoutParams(para);
            deviceLayout.setError("Bitte füllen Sie das Textfeld aus."); //Fehlertext
            x++;
        } else {
            deviceLayout.setErrorEnabled(false); //Boolean muss hinein
            var para = deviceLayout.getLayoutParams();
            int speicherWert = (int)(110 * d + 0.5f);
            para.height = speicherWert;
            deviceLayout.setLayoutParams(para);
        }

        if (x == 0) {
            goToProtocolCheck();
        }
    }

    public void addTextWatchers() {
        // Any edit to the examiner field hides its error and restores the 110 dp height, so a
        // field flagged by validateInputs returns to normal as soon as the user types.
        examinerField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                examinerLayout.setErrorEnabled(false); //Boolean muss hinein
                float d = getResources().getDisplayMetrics().density;
                var para = examinerLayout.getLayoutParams();
                int speicherWert = (int)(110 * d + 0.5f);
                para.height = speicherWert;
                examinerLayout.setLayoutParams(para);
                examinerLayout.setHintEnabled(false);
                // The count from the view's layout is replaced below by the number of
                // newline-separated lines; getLineCount is kept only if reading throws.
                examinerLines = examinerField.getLineCount();
                StringReader stringReader = new StringReader(examinerField.getText().toString());
                LineNumberReader lineNumberReader = new LineNumberReader(stringReader);
                try {
                    while (lineNumberReader.readLine() != null);
                    // Reading to the end leaves getLineNumber at the number of lines: "a",
                    // newline, "b" gives 2, "a" followed by one newline gives 1, and an empty
                    // field gives 0.
                    examinerLines = lineNumberReader.getLineNumber();
                    lineNumberReader.close();
                } catch (IOException exc) {
                    examinerLines = examinerField.getLineCount();
                } finally {
                    stringReader.close();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Same handling as the examiner watcher, applied to the customer field and customerLines.
        // Clearing the field from the info dialog also runs it, which resets customerLines to 0.
        customerField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                customerLayout.setErrorEnabled(false); //Boolean muss hinein
                float d = getResources().getDisplayMetrics().density;
                var para = customerLayout.getLayoutParams();
                int speicherWert = (int)(110 * d + 0.5f);
                para.height = speicherWert;
                customerLayout.setLayoutParams(para);
                customerLayout.setHintEnabled(false);
                customerLines = customerField.getLineCount();
                StringReader stringReader = new StringReader(customerField.getText().toString());
                LineNumberReader lineNumberReader = new LineNumberReader(stringReader);
                try {
                    while (lineNumberReader.readLine() != null);
                    customerLines = lineNumberReader.getLineNumber();
                    lineNumberReader.close();
                } catch (IOException exc) {
                    customerLines = customerField.getLineCount();
                } finally {
                    stringReader.close();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * Saves first, so the preferences already hold the current text and line counts when the next
     * screen starts. The "dloc" extra this activity received is passed on as a Telegram; if it is
     * absent, a null extra is forwarded.
     */
    public void goToProtocolCheck(){
        saveInputs();
        Intent intent = new Intent(this, ProtocolCheckActivity.class);
        intent.putExtra("dloc", (Telegram) getIntent().getParcelableExtra("dloc"));
        startActivity(intent);
        overridePendingTransition(R.anim.in_left_animation, R.anim.out_right_animation);
    }

    public void fillDeviceModel() {
        // Replaces whatever the device field holds with the phone model.
        deviceField.setText(Build.MODEL);
    }

    /**
     * Stores the trimmed text; apply() updates the preferences in memory at once and writes them
     * to disk in the background.
     */
    public void saveInputs() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("examinerData", examinerField.getText().toString().trim());
        editor.putString("customerData", customerField.getText().toString().trim());
        editor.putString("deviceData", deviceField.getText().toString().trim());
        // The line counts come from the watchers, not from the trimmed text, so blank trailing
        // lines are still counted: "a" followed by two newlines stores 2, although the saved text
        // is just "a".
        editor.putInt("prüferLines", examinerLines);
        editor.putInt("kundenLines", customerLines);

        editor.apply();
    }

    /**
     * Shows the given text in the custom dialog layout and plays the shrink animation on the info
     * button. Only the info button calls it, passing the info string.
     */
    public void showErrorDialog(String errorText) {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shrink);
        infoButton.startAnimation(anim);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        var inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_info_dialog, null);
        builder.setView(view);

        TextView errorTextView = view.findViewById(R.id.infoText);
        MaterialButton okButton = view.findViewById(R.id.okButton);
        MaterialButton clearButton = view.findViewById(R.id.clearInputButton);

        errorTextView.setText(errorText);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One editor is created per dialog and is reused by the clear button.
        var editor = sharedPreferences.edit();


        // Clear empties the customer field, which runs its watcher, and removes the stored
        // customer text, because putting null deletes the key. It then closes the dialog.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customerField.setText("");
                editor.putString("customerData", null);
                editor.apply();
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The dialog field must be assigned here, before either button can be pressed, because
        // both listeners read it.
        dialog = builder.create();
        dialog.show();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
