/*
 * Shows web content in a WebView and sends links that are not plain web pages to other apps.
 * onCreate sets up the WebView, installs HtmlChromeClient for storage quota and location prompts
 * and HtmlViewClient for link routing, load errors and progress, then loads a page from an intent
 * extra, from saved state or from a string resource. The clients share the activity's fields:
 * lastUrl is set as pages start and reused by refresh and by the retry dialog, isLoading and
 * refreshItem drive the menu spinner, and geoCallback with geoOrigin hold a pending location
 * request until onRequestPermissionsResult answers it. The lifecycle methods forward pause and
 * resume to the WebView and stop and start cookie syncing.
 */
package uk.dralarix.donmoen;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html162034 extends AndromoActivity {
    /**
     * Request code used by both requestPermissions calls and checked in
     * onRequestPermissionsResult. Any other request that used the value 1 would be treated as the
     * location request.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Fine and coarse location are requested together, and the result counts as granted only if
     * every entry in this array is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so every instance shares it. Here it is used only to decide whether ads are shown.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Answers page requests for storage and location on behalf of the enclosing activity. It reads
     * geolocationEnabled and writes the activity's geoCallback and geoOrigin.
     */
    final class HtmlChromeClient extends WebChromeClient {
        private HtmlChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size and ignores the current quota and the total
            // quota. For example, an estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false and no code in this class assigns it, so as written
            // every prompt takes the final else branch.
            if (Html162034.this.geolocationEnabled) {
                // Both fine and coarse location must already be held before the page gets an
                // immediate answer.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html162034.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html162034.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last argument false means the answer is not remembered, so the page is
                    // asked again on its next location request.
                    callback.invoke(origin, true, false);
                    return;
                } else {
                    // Kept until the permission request result arrives
                    Html162034.this.geoCallback = callback;
                    Html162034.this.geoOrigin = origin;
                    // When neither permission needs a rationale, the system request is made
                    // directly. Otherwise an explanation dialog is shown first, and its OK button
                    // makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html162034.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html162034.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html162034.this, Html162034.locationPermissions, LOCATION_PERMISSION_REQUEST);
                        return;
                    } else {
                        String message = Html162034.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Cancel denies the pending page request, and OK asks the
                                    // system. That answer arrives in onRequestPermissionsResult
                                    // under LOCATION_PERMISSION_REQUEST.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html162034.this.geoCallback.invoke(Html162034.this.geoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html162034.this, Html162034.locationPermissions, LOCATION_PERMISSION_REQUEST);
                                        return;
                                }
                            }
                        };
                        // Pressing Back or tapping outside the dialog cancels it, which denies the
                        // page the same way the Cancel button does, so the pending callback is not
                        // left unanswered.
                        new android.support.v7.app.AlertDialog.Builder(Html162034.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Html162034.this.geoCallback.invoke(Html162034.this.geoOrigin, false, false);
                            }
                        }).create().show();
                        return;
                    }
                }
            } else {
                // Location is turned off for this screen, so the page is refused at once and the
                // refusal is not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
    /**
     * Decides which navigations stay in the WebView, reports load failures and keeps the refresh
     * spinner up to date. lastHandledUrl records the most recent URI it routed and is replayed
     * when the WebView is sent to about:blank.
     */
    final class HtmlViewClient extends WebViewClient {
        String lastHandledUrl = "";

        private HtmlViewClient() {
        }

        /**
         * Acts only when the failing URL equals lastUrl, the page that last started loading, so
         * errors from images or scripts on that page are ignored. The dialog appears only while
         * the activity is resumed and not finishing, because a dialog cannot be shown on an
         * activity that is not in the foreground.
         */
        private void handleLoadError(WebView webView, String failingUrl) {
            if (Html162034.this.lastUrl != null && Html162034.this.lastUrl.equals(failingUrl)) {
                // Replaces the error page with a blank one. onPageStarted does not record
                // about:blank as lastUrl, and onPageFinished clears history for it, so Retry and
                // Back still refer to the real page.
                webView.loadUrl("about:blank");
                if (Html162034.this.isResumed && !Html162034.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html162034.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Html162034.this.lastUrl != null) {
                                webView.loadUrl(Html162034.this.lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before launching, so a failed launch is still remembered. Any exception
         * from building or starting the intent gives a toast and a false result, but handleUrl
         * ignores that result and returns true.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastHandledUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                Html162034.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html162034.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself, because it was sent
         * elsewhere or replaced, and false to let the WebView load it. For example, a mailto URI
         * goes to the mail branch, starts an ACTION_VIEW intent and returns true whether or not an
         * email app exists, so the WebView never tries to load the mailto URI.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            boolean isExternalScheme = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Order matters. App URIs and the fixed schemes are checked first. While
            // externalSchemeHandling is true, its branch takes every other URI, so the asset and
            // about:blank branches run only when it is false.
            if (UriUtils.isInternalLink(uri)) {
                // A failure only shows a toast. The method still returns true, so the WebView does
                // not try to load the app URI as a page.
                if (!IntentHelper.openInternalLink(Html162034.this, uri)) {
                    Toast.makeText(Html162034.this.getApplicationContext(), Html162034.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastHandledUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is rewritten by UriUtils.toDialUri and opened with ACTION_DIAL,
                // which shows the number in the dialer without placing a call.
                startActivityForUri(Intent.ACTION_DIAL, IntentBuilder.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html162034.this.externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentBuilder.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html162034.this.externalSchemeHandling) {
                String convertedUrl = null;
                Uri convertedUri = null;
                // A missing target app gives a toast but still counts as handled. Any other
                // failure in parseIntentUri or openUrl drops to the fallback toasts below.
                try {
                    // UriUtils.isWebUri decides which URIs load normally. These return false
                    // before any conversion is tried.
                    if (UriUtils.isWebUri(uri)) {
                        lastHandledUrl = url;
                        return false;
                    }
                    // If the conversion throws, convertedUri stays null, and the fallback below
                    // shows the original URI in its toast.
                    convertedUri = IntentBuilder.parseIntentUri(uri);
                    convertedUrl = convertedUri.toString();
                    try {
                        try {
                            // ActivityNotFoundException is caught right here, so a missing app
                            // still reaches the return of true with the converted URL recorded.
                            IntentHelper.openUrl(webView.getContext(), convertedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html162034.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastHandledUrl = convertedUrl;
                        return true;
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
                // Reached only after an exception. The toast shows the converted form when the
                // conversion succeeded and the original URI otherwise.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Html162034.this.getApplicationContext(), Html162034.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (convertedUri != null) {
                    Toast.makeText(Html162034.this.getApplicationContext(), Html162034.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                    lastHandledUrl = convertedUrl;
                    return true;
                } else {
                    Toast.makeText(Html162034.this.getApplicationContext(), Html162034.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastHandledUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // Example: if the last handled URI was a tel URI, a navigation to about:blank
                // dials again through handleUrl. If the last one was a page URL, that page is
                // loaded again in the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the previously handled URL instead of showing a blank page
                    Uri lastUri = Uri.parse(lastHandledUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            isExternalScheme = true;
                        }
                    }
                    if (isExternalScheme) {
                        handleUrl(webView, lastUri);
                        return true;
                    }
                    webView.loadUrl(lastHandledUrl);
                    return true;
                }
                // Any other URI loads in the WebView and becomes the one replayed on about:blank.
                lastHandledUrl = url;
                return false;
            }
        }

        /**
         * The URI is recorded before the launch is tried. A messageId of 0 suppresses the toast.
         * handleUrl ignores the false result and still reports the URI as handled.
         */
        private boolean startActivityForUri(String action, Uri uri, int messageId) {
            lastHandledUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html162034.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Html162034.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading state and removes the spinner, then syncs cookies so the page's
            // cookies are written to storage.
            Html162034.this.isLoading = false;
            if (Html162034.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html162034.this.refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Dropping history after the blank error page means the back key cannot return to
                // the failed or blank entry.
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // lastUrl excludes about:blank, so refresh and Retry target the last real page and not
            // the blank page put up after an error.
            if (!url.equals("about:blank")) {
                Html162034.this.lastUrl = url;
            }
            Html162034.this.isLoading = true;
            Html162034.this.setRefreshLoading();
        }

        /**
         * Older callback that passes only the failing URL. Both overloads go through
         * handleLoadError, so the lastUrl filter applies to both.
         */
        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            String url = webResourceRequest.getUrl().toString();
            handleLoadError(webView, url);
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Returning true tells the system the crash was handled, so the app process is not
            // killed. The dead view is destroyed and the field set to null, which the back key,
            // refresh, pause, resume and save-state code check before using it.
            if (Html162034.this.webView != null) {
                Html162034.this.webView.destroy();
                Html162034.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // Passes every request through unchanged, so no response is replaced.
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Newer callback. It routes the request URL through the same handleUrl logic as the
            // String overload.
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed: returning true stops the load, and that value is
            // recorded as lastHandledUrl.
            if (url == null || url.equals("")) {
                lastHandledUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }
    /**
     * Position of this class in the activity_000_classes array. It stays -1 when no entry matches,
     * and it is computed once in onCreate.
     */
    int activityIndex = -1;
    WebView webView;
    private int cachedIndex = -1;
    /**
     * Decides whether schemes without their own branch are opened outside the WebView by
     * handleUrl.
     */
    private boolean externalSchemeHandling = true;
    /**
     * True between onResume and onPause. handleLoadError reads it so that no dialog is shown while
     * the activity is in the background.
     */
    private boolean isResumed;
    MenuItem refreshItem;
    private String lastUrl;
    private boolean isLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Feeds the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected final boolean isNavigationDrawerEnabled() {
        return false;
    }

    @Override
    public final String[] getActivityClassNames() {
        // onCreate reads the same array resource to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html162034_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision is made by the shared static helper.
        return helper.shouldShowAds(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
    }

    /**
     * Swaps the refresh item for a progress layout. Before the menu exists this does nothing, so
     * onCreateOptionsMenu applies it again if a load is already running.
     */
    protected final void setRefreshLoading() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Finds this class's position in the activity list by full name and leaves -1 when it is
        // absent. For example, entry "Html162034" matches "uk.dralarix.donmoen.Html162034".
        if (this.activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = activityClasses.length;
            int index = -1;
            int position = 0;
            while (true) {
                if (position >= length) {
                    break;
                } else if (name.equals(prefix + activityClasses[position])) {
                    index = position;
                    break;
                } else {
                    position++;
                }
            }
            activityIndex = index;
        }
        setActivityTitle(R.string.Html162034_activity_title);
        // Must run before any CookieSyncManager.getInstance call, which onPageFinished, onPause
        // and onResume make.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any load, so the first navigation already passes
        // through the routing and error handling.
        this.webView.setWebChromeClient(new HtmlChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new HtmlViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The compatibility mixed-content mode lets some insecure content load on secure pages.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works, the on-screen zoom buttons stay hidden, and
        // pages start zoomed out to fit a wide viewport.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to an app that handles the URL with its MIME type. If none exists,
        // the URL is passed to IntentHelper.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html162034.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html162034.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("uk.dralarix.donmoen.NAVIGATION_PAGE");
        }
        if (page == null || page.equals("")) {
            // Saved WebView state is restored only when no page extra is present. With an extra,
            // the named page loads fresh even after the activity is recreated.
            if (bundle != null) {
                this.webView.restoreState(bundle);
                return;
            } else {
                this.webView.loadUrl(getString(R.string.Html162034_webview_content));
                return;
            }
        }
        String pageUrl = "file:///android_asset/Html162034" + page;
        this.webView.loadUrl(pageUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the view client can switch the spinner on and off. It stays null until the menu
        // is created.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.isLoading) {
            setRefreshLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key steps back through WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Loading lastUrl, rather than calling reload, retries the real page after an error has
        // replaced it with about:blank. reload is used only when no page has started yet.
        if (menuItem.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                if (this.lastUrl != null) {
                    this.webView.loadUrl(this.lastUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection. A missing method or a failed call is ignored.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // From here on, handleLoadError shows no dialog until onResume sets this back to true.
        this.isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A location request is handled here only while a geolocation callback is pending.
        if (requestCode != LOCATION_PERMISSION_REQUEST || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only when every requested permission was granted
        boolean granted = false;
        // An empty result array, as happens when the request is interrupted, leaves granted false.
        // For example, [GRANTED, DENIED] stops at index 1 and the page is denied.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    index++;
                }
            }
        }
        // The page receives a single answer, and then the pending state is cleared, so later
        // results with this request code go to the superclass.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Writes the WebView's back/forward list into the bundle, which onCreate restores when
            // no page extra is given.
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by name at run time, so a name that does not exist or a call
        // that throws is silently skipped.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
