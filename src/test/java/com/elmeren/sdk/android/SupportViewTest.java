/*
 * Exercises the support view. openSupport and openResource ask the host activity to start
 * SupportViewActivity; startedSupportView builds it, and the tests read the URL its WebView
 * loaded. They check how that URL carries token, device id, language and the merged metadata. They
 * also check how the WebView client drives the spinner and the error view, and how closing reports
 * to the listener and lets polling resume.
 */
package com.elmeren.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SupportViewTest extends SdkTestBase {

    /**
     * Parses the last URL given to the WebView so tests can read host, path and query parameters.
     */
    private static Uri loadedUrl(SupportViewActivity view) {
        return Uri.parse(shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void openSupportLoadsHelpCenterWithMergedMetadata() throws Exception {
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, "Ada", "gold"));
        ElmerenSdk.setLanguage("en");
        ElmerenSdk.setTags(new HashSet<>(Arrays.asList("vip")));
        Map<String, Object> fields = new HashMap<>();
        fields.put("level", 3);
        fields.put("mode", "easy");
        ElmerenSdk.setFields(fields);
        ElmerenSdk.setYoungPlayer(true);

        // The per-call config is merged over the global state: language fr replaces en, tag event
        // joins vip, and field level 7 replaces 3 while mode stays.
        ElmerenSdk.openSupport(activity, new ElmerenConfig("fr", Collections.singleton("event"),
                Collections.singletonMap("level", 7)));
        SupportViewActivity view = startedSupportView();

        Uri url = loadedUrl(view);
        assertEquals("https://localhost/help-center", url.getScheme() + "://" + url.getHost() + url.getPath());
        assertEquals(TOKEN, url.getQueryParameter("token"));
        assertEquals(ElmerenSdk.deviceId, url.getQueryParameter("deviceId"));
        assertEquals("fr", url.getQueryParameter("language"));
        JSONObject unsigned = new JSONObject(url.getQueryParameter("metadata")).getJSONObject("unsigned");
        assertEquals("Ada", unsigned.getJSONObject("player").getString("name"));
        JSONArray tags = unsigned.getJSONArray("tags");
        assertEquals(new HashSet<>(Arrays.asList("vip", "event")),
                new HashSet<>(Arrays.asList(tags.getString(0), tags.getString(1))));
        JSONObject sentFields = unsigned.getJSONObject("fields");
        assertEquals(7, sentFields.getInt("level"));
        assertEquals("easy", sentFields.getString("mode"));
        // setYoungPlayer(true) gives _youngPlayer true and also _privacyMode true, although
        // setPrivacyMode was never called.
        assertTrue(sentFields.getBoolean("_youngPlayer"));
        assertTrue(sentFields.getBoolean("_privacyMode"));
        assertTrue(((WebView) view.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
        assertEquals(Arrays.asList("open"), events);
    }

    @Test
    public void openResourceLoadsItsPageAndHidesSpinnerWhenLoaded() {
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.openResource(activity, "faq");
        SupportViewActivity view = startedSupportView();

        assertEquals("/resources/faq", loadedUrl(view).getPath());
        // No language was set, so the URL carries none.
        assertNull(loadedUrl(view).getQueryParameter("language"));
        View spinner = view.findViewById(R.id.progress_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        WebView webView = view.findViewById(R.id.webview);
        // Calls the client's onPageFinished directly, because Robolectric's WebView loads no page
        // itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void failedMainPageShowsConnectionError() {
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.openSupport(activity);
        SupportViewActivity view = startedSupportView();
        WebView webView = view.findViewById(R.id.webview);
        View errorView = view.findViewById(R.id.error_connection);

        // A failed subresource leaves the error view hidden; only a main-frame failure swaps the
        // WebView for the connection-error text.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error());
        assertEquals(View.GONE, errorView.getVisibility());

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error());
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(view.getString(R.string.connection_error),
                ((TextView) view.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void closeButtonAndBackEndTheViewAndResumeThePoller() throws Exception {
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        ElmerenSdk.openSupport(activity);
        SupportViewActivity view = startedSupportView();
        idleFor(Duration.ofSeconds(5));
        settle();
        // No events request is sent while the view is open, even after five seconds.
        assertTrue(server.getEventsRequests().isEmpty());

        // The close button finishes the activity and fires onClose.
        view.findViewById(R.id.close_button).performClick();
        assertTrue(view.isFinishing());
        assertEquals(Arrays.asList("open", "close"), events);
        // Polling resumes after close: a request arrives within a few seconds of looper time.
        idleUntil(() -> !server.getEventsRequests().isEmpty(), Duration.ofSeconds(1));
        assertEquals(1, server.getEventsRequests().size());

        ElmerenSdk.openResource(activity, "faq");
        SupportViewActivity second = startedSupportView();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        ElmerenSdk.close();
        // Back plus the close call that follows it add only one close event between them.
        assertEquals(Arrays.asList("open", "close", "open", "close"), events);
    }

    @Test
    public void openSupportBeforeInitializeStartsNothing() {
        // Without initialize, openSupport starts no activity and calls no listener.
        ElmerenSdk.openSupport(activity);
        idleFor(Duration.ZERO);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(), events);
    }

    /**
     * A minimal request whose only varying part is isForMainFrame, the value that decides whether
     * the error view appears.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/help-center"); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host-lookup failure, the error a device without a connection produces.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
