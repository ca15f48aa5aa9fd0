/*
 * Drives the app under Robolectric from the DLOC list's web button to WebActivity's WebView, then
 * checks three things: an HTTP error on a request that is not for the main frame, a pause, and a
 * download, which must go to WebBrowserActivity and from there out as an ACTION_VIEW intent for
 * the same URL.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import host.LivestreamHost;

import java.util.Map;

import netman.NetmanStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Test
    public void webButtonOpensTheNetmansPageAndADownloadGoesToABrowser() throws Exception {
        // NetmanStandIn is AutoCloseable, so the try block closes its sockets and device threads
        // even when an assertion fails.
        try (NetmanStandIn netman = Live.netman()) {
            LivestreamService service = Live.service();
            DlocSelection list = Live.list();
            list.findViewById(R.id.webButton).performClick();
            // Robolectric records the intent that the click started instead of launching it;
            // building WebActivity from that intent and calling setup() runs it through create,
            // start and resume with whatever the list put into the intent.
            ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, shadowOf(list).getNextStartedActivity()).setup();
            WebActivity web = controller.get();
            WebView page = web.findViewById(R.id.web_obj);
            assertEquals("http://127.0.0.1:23231/", shadowOf(page).getLastLoadedUrl());

            // a missing picture of the page leaves the page as it is
            WebResourceRequest favicon = new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse("http://127.0.0.1:23231/favicon.ico"); }
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            };
            // The client's handler is called directly with a request that is not for the main
            // frame and with a response that has no body stream.
            shadowOf(page).getWebViewClient().onReceivedHttpError(page, favicon, new WebResourceResponse("text/html", "UTF-8", null));
            assertNull(shadowOf(page).getLastLoadData());
            // a dialog over the page, such as the storage permission request, only pauses it
            controller.pause();
            assertFalse(web.isFinishing());
            controller.resume();

            String file = "http://127.0.0.1:23231/support/logs.zip";
            // The arguments are, in DownloadListener's order, URL, user agent, content
            // disposition, MIME type and content length.
            shadowOf(page).getDownloadListener().onDownloadStart(file, "Livestream", "attachment", "application/zip", 1234);
            Intent download = shadowOf(web).getNextStartedActivity();
            assertEquals(WebBrowserActivity.class.getName(), download.getComponent().getClassName());
            // WebBrowserActivity is built from the recorded intent as well, so that the intent it
            // starts in turn can be read back.
            WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, download).setup().get();
            Intent view = shadowOf(browser).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(file, view.getDataString());
            // Sends message 9 to the service's messenger and idles the main looper, so the service
            // ends inside the try block, before the NetMan object closes.
            LivestreamHost.stopService(service);
        }
    }
}
