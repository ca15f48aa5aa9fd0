/*
 * Passes the URL from the "urlInfo" extra to whichever app handles ACTION_VIEW for it, right after
 * setting its own layout.
 */
package de.dordefen.livestream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class WebBrowserActivity extends Activity {

    WebView webView;
    String urlInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nativebrowser);
        webView = (WebView)this.findViewById(R.id.ext_web_obj);

        urlInfo = getIntent().getExtras().getString("urlInfo");
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlInfo));
        startActivity(intent);
    }

}
