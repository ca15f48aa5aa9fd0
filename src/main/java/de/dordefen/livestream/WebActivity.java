/*
 * Shows the web interface of a device inside a WebView; the host comes from the "NetmanAdress"
 * extra and the port is 23231. onCreate builds everything. It sets a WebViewClient that keeps
 * navigation inside the view, sends mailto links to a mail app and replaces failed main-frame
 * pages with a German error page, and a DownloadListener for files the page offers. Below Android
 * Q a download needs storage permission and runs through DownloadManager on a background thread,
 * with a direct stream copy if that fails; from Q on the link goes to WebBrowserActivity. The
 * activity finishes itself in onStop, so it never outlives leaving the screen.
 */
package de.dordefen.livestream;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class WebActivity extends Activity {
    /* Variables */
    private final String logTag = "WebView";
    /**
     * Taken from the layout; if the layout has no such view, a new WebView is built on this
     * activity instead.
     */
    private WebView webView = null;
    /**
     * The WebView's context, cast to Activity for the permission calls. The cast holds because the
     * view comes from this activity's layout or is built with it.
     */
    private Context permissionContext = null;
    private boolean resumed = false;
    private Context activityContext = null;
    private String netmanAddress;
    private final String code = "123";
    /**
     * Holds the start page set in onCreate and is overwritten by every navigation that passes
     * through the request-based shouldOverrideUrlLoading.
     */
    private String url;

    /* Asks for the storage permission needed to download files to the device */
    public boolean checkStoragePermission() {
        // Returns true only when the permission is already granted. Otherwise it asks for the
        // permission and returns false, so the download that triggered it is dropped and must be
        // started again after approval. If the system says a rationale should be shown, the
        // request goes through an explanatory dialog first. Both requests use request code 22.
        if (ContextCompat.checkSelfPermission(permissionContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) permissionContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(permissionContext);
                builder.setCancelable(true);
                builder.setTitle("Permission necessary");
                builder.setMessage("To download a file it is necessary to allow required permission");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        ActivityCompat.requestPermissions((Activity) permissionContext,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},22);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                ActivityCompat.requestPermissions((Activity) permissionContext,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},22);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports whether capture.pcap exists in the app's internal files directory; onCreate only
     * logs the result.
     */
    boolean hasCaptureFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(getFilesDir(), "capture.pcap");
        boolean isFile = file.exists();
        return isFile;
    }

    private void handleBundle(Bundle savedInstanceState) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Log.d(logTag, "WebActivity onCreate");

        // Kept so the anonymous listeners below can pass the activity where a Context is required.
        activityContext = this;

        webView = (WebView)this.findViewById(R.id.web_obj);
        if (webView == null) {
            webView = new WebView(activityContext);
        }

        // The starting intent must carry extras, because getExtras() returns null otherwise and
        // this line would throw.
        netmanAddress = getIntent().getExtras().getString("NetmanAdress");
        permissionContext = webView.getContext();
        webView.setWebViewClient(new WebViewClient() {
            // Records the requested URL in the url field and delegates to the String overload, so
            // both callback forms follow one routing rule.
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
            {
                Uri uri = request.getUrl ();
                WebActivity.this.url = uri.toString();
                return shouldOverrideUrlLoading(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                Intent intent = null;

                // mailto: links go to an app that handles ACTION_SENDTO, with the whole link as
                // data. The http branch sets no intent, so http links, like every other scheme,
                // are loaded in this WebView.
                if( url.startsWith( "mailto:" ))
                {
                    intent = new Intent( Intent.ACTION_SENDTO );
                }
                else if( url.startsWith( "http:" ))
                {

                }
                if( intent != null )
                {
                    intent.setData( Uri.parse( url ));
                    startActivity( intent );
                }
                else
                {
                    view.loadUrl(url); //If it's another kind of link, open it in webview.
                }
                return true; //returning true means we don't want to follow the link into a browser.
            }

            @Override
            public void onReceivedError (WebView view,
                                         WebResourceRequest request,
                                         WebResourceError error)
            {
                // Failures of images, scripts and other sub-resources are ignored; only a failed
                // page load replaces the content.
                if (!request.isForMainFrame()) {
                    return;
                }
                // The summary links back to the failed URL so it can be reopened with one tap, and
                // lists possible causes on the device side; loadData shows it in the same WebView.
                String summary = "<html><body>" +
                        "<h3>Seite <a href=\"" + request.getUrl() + "\">"+ request.getUrl()+ "</a> kann nicht gefunden werden</h3>" +
                        "<p>M&ouml;gliche Ursachen:</p><p><ul>" +
                        "<li>Sie verwenden keinen Examplo Netzwerkmanager f&uuml;r Livestream</li>" +
                        "<li>Ihr Examplo Netzwerkmanager f&uuml;r Livestream ist nicht auf dem aktuellsten Stand</li>" +
                        "</ul></p>" +
                        "</body></html>";

                String errorString = "WebView onReceivedError " + error.getDescription();
                android.util.Log.e(logTag, errorString);
                view.loadData(summary, "text/html", "UTF-8");
            }

            // Same handling for HTTP error status codes on the main frame, except that the page
            // lists only the outdated-software cause and the log carries no description.
            public void onReceivedHttpError (WebView view,
                                             WebResourceRequest request,
                                             WebResourceResponse errorResponse)
            {
                if (!request.isForMainFrame()) {
                    return;
                }
                String summary = "<html><body>" +
                        "<h3>Seite <a href=\"" + request.getUrl() + "\">"+ request.getUrl()+ "</a> kann nicht gefunden werden</h3>" +
                        "<p>M&ouml;gliche Ursachen:</p><p><ul>" +
                        "<li>Ihr Examplo Netzwerkmanager f&uuml;r Livestream ist nicht auf dem aktuellsten Stand</li>" +
                        "</ul></p>" +
                        "</body></html>";

                String errorString = "WebView onReceivedHttpError";
                android.util.Log.e(logTag, errorString);
                view.loadData(summary, "text/html", "UTF-8");
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // Below Android Q the file is fetched here; from Q on the URL is handed to
                // WebBrowserActivity in the "urlInfo" extra.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if(checkStoragePermission()) {
                        /* 1) Lade Datei herunter */
                        Log.d(logTag, "Download URL:" + url);
                        Log.d(logTag, "Download user-Agent:" + userAgent);
                        Log.d(logTag, "Download contentDisposition:" + contentDisposition);
                        Log.d(logTag, "Download MIME-Type:" + mimeType);
                        Log.d(logTag, "Download length:" + ((Long) contentLength).toString());

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        /* Dateiname */
                        String fileName = URLUtil.guessFileName(url, null, mimeType);

                        request.setMimeType(mimeType);
                        request.setAllowedOverMetered(true);
                        request.setAllowedOverRoaming(true);
                        request.setRequiresCharging(false);
                        request.setRequiresDeviceIdle(false);
                        // The target is the Downloads folder in the app-specific external storage;
                        // the fallback below writes to the root of the app-specific external files
                        // folder instead.
                        request.setDestinationInExternalFilesDir(activityContext, Environment.DIRECTORY_DOWNLOADS, fileName);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            request.allowScanningByMediaScanner();
                        }
                        request.setDescription("Examplo Support Datei");
                        // The cookie and user-agent headers make DownloadManager's request carry
                        // the same session as the WebView.
                        String cookie = CookieManager.getInstance().getCookie(url);
                        // Let the downloader send cookies.
                        request.addRequestHeader("cookie", cookie);
                        request.addRequestHeader("User-Agent", userAgent);
                        // Name der Datei nach dem downloaden
                        request.setTitle(fileName);
                        // The notification stays visible while the download runs and after it
                        // completes.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        /* 2) Get download manager */
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        /* 3) Start download */
                        new Thread("File download") {
                            // Runs off the UI thread because it blocks: it polls once a second
                            // until no row for this download is pending or running any more.
                            public void run() {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    request.allowScanningByMediaScanner();
                                }
                                // enqueue returns the id that every later query and lookup uses.
                                long reference = downloadManager.enqueue(request);
                                /* 3.1) Wait for download */
                                DownloadManager.Query unfinished = new DownloadManager.Query().setFilterById(reference)
                                        .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
                                // The query ORs PENDING and RUNNING into one status mask and
                                // filters by the id, so a count of 0 means the download finished,
                                // failed or was removed. An interrupt during the sleep is only
                                // printed, and polling continues.
                                boolean running = true;
                                while (running) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try (Cursor cursor = downloadManager.query(unfinished)) {
                                        running = cursor.getCount() > 0;
                                    }
                                }
                                // getUriForDownloadedFile gives null unless the download completed
                                // successfully, and that null selects the fallback below.
                                Uri result = downloadManager.getUriForDownloadedFile(reference);
                                if (result != null) {
                                    Log.d(logTag, "Download URI:" + result.toString());
                                } else {
                                    Log.e(logTag, "Download URI is NULL");
                                }
                                if (result == null) {
                                    /* 3.2) Fallback */
                                    try (InputStream input = new URL(url).openStream()) {
                                        // The fallback reopens the URL directly, without the
                                        // cookie and user-agent headers, and copies it 4096 bytes
                                        // at a time into a file of the same name. read returns -1
                                        // at the end of the stream, which stops the loop.
                                        DataInputStream inputStream = new DataInputStream(input);
                                        byte[] buffer = new byte[4096];
                                        int length;
                                        File f = new File(getExternalFilesDir(null), fileName);
                                        try (FileOutputStream os = new FileOutputStream(f)) {
                                            while ((length = inputStream.read(buffer)) > 0) {
                                                os.write(buffer, 0, length);
                                            }

                                            os.flush();
                                        }

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.Downloads.TITLE, fileName);
                                            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                                            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                                            values.put(MediaStore.Downloads.SIZE, contentLength);

                                            getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                                        } else {
                                            // Registers the copied file with DownloadManager so it
                                            // appears in the downloads list, marked as
                                            // media-scannable and with a completion notification.
                                            downloadManager.addCompletedDownload(fileName, "Examplo Support Datei", true, mimeType, f.getAbsolutePath(), contentLength, true);
                                        }

                                    } catch (MalformedURLException exc) {
                                        /* malformed url */
                                        android.util.Log.e(logTag, "Fallback download failed", exc);
                                    } catch (IOException exc) {
                                        // Only I/O failures show a toast, which is posted to the
                                        // UI thread because this code runs on the worker thread; a
                                        // malformed URL is only logged.
                                        android.util.Log.e(logTag, "Fallback download failed", exc);
                                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Download fehlgeschlagen", Toast.LENGTH_LONG).show());
                                    }
                                }
                            }
                        }.start();
                    }
                } else {
                    // From Android Q on, this activity writes nothing itself; WebBrowserActivity
                    // receives the URL.
                    Intent intent = new Intent(WebActivity.this, WebBrowserActivity.class);
                    intent.putExtra("urlInfo", url);
                    startActivity(intent);
                }
            }
        });

        hasCaptureFile();
        Log.d("TestExternalStorage", String.format("%s", hasCaptureFile()));

        /* WebView settings */
        webView.getSettings().setSupportMultipleWindows(true);
        // JavaScript, DOM storage and pop-up windows are enabled for the device's web interface.
        // File access is on, but scripts loaded from file URLs may not read other files or
        // origins. Built-in zoom is off, and the page is laid out at device width without overview
        // mode.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);

        /* Load ip address */
        netmanAddress = getIntent().getExtras().getString("NetmanAdress");
        // Appends port 23231 and a trailing slash to the host from the extra; navigation later
        // overwrites this same url field.
        url = "http://" + netmanAddress + ":" + "23231/";
        webView.loadUrl(url);

        handleBundle(savedInstanceState);
    }

    /* onPause state: a dialog over the page, such as the permission request, only pauses it */
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    /* onStop state: the page is closed once it is left */
    protected void onStop() {
        super.onStop();
        // Because finish() runs here, switching to a mail app, to WebBrowserActivity or to any
        // other app ends this activity, and coming back creates it anew with a fresh page load.
        finish();
    }

    /* onResume state */
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

    /* onSaveInstanceState state */
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }
}
