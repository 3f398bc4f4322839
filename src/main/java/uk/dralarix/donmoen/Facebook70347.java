/*
 * Web view activity that loads one of three things: a bundled asset page named by an intent extra,
 * a saved WebView state, or a start URL from string resources. It pauses and resumes the WebView
 * and cookie syncing with the activity. BrowserViewClient sends each navigation request through
 * handleUrl. handleUrl passes internal links and the tel, sms, mailto, geo, market and YouTube
 * schemes to other apps, and lets ordinary pages load in place. The client also tracks currentUrl
 * and the refresh spinner across page start and finish. BrowserChromeClient answers geolocation
 * prompts and keeps the pending callback in geoCallback and geoOrigin until a permission result or
 * a rationale dialog settles it. An error on the current page blanks the view and offers a retry
 * dialog.
 */
package uk.dralarix.donmoen;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook70347 extends AndromoActivity {

    /**
     * One helper is shared by all instances. shouldShowAds always asks it with "none".
     */
    private static AndromoActivity.ActivityHelper adsHelper = new ActivityHelper();
    int navigationIndex = -1;
    /**
     * Set in onCreateOptionsMenu and null until the menu is built, which is why every use checks
     * it first.
     */
    MenuItem refreshItem;
    /**
     * Last URL whose load started, ignoring about:blank. Refresh reloads it, and showRetryDialog
     * reacts only to errors on this URL.
     */
    private String currentUrl;
    private int pendingIconId = -1;
	/**
	 * Stays false in this class. If it were true, sms links would skip their own branch in
	 * handleUrl. The external branch would then let web URIs load and open everything else as a
	 * parsed intent URI.
	 */
	private boolean externalMode = false;

    //region Geolocation Support
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Holds a geolocation prompt between the request and its answer. onRequestPermissionsResult
     * clears both fields after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    //endregion

    private boolean loading = false;
    /**
     * True between onResume and onPause. showRetryDialog opens its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * Assigned in onCreate and set back to null in onRenderProcessGone, so the other users check
     * it for null.
     */
    WebView webView;

    @Override
    protected final boolean isNavigationDrawerEnabled() {
        return false;
    }

    /**
     * False here, so every geolocation prompt is denied at once. zoomEnabled turns on zoom
     * support, overview mode and wide viewport together in onCreate.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name and calls it. If the method is missing,
     * can't be reached or throws, the exception is swallowed and the call quietly does nothing.
     */
    private void invokeWebViewMethod(String methodName) {

        if (this.webView == null)
            return;

        try {
            Method targetMethod = WebView.class.getMethod(methodName);
            targetMethod.invoke(this.webView);

        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        // Class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final  String getActivityType() {
        return "Website";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook70347_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.shouldShowAds(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdHelper.setupBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT, false);
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists this does nothing,
     * and onCreateOptionsMenu applies it later if a load is still running.
     */
    protected final void setRefreshLoading() {
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook70347_activity_title);

        // CookieSyncManager must be created before the getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new BrowserChromeClient());
        // Only turns geolocation on in the WebView settings. Prompts are still answered in
        // BrowserChromeClient.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new BrowserViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Path built from the package name, for example /data/data/uk.dralarix.donmoen/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and the third-party cookie setting exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is passed to any app that can view the URL with its MIME type. If no such app
        // exists, the URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = null;
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("uk.dralarix.donmoen.NAVIGATION_PAGE");

        if ((navigationPage != null) && !navigationPage.equals("")) {
            String url = "file:///android_asset/Facebook70347" + navigationPage;
            webView.loadUrl(url);
        } else {
            // With no navigation page, a recreated activity restores the history saved in
            // onSaveInstanceState, and a first launch loads the string-resource URL.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String content = getString(R.string.Facebook70347_webview_content);
                webView.loadUrl(content);
            }
        }

        // loadAds sets up the same banner in the same contentAdLayout.
        AdHelper.setupBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu was built, the spinner is applied now.
        if (loading)
            setRefreshLoading();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the web history. The activity's own back handling runs only
        // when there is no history or no WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // After an error the WebView holds about:blank while currentUrl still names the
                // failed page, so refresh retries that page. With no URL yet, it falls back to
                // reload.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing while the activity is in
        // the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 1 is the code the geolocation prompt uses, and it is answered only while a
        // prompt is pending. Any other result goes to the superclass.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean granted = true;
            // Granted only when the array is non-empty and every entry is granted. An empty array,
            // as on a cancelled request, counts as denied.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else
                granted = false;

            // The last argument false stops WebView from remembering the answer. Clearing the
            // fields makes any later result for code 1 fall through to the superclass.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;

        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list that onCreate restores when there is no navigation page.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //region Nested Classes
    final class BrowserChromeClient extends WebChromeClient {

        //region Geolocation Support
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geolocation off, each prompt is denied without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // An immediate grant needs both the fine and the coarse permission already granted.
            boolean liveLocationFound =
                    ((android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70347.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                            (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70347.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));

            if (liveLocationFound) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so onRequestPermissionsResult, or the dialog below, can answer the prompt
            // later.
            geoCallback = callback;
            geoOrigin = origin;

            // Asks at once unless the system wants a rationale for either permission. In that case
            // a dialog explains first: OK asks, while Cancel or dismissing denies.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook70347.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Facebook70347.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Facebook70347.this, locationPermissions, 1);

            } else {
                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Facebook70347.this, locationPermissions, 1);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Facebook70347.this).setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener).create().show();
            }
        }
        //endregion

        @Override
        public final void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size. An estimate of 5,000,000 bytes gives a 10,000,000
            // byte quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    final class BrowserViewClient extends WebViewClient {

        /**
         * Last URL that handleUrl recorded or sent to an app. Reaching about:blank routes back to
         * it.
         */
        String lastRequestedUrl = "";

        /**
         * Only errors for currentUrl count, and errors for other URLs are ignored. The page is
         * swapped for about:blank, and if the activity is resumed and not finishing, a dialog
         * offers to reload currentUrl.
         */
        private void showRetryDialog(WebView view, String url) {
            if ((currentUrl != null) && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !Facebook70347.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Facebook70347.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Builds the SMS intent through IntentHelper. Any failure to start it shows a toast and
         * returns false.
         */
        private boolean openIntent(Uri uri, String scheme){
            lastRequestedUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A toastStringId of 0 means a failed launch shows no toast.
         */
        private boolean openIntentOrToast(String intentAction, Uri uri, int toastStringId) {
            lastRequestedUrl = uri.toString();

            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastStringId != 0)
                    Toast.makeText(getApplicationContext(), toastStringId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Branches are tried in order, so an internal link is
         * handled before any scheme is checked.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UriUtils.isInternalLink(uri)) {
                boolean success = IntentHelper.openInternalLink(Facebook70347.this, uri);
                if (!success)
                    Toast.makeText(getApplicationContext(), Facebook70347.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                // Recorded even when opening the link failed, so a later about:blank returns to
                // this link.
                lastRequestedUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // Dial and mailto links show a toast if no app can take them. handleUrl returns
                // true either way, so the WebView never loads these schemes.
                openIntentOrToast(Intent.ACTION_DIAL, IntentBuilder.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!externalMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntent(IntentBuilder.prepare(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                openIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                openIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                openIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                openIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (externalMode) {
				// Parsing or launching an intent URI can fail; such failures are reported with a toast.
				Uri intentUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastRequestedUrl = urlString;
                        return false;
                    }
					
					intentUri = IntentBuilder.parseIntentUri(uri);
					String url2 = intentUri.toString();
					try { IntentHelper.openUrl(view.getContext(), url2); }
                    catch (ActivityNotFoundException ane) 
                        { Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); }
                    lastRequestedUrl = url2;
                    return true;
				} catch (Exception e) {
					// The failure message depends on how far things got: the display form of a web
					// URI, the parsed intent URI if parsing succeeded, or else the raw URI.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = intentUri.toString();
                        return true;
                    }
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastRequestedUrl = urlString;
					return true;
				}
				
            } else if ("file:///android_asset/webkit/".equals(urlString))
                return false;

            else if ("about:blank".equalsIgnoreCase(urlString)) {

                // A jump to about:blank is turned back into the last requested URL. For example, a
                // last URL of mailto:someone is sent to the mail branch again, while an https URL
                // is loaded in the WebView again.
                Uri lastRequestedUri = Uri.parse(lastRequestedUrl);
                boolean isHandled = false;

                if (lastRequestedUri != null) {
                    String lastRequestedScheme = lastRequestedUri.getScheme();
                    isHandled = ("andromo".equals(lastRequestedScheme) || "tel".equals(lastRequestedScheme) ||
                            "mailto".equals(lastRequestedScheme) || "geo".equals(lastRequestedScheme) ||
                            "market".equals(lastRequestedScheme) || "vnd.youtube".equals(lastRequestedScheme) ||
                            "sms".equals(lastRequestedScheme) || "smsto".equals(lastRequestedScheme));
                }

                if (isHandled) {
                    handleUrl(view, lastRequestedUri);
                } else {
                    view.loadUrl(lastRequestedUrl);
                }
                return true;

            } else {
                // Ordinary links are recorded and left for the WebView to load.
                lastRequestedUrl = urlString;
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            // Clears the loading flag and removes the spinner from the refresh item, then flushes
            // cookies.
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

            CookieSyncManager.getInstance().sync();

            // Reaching about:blank clears the back history, so Back after an error page leaves the
            // activity instead of stepping through earlier pages.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

            // about:blank is not recorded, so refresh and the retry dialog still target the page
            // that failed.
            if (!url.equals("about:blank"))
                Facebook70347.this.currentUrl = url;

            loading = true;
            setRefreshLoading();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback. It is given only the failing URL, which goes through the same
            // retry check.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Newer error callback, reduced to the request URL so both overloads share
            // showRetryDialog.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the render process dies, the WebView can't be used again. It is destroyed and
            // nulled, and returning true reports the crash as handled so the app process keeps
            // running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload, which gets a Uri and sends it straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is recorded and blocked rather than loaded.
            if (urlString == null || urlString.equals("")) {
                lastRequestedUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);
            return handleUrl(view, uri);

        }
    }
    //endregion
}
