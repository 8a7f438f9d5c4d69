/*
 * Builds the page URL from the SupportViewConfiguration and loads it into the layout's WebView,
 * hiding the spinner once loading finishes and swapping in the error view when the page itself
 * fails. The close button and the back key both go through ElmerenSdk.close.
 */
package com.elmeren.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Shows a support page of the organisation's domain in a WebView. Started by ElmerenSdk with a
 * SupportViewConfiguration as the intent extra "config".
 */
public class SupportViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_view);
        // A WeakReference lets ElmerenSdk reach the open view without keeping the activity alive
        // after it is destroyed.
        ElmerenSdk.supportActivity = new WeakReference<>(this);

        SupportViewConfiguration config = (SupportViewConfiguration) getIntent().getSerializableExtra("config");
        WebView webView = findViewById(R.id.webview);
        View spinner = findViewById(R.id.progress_spinner);
        View errorView = findViewById(R.id.error_connection);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself counts. A failed image or script leaves the page shown.
                if (request.isForMainFrame()) {
                    ElmerenSdk.logError("Support page failed to load: " + error.getDescription());
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Closing goes through ElmerenSdk rather than finish(), so the button and the back key end
        // the view the same way.
        findViewById(R.id.close_button).setOnClickListener(v -> ElmerenSdk.close());

        webView.loadUrl(buildUrl(config));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the platform's default finish does not run here.
        ElmerenSdk.close();
    }

    private static String buildUrl(SupportViewConfiguration config) {
        try {
            String utf8 = StandardCharsets.UTF_8.name();
            StringBuilder url = new StringBuilder("https://")
                    .append(URLEncoder.encode(config.domain, utf8))
                    .append(config.path)
                    .append("?token=").append(URLEncoder.encode(config.token, utf8))
                    .append("&deviceId=").append(URLEncoder.encode(config.deviceId, utf8));
            // The language parameter is left out when there is no override, while metadata is
            // always sent.
            if (config.language != null) {
                url.append("&language=").append(URLEncoder.encode(config.language, utf8));
            }
            // URLEncoder form-encodes the JSON, so {"level":12} becomes %7B%22level%22%3A12%7D and
            // spaces become "+".
            url.append("&metadata=").append(URLEncoder.encode(config.metadata, utf8));
            return url.toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }
    }
}
