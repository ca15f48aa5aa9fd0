package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import host.LivestreamHost;

import netman.NetmanStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Test
    public void webButtonOpensTheNetmansPageAndADownloadGoesToABrowser() throws Exception {
        try (NetmanStandIn netman = Live.netman()) {
            LivestreamService service = Live.service();
            DlocSelection list = Live.list();
            list.findViewById(R.id.webButton).performClick();
            WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            WebView page = web.findViewById(R.id.web_obj);
            assertEquals("http://127.0.0.1:23231/", shadowOf(page).getLastLoadedUrl());

            String file = "http://127.0.0.1:23231/support/logs.zip";
            shadowOf(page).getDownloadListener().onDownloadStart(file, "Livestream", "attachment", "application/zip", 1234);
            Intent download = shadowOf(web).getNextStartedActivity();
            assertEquals(WebBrowserActivity.class.getName(), download.getComponent().getClassName());
            WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, download).setup().get();
            Intent view = shadowOf(browser).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(file, view.getDataString());
            LivestreamHost.stopService(service);
        }
    }
}
