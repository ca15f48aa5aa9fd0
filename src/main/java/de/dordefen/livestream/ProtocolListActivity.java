/*
 * Lists the files in the CartesyLivestream folder of the app's external Documents directory,
 * newest first, in a RecyclerView fed by FileListAdapter. The search icon swaps the header for a
 * text field, and every change to that field filters the names by case-insensitive substring.
 * Closing the field clears it, which restores the full list. On Android 10 and later the files
 * load in onCreate; on older releases READ_EXTERNAL_STORAGE is requested first and the list loads
 * in the permission callback, so until then the adapter is null.
 */
package de.dordefen.livestream;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.livestream.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

// Zeigt die gespeicherten Protokolldateien als Liste mit Suchfunktion an.
public class ProtocolListActivity extends AppCompatActivity {

    private ImageView backButton;
    private RecyclerView recyclerView;

    private EditText searchField;
    private FrameLayout searchContainer;
    private ConstraintLayout listContainer;
    private ImageView searchButton;
    private ImageView clearSearchButton;

    /**
     * Replaced by every loadFiles call; filterFiles reads from it, and an empty search shows it
     * again.
     */
    private ArrayList<String> fileNames;
    private FileListAdapter adapter;

    /**
     * Created once in onCreate and kept across keystrokes: a name is appended when it starts to
     * match and removed when it stops.
     */
    private ArrayList<String> filteredNames;
    private ArrayList<String> allFileNames;

    String[] permissions = new String[2];

    // Request-Code für die Leseberechtigung
    private final int readPermissionRequest = 1001;

    public static String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] mediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES
    };

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow closes the keyboard for the window that holds the search field.
        inputManager.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
    }

    private void hideSearchBar() {
        listContainer.setVisibility(View.VISIBLE);
        searchContainer.setVisibility(View.GONE);
        searchField.setVisibility(View.GONE);
        // Clearing the text fires onTextChanged with an empty string, which resets the adapter to
        // every file.
        searchField.setText("");
        hideKeyboard();
    }

    private void onSearchClick(View view) {
        showSearchBar();
    }

    private void onCloseSearchClick(View view) {
        hideSearchBar();
    }

    private boolean onListTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reacts only to ACTION_DOWN, so the keyboard is closed once per touch and not on each
            // move event.
            hideKeyboard();
        }
        // Muss false sein, da das restliche Touch-Event normal verwendet werden muss.
        return false;
    }

    private void loadFiles() {
        File[] files;
        this.fileNames = new ArrayList<>();
        this.allFileNames = new ArrayList<>();
        File path;
        // Reads the app-specific external Documents directory. mkdirs creates the folder on first
        // use, so a new install simply lists nothing.
        path = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "CartesyLivestream");
        if (!path.exists()) {
            path.mkdirs();
        }
        files = path.listFiles();
        if (files == null) {
            // Without mounted external storage there is no folder to list.
            files = new File[0];
        }
        Log.d("ProtocolList: ", "" + files.length);
        if (files.length > 0) {
            // Nach Änderungsdatum sortieren, neueste zuerst
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });
            // Arrays.asList is backed by the array, so reversing the list reorders files itself.
            Collections.reverse(Arrays.asList(files));
            for (int i = 0; i < files.length; i++) {
                fileNames.add(files[i].getName());
            }
        }

        // A new adapter is created on each load, so any filter applied to the old one is dropped.
        this.adapter = new FileListAdapter(this, fileNames);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_protocol_list);

        this.recyclerView = (RecyclerView) findViewById(R.id.ProtocolRecyclerView);
        this.searchField = (EditText) findViewById(R.id.searchInput);
        this.filteredNames = new ArrayList<>();
        this.backButton = (ImageView) findViewById(R.id.ProtocolListBackButtonTwo);
        this.listContainer = (ConstraintLayout) findViewById(R.id.ConstraintLayoutHeader);
        this.searchContainer = (FrameLayout) findViewById(R.id.searchContainer);

        // Suchbutton öffnet die Suchleiste
        this.searchButton = (ImageView) findViewById(R.id.searchButton);
        this.searchButton.setOnClickListener((View view) -> { ProtocolListActivity.this.onSearchClick(view); });
        // Schließen der Suchleiste
        this.clearSearchButton = (ImageView) findViewById(R.id.clearSearchButton);
        this.clearSearchButton.setOnClickListener((View view) -> { ProtocolListActivity.this.onCloseSearchClick(view); });
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setOnTouchListener((View v, MotionEvent event) -> { return ProtocolListActivity.this.onListTouch(v, event); });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ProtocolListActivity.this.onBackPressed();
            }
        });
        this.searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is lowercased and trimmed before filtering, so " Abc " matches names
                // that contain abc in any case.
                filterFiles(s.toString().toLowerCase().trim());
            }

            private void filterFiles(String searchString) {
                // Until loadFiles has run (storage permission denied) there is no list to filter.
                if (adapter == null) {
                    return;
                }
                // Example: with names a.pdf and b.pdf, the query a leaves filteredNames as
                // [a.pdf], and typing ab then removes a.pdf too. The adapter is handed the updated
                // list after each name is checked.
                for (String name : fileNames) {
                    if (name.toLowerCase().contains(searchString.toLowerCase())) {
                        Log.d("FilteredListName: ", "" + name);
                        if (!filteredNames.contains(name)) {
                            filteredNames.add(name);
                        }
                        Log.d("FilteredList: ", "" + filteredNames);
                    } else {
                        filteredNames.remove(name);
                    }
                    Log.d("FilteredList: ", "" + filteredNames);
                    adapter.setFiles(filteredNames);
                    Log.d("ProtocolListView", "" + adapter.toString());
                }
                // Leere Suche zeigt wieder alle Dateien
                if (searchString.equals("")) {
                    adapter.setFiles(fileNames);
                }
            }
        });

        // From Android 10 (API 29) on, the list loads without a runtime request; below that,
        // READ_EXTERNAL_STORAGE must be granted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.loadFiles();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this.readPermissionRequest);
        } else {
            this.loadFiles();
        }
        // Focus moves to the back button and the keyboard is closed, so the screen opens without
        // the search field active.
        this.backButton.requestFocus();
        hideKeyboard();
    }

    private void showSearchBar() {
        listContainer.setVisibility(View.GONE);
        searchContainer.setVisibility(View.VISIBLE);
        searchField.setVisibility(View.VISIBLE);
        // Focus is requested before showKeyboard because showSoftInput acts on the focused view.
        searchField.requestFocus();
        showKeyboard(searchField);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // The home item is still passed to super after going back.
        return super.onOptionsItemSelected(item);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.readPermissionRequest) {
            // An empty grantResults array, as from a cancelled request, counts as denied, and the
            // list then stays unloaded.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
            } else {
                this.loadFiles();
                Log.d("permission", "granted");
            }
        }
    }
}
