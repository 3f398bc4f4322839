/*
 * Hosts a WebView that opens a bundled asset page named by the launch intent, a state restored
 * from a saved bundle, or a configured start URL, in that order of preference. The inner chrome
 * client answers page geolocation prompts, keeping a pending callback and origin in fields until
 * onRequestPermissionsResult answers them. The inner web client records the last started page in
 * reloadUrl for refresh and retry, shows a spinner on the refresh item while pageLoading is set,
 * and sends schemes such as tel, mailto and geo to other apps by intent. Lifecycle callbacks pause
 * and resume the WebView and cookie syncing, and the resumed flag decides whether the
 * no-connection dialog may appear.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Facebook70348 extends AndromoActivity
{
   /**
    * Set in onCreate and set to null by onRenderProcessGone once the renderer has died, so every
    * later use checks it for null.
    */
   WebView webView;
   /**
    * Null until onCreateOptionsMenu runs, so setRefreshLoading and onPageFinished check it before
    * changing its action view.
    */
   MenuItem refreshItem;
   /**
    * The most recent page start other than about:blank; refresh loads it, and handleLoadError
    * compares each failing URL against it.
    */
   private String reloadUrl;
   int lastIndex = -1;
   /**
    * True between onResume and onPause; handleLoadError only shows its dialog while this is true.
    */
   private boolean resumed;
   private int savedLevel = -1;
   /**
    * When false, sms links still go out through launchExternalUri and other non-matching links
    * load in the WebView; when true, non-web URIs are resolved and handed to other apps.
    */
   private boolean externalAppsAllowed = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
    * can still show the spinner.
    */
   private boolean pageLoading = false;
   /**
    * With the value given here, onCreate leaves WebView geolocation off and the chrome client
    * denies every prompt.
    */
   private boolean geolocationEnabled = false;
   /**
    * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
    */
   private boolean zoomEnabled = true;
   /**
    * Together with geoOrigin, holds a prompt that is waiting on the system permission dialog;
    * onRequestPermissionsResult answers it and clears both.
    */
   private GeolocationPermissions.Callback geoCallback = null;
   private String geoOrigin = null;
   /**
    * Requested together under request code 1, the code onRequestPermissionsResult matches on.
    */
   private static String[] locationPermissions = {
         Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_COARSE_LOCATION
   };
   /**
    * Static, so one helper is shared by every instance of this activity.
    */
   private static AndromoActivity.ActivityHelper adManager = new AndromoActivity.ActivityHelper();

   /**
    * Looks up a public no-argument WebView method by name and calls it; lookup or invocation
    * failures are swallowed, and nothing happens while webView is null.
    */
   private void invokeWebViewMethod(String method)
   {
      if (webView != null)
      {
         try
         {
            Method m = WebView.class.getMethod(method);
            m.invoke(webView);
         }
         catch (NoSuchMethodException e)
         {
            // some methods may be missing on some platforms
         }
         catch (IllegalAccessException e)
         {
         }
         catch (InvocationTargetException e)
         {
         }
      }
   }

   /**
    * Accepts only file URIs whose path starts with /android_asset/ and which hold no ".." part.
    * getPathSegments decodes each segment, so an encoded slash can hide ".." inside one segment;
    * splitting on both / and \ finds it, e.g. the segment a%2F..%2Fb decodes to a/../b, splits
    * into a, .., b, and the URI is rejected.
    */
   private static boolean isAssetPage(String url)
   {
      Uri uri = Uri.parse(url);
      String path = uri.getPath();
      if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/"))
      {
         return false;
      }
      for (String segment : uri.getPathSegments())
      {
         for (String part : segment.split("[/\\\\]"))
         {
            if ("..".equals(part))
            {
               return false;
            }
         }
      }
      return true;
   }

   @Override
   protected final boolean isNavigationDrawerEnabled()
   {
      return false;
   }

   @Override
   public final String[] getActivityClassNames()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType()
   {
      return "Website";
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Facebook70348_activity_title);
   }

   @Override
   protected final boolean shouldShowAds()
   {
      // Delegates to the shared helper, passing the literal "none".
      return adManager.shouldShowAds(this, "none");
   }

   @Override
   protected final void setupContentView()
   {
      setContentView(R.layout.webview_main);
   }

   /**
    * After the base class loads its ads, attaches a default banner to contentAdLayout, the same
    * set-up onCreate performs.
    */
   @Override
   public final void loadAds()
   {
      super.loadAds();
      LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.setupBannerAd(this, contentLayout, AdConfig.Placement.DEFAULT, false);
   }

   /**
    * Swaps the refresh icon for the progress layout; onPageFinished restores it by setting the
    * action view back to null.
    */
   protected final void setRefreshLoading()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setActivityTitle(R.string.Facebook70348_activity_title);

      // The sync manager has to exist before onPause, onResume and onPageFinished call
      // CookieSyncManager.getInstance.
      CookieSyncManager.createInstance(this);

      webView = (WebView) findViewById(R.id.webView1);

      // Both clients are installed before any load starts, so the first page's prompts, errors and
      // link clicks already reach them.
      webView.setWebChromeClient(new GeolocationChromeClient());
      if (geolocationEnabled)
      {
         webView.getSettings().setGeolocationEnabled(true);
      }

      webView.setWebViewClient(new UrlLoadingWebClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Points WebView databases at the app's own data directory, built from the package name.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      // From API 21 on, secure pages may load insecure content in compatibility mode, and
      // third-party cookies are accepted for this WebView.
      if (Build.VERSION.SDK_INT >= 21)
      {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager cookieManager = CookieManager.getInstance();
         cookieManager.setAcceptThirdPartyCookies(webView, true);
      }

      if (Build.VERSION.SDK_INT > 7)
      {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // Display zoom controls are hidden, so pinch zoom works without the on-screen buttons.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);

      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Hands each download URL and its MIME type to an app that can view it; if none is found,
      // IntentHelper.openUrl is tried instead.
      webView.setDownloadListener(new DownloadListener()
      {
         @Override
         public final void onDownloadStart(String url, String useragent, String filename, String fileType, long filesize)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), fileType);
            try
            {
               startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
               IntentHelper.openUrl(webView.getContext(), url);
            }
         }
      });

      String page = "";
      Intent topIntent = getIntent();
      if (topIntent != null)
      {
         // getStringExtra gives null when the extra is absent, so the check below tests for null
         // as well as empty.
         page = topIntent.getStringExtra("uk.dralarix.donmoen.NAVIGATION_PAGE");
      }

      if (page != null && !page.equals("") && isAssetPage("file:///android_asset/Facebook70348" + page))
      {
         String url = "file:///android_asset/Facebook70348" + page;
         webView.loadUrl(url);
      }
      else if (savedInstanceState != null)
      {
         // Restores the history and page that onSaveInstanceState stored in the same bundle.
         webView.restoreState(savedInstanceState);

      }
      else
      {
         // Fresh start with no usable asset page: load the start URL from string resources.
         webView.loadUrl(getString(R.string.Facebook70348_webview_content));
      }

      final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.setupBannerAd(this, contentLayout, AdConfig.Placement.DEFAULT, false);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // The menu can be built after a load has begun, so the spinner is restored from pageLoading.
      refreshItem = menu.findItem(R.id.refresh);
      if (pageLoading)
      {
         setRefreshLoading();
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back walks the page history first; the activity handles it only when there is no history
      // or the WebView is gone.
      if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
      {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case R.id.refresh:
            if (webView != null)
            {
               // reloadUrl is preferred over reload() because after a load error the view shows
               // about:blank, and reload would only reload that blank page.
               if (reloadUrl != null)
               {
                  webView.loadUrl(reloadUrl);
               }
               else
               {
                  webView.reload();
               }
            }
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Pauses the WebView and cookie syncing while the activity is hidden; clearing resumed stops
      // error dialogs from opening in the background.
      invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Only request code 1 with a stored prompt is handled here; other results go to the base
      // class.
      if (requestCode == 1 && geoCallback != null && geoOrigin != null)
      {
         boolean allGranted = true;
         if (grantResults.length > 0)
         {
            for (int result : grantResults)
            {
               if (result != PackageManager.PERMISSION_GRANTED)
               {
                  allGranted = false;
                  break;
               }
            }
         }
         else
         {
            // An empty result array, as from an interrupted request, counts as a denial.
            allGranted = false;
         }
         // retain is false, so the WebView asks again on the next prompt; clearing the fields
         // stops a later result from answering the same callback twice.
         geoCallback.invoke(geoOrigin, allGranted, false);
         geoCallback = null;
         geoOrigin = null;
      }
      else
      {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;

   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (webView != null)
      {
         // Writes the WebView history into the bundle that onCreate restores from.
         webView.saveState(outState);
      }
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   /**
    * Handles database quota requests and the location prompt flow for pages.
    */
   final class GeolocationChromeClient extends WebChromeClient
   {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // Grants twice the estimated size each time, e.g. an estimate of 5 MB raises the quota to
         // 10 MB.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      /**
       * Denies when geolocation is off, allows at once when both location permissions are held,
       * and otherwise asks the user, showing a rationale dialog first when the system says one is
       * due.
       */
      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
      {
         if (geolocationEnabled)
         {
            if (ContextCompat.checkSelfPermission(Facebook70348.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook70348.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
               callback.invoke(origin, true, false);
            }
            else
            {
               // Stored before asking, because the answer arrives later in
               // onRequestPermissionsResult or in the dialog listeners below.
               geoCallback = callback;
               geoOrigin = origin;
               if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook70348.this, Manifest.permission.ACCESS_FINE_LOCATION)||ActivityCompat.shouldShowRequestPermissionRationale(Facebook70348.this,
                     Manifest.permission.ACCESS_COARSE_LOCATION))
               {
                  String message = getString(R.string.location_permission_request);
   
                  // Cancel denies the stored prompt; OK starts the system request, whose answer
                  // comes back through onRequestPermissionsResult.
                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_NEGATIVE:
                              geoCallback.invoke(geoOrigin, false, false);
                              break;
   
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Facebook70348.this, locationPermissions, 1);
                              break;
                        }
                     }
                  };
   
                  // Dismissing the dialog by back or by touching outside counts as a denial.
                  AlertDialog dialog = new AlertDialog.Builder(Facebook70348.this).
                        setMessage(message).
                        setPositiveButton(android.R.string.ok, listener).
                        setNegativeButton(android.R.string.cancel, listener).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public final void onCancel(DialogInterface dialog)
                           {
                              geoCallback.invoke(geoOrigin, false, false);
                           }
                        }).
                        create();
                  dialog.show();
               }
               else
               {
                  ActivityCompat.requestPermissions(Facebook70348.this, locationPermissions, 1);
               }
            }
         }
         else
         {
            callback.invoke(origin, false, false);
         }
      }
   }

   /**
    * Tracks loading state and errors, and decides which links stay in the WebView and which go to
    * other apps.
    */
   final class UrlLoadingWebClient extends WebViewClient
   {
      /**
       * The last link handled by the override logic, including those sent to other apps; an
       * about:blank load uses it to return to or re-dispatch that link.
       */
      String lastUrl = "";

      @Override
      public final void onLoadResource(WebView view, String url)
      {
      }

      @Override
      public final void onPageFinished(WebView view, String url)
      {
         pageLoading = false;
         if (refreshItem != null)
         {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
         }

         // Flushes cookies to storage after each page finishes.
         CookieSyncManager.getInstance().sync();

         // The blank page loaded after an error is wiped from history here, so back does not step
         // onto it.
         if (url.equals("about:blank"))
         {
            view.clearHistory();
         }
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // about:blank is skipped so refresh and retry still target the real page.
         if (!url.equals("about:blank"))
         {
            reloadUrl = url;
         }
         pageLoading = true;
         setRefreshLoading();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         // Both error callbacks funnel into handleLoadError, which decides whether the failure
         // matters.
         handleLoadError(view, failingUrl);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         // This callback also fires for sub-resources; handleLoadError only acts when the URL
         // equals reloadUrl.
         handleLoadError(view, request.getUrl().toString());
      }

      /**
       * Returning true tells the system the crash was handled, so the app process is kept. From
       * here on webView is null, and the null checks in invokeWebViewMethod, refresh,
       * onKeyDown and onSaveInstanceState depend on that.
       */
      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
      {
         // From here on webView is null, and the null checks elsewhere depend on that; returning
         // true keeps the app process alive.
         if (webView != null)
         {
            webView.destroy();
            webView = null;
         }

         return true;
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
         // Newer platforms pass a request; its URI goes through the same handling as the string
         // form.
         return handleUrlOverride(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // Null or empty URLs are not parsed; returning true blocks the load.
         if (url != null && !url.equals(""))
         {
            return handleUrlOverride(view, Uri.parse(url));
         }

         lastUrl = url;
         return true;
      }

      /**
       * Builds an SMS intent from the URI and scheme; any failure shows a toast and returns false.
       * lastUrl is set first so a later about:blank can re-dispatch the link.
       */
      private boolean launchExternalUri(Uri u, String scheme)
      {
         lastUrl = u.toString();
         boolean success = false;
         try
         {
            Intent i = IntentHelper.createSmsIntent(u, scheme);
            startActivity(i);
            success = true;
         }
         catch (Exception e2)
         {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }

         return success;
      }

      /**
       * Starts an intent for the action and data; on any failure a toast is shown unless errorId
       * is 0, and false is returned.
       */
      private boolean launchIntent(String action, Uri data, int errorId)
      {
         boolean launched = false;
         lastUrl = data.toString();
         try
         {
            Intent i = new Intent(action, data);
            startActivity(i);
            launched = true;
         }
         catch (Exception ex)
         {
            if (errorId != 0)
            {
               Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
            }
         }

         return launched;
      }

      /**
       * Only a failure of the page named by reloadUrl counts: it is replaced with about:blank, and
       * a retry dialog appears if the activity is in the foreground and not finishing. Retry
       * reloads reloadUrl, which the blank page did not overwrite.
       */
      private void handleLoadError(final WebView view, String url)
      {
         if (reloadUrl != null && reloadUrl.equals(url))
         {
            view.loadUrl("about:blank");

            if (resumed && !isFinishing())
            {
               AlertDialog.Builder alert = new AlertDialog.Builder(Facebook70348.this);
               alert.setTitle("No Internet connection");
               alert.setMessage("Please check your connection and try again.");
               alert.setPositiveButton("Retry", new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     if (reloadUrl != null)
                     {
                        view.loadUrl(reloadUrl);
                     }
                  }
               });
               alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();
                  }
               });
               AlertDialog noConnAlert = alert.create();
               noConnAlert.show();
            }
         }
      }

      /**
       * Returns true when the link was handled or blocked here, false to let the WebView load it.
       * Internal links are checked first, then fixed schemes, then either resolution to another
       * app or loading in place, depending on externalAppsAllowed.
       */
      private boolean handleUrlOverride(WebView view, final Uri u)
      {
         String originalUrl = u.toString();
         String scheme = u.getScheme();

         if (UriUtils.isInternalLink(u))
         {
            if (!IntentHelper.openInternalLink(Facebook70348.this, u))
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(u)), Toast.LENGTH_SHORT).show();
            }

            lastUrl = u.toString();

            return true;
         }
         else
         {
            // Check URL scheme against the list of schemes supported by
            // mobile apps
         if ("tel".equals(scheme))
         {
            // tel links always go to the dialer, whatever externalAppsAllowed says.
            launchIntent(Intent.ACTION_DIAL, IntentBuilder.prepare(UriUtils.toDialUri(u), 5432), R.string.dialer_not_available);
            return true;
         }

         // With external apps allowed, sms links skip this and fall through to the general
         // resolution below.
         if (!externalAppsAllowed && ("sms".equals(scheme) || "smsto".equals(scheme)))
         {
            launchExternalUri(IntentBuilder.prepare(u, 5432), scheme);
            return true;
         }

         if ("mailto".equals(scheme))
         {
            launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(u, 5418), R.string.no_email_clients_configured);
            return true;
         }
         if ("geo".equals(scheme))
         {
            launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(u, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         if ("market".equals(scheme))
         {
            launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(u, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         if ("vnd.youtube".equals(scheme))
         {
            launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(u, 5383), R.string.no_app_found_to_open_url);
            return true;
         }

         // Web URIs still load in place; anything else is resolved and opened by another app, with
         // a toast if that fails.
         if (externalAppsAllowed)
         {
            String newUrl = null;
            Uri newUri = null; // only needed for error display
            try
            {
               // Web URIs are left for the WebView to load itself.
               if (UriUtils.isWebUri(u))
               {
                  lastUrl = originalUrl;
                  return false;
               }

               // Resolution may throw; the catch below then falls through to the error toast.
               newUri = IntentBuilder.parseIntentUri(u);
               newUrl = newUri.toString();
               try
               {
                  IntentHelper.openUrl(view.getContext(), newUrl);
               }
               catch (ActivityNotFoundException anfe)
               {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = newUrl;
               return true;
            }
            catch (Exception e)
            {
               // fall through to the error toast below
            }

            // The toast shows the most useful form: the trimmed original for a web URI, the
            // resolved URI when resolution succeeded, otherwise the original. A resolved URI also
            // becomes lastUrl.
            if (UriUtils.isWebUri(u))
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(u))), Toast.LENGTH_SHORT).show();
            }
            else if (newUri != null)
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
               lastUrl = newUrl;
               return true;
            }
            else
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(u)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = originalUrl;
            return true;
         }
         else
         {
            // Without external apps, only the WebView's own webkit page and about:blank get
            // special handling.
            if ("file:///android_asset/webkit/".equals(originalUrl))
            {
               // Let the web view load its own internal webkit content.
               return false;
            }

            // about:blank loads after an error page. If lastUrl was a custom scheme, e.g. a tel
            // link, it is handed to handleUrlOverride again; otherwise lastUrl is loaded in place
            // of the blank page.
            if ("about:blank".equalsIgnoreCase(originalUrl))
            {
               Uri lastUri = Uri.parse(lastUrl);
               if (lastUri != null)
               {
                  String lastScheme = lastUri.getScheme();
                  boolean isCustomUrl = ("andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme));

                  if (isCustomUrl)
                  {
                     // "about:blank" is loaded to clear the error message.
                     // If the previous URL was a custom URL scheme, re-process
                     // the custom URL scheme instead of reloading the last URL.
                     handleUrlOverride(view, lastUri);
                     return true;
                  }
               }

               // Load the last URL instead of the blank page.
               view.loadUrl(lastUrl);
               return true;
            }

            // Any other URL loads in the WebView and becomes lastUrl.
            lastUrl = originalUrl;
            return false;
         }
         }
      }
   }
}
