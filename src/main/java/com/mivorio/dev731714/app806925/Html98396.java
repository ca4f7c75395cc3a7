/*
 * Shows bundled HTML content in a WebView inside a MivorioActivity and routes each link the page
 * opens either back into the WebView or out to other apps. onCreate configures the WebView and
 * attaches the inner WebClient and ChromeClient. It then picks what to load: an asset page named
 * by an intent extra, the saved WebView state, or a URL from a string resource. Both
 * shouldOverrideUrlLoading overloads funnel into WebClient.handleUrlOverride, which records the
 * last URL it handled in lastUrl so a later about:blank navigation can repeat or reload it.
 * Geolocation prompts wait in pendingLocationCallback and pendingLocationOrigin until
 * onRequestPermissionsResult (request code 1) or the rationale dialog answers them.
 */
package com.mivorio.dev731714.app806925;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html98396 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    /**
     * -1 means not yet resolved; onCreate fills it from StringResolver only while it still holds
     * -1.
     */
    int adMode = -1;
    WebView webView;
    MenuItem refreshItem;
    private int pendingIndex = -1;
    /**
     * When false, sms/smsto links go through startIntentForUri. When true, they skip that branch
     * and land in the system-handler branch of handleUrlOverride, which opens links outside the
     * WebView when UriUtils says they should not load in it.
     */
    private boolean useSystemHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission flow in
     * ChromeClient; when false, every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
     * the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation prompt from the permission request until it is answered;
     * onRequestPermissionsResult clears this and pendingLocationOrigin after invoking it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;


	
	/**
	 * Shared by all instances; isParentReachable queries it with the key "material".
	 */
	private static ParentChecker appHelper = new ParentChecker();
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}
	
	protected boolean isParentReachable()
	{
		return(appHelper.isReachable(this, "material"));
	}

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return(true);
    }
	
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Html98396_activity_title));
	}	

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }
	

	protected String getActivityTypeForAnalytics()
	{
		return("HTML Archive");
	}

    // Calls a WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String methodName) {
        // Used by onPause and onResume; getMethod only finds public methods with no parameters,
        // and any lookup or invocation failure is swallowed so the lifecycle callback still
        // completes.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    @SuppressWarnings ({"all"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (adMode == -1) {
            adMode = StringResolver.resolveAdMode(this);
        }

        setToolbarTitle(R.string.Html98396_activity_title);

        // CookieSyncManager must exist before onResume, onPause and onPageFinished call
        // getInstance on it, so it is created early in onCreate.
        CookieSyncManager.createInstance(this);

        // The layout chosen in setContentView() must contain webView1; the rest of this class uses
        // webView without further null checks outside invokeWebViewMethod and the refresh handler.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // allow cookies in Lollipop+
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set above API 7 (ECLAIR_MR1).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL and MIME type are offered to any app
        // that can view them.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Handle the case where there's no app to handle the link
                    LinkUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Get the settings from Intent
        Intent currentIntent = getIntent();
        // The extra may be absent (null) or empty, so both cases are checked before using it.
        String navigationPage = "";

        if (currentIntent != null) {
            navigationPage = currentIntent.getStringExtra("com.mivorio.dev731714.app806925.NAVIGATION_PAGE");
        }

        // An explicit page extra wins over saved state; the activity's intent keeps the extra
        // across recreation, so a rotation reloads that page instead of restoring history.
        if (navigationPage != null && !navigationPage.equals("")) {
            String urlLocation = "file:///android_asset/Html98396" + navigationPage;
            webView.loadUrl(urlLocation);
        } else if (savedInstanceState != null) {
            // Restore the state from the old saved instance
            webView.restoreState(savedInstanceState);
        } else {
            // With neither an extra nor saved state, the default URL comes from resources.
            webView.loadUrl(getString(R.string.Html98396_webview_content));
        }
		
		int adLayoutId = R.id.contentAdLayout;
				
        LinearLayout contentLayout = (LinearLayout) findViewById(adLayoutId);
        // Fills the content ad slot; onDelayedAdLoad repeats this same call later.
        AdManager.loadAd(this, contentLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so WebClient can expand and collapse the item as pages start and finish.
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started before the menu existed, updateRefreshItem had nothing to expand, so
        // it is done now.
        if (pageLoading) {
            updateRefreshItem();
        }
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity only handles it when there is no
        // history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection

        int itemId = item.getItemId();
        if (itemId == R.id.refresh){
            if (webView != null) {webView.reload();}
            return true;}

            return(super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a waiting geolocation prompt is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Granted only if at least one result came back and every entry is PERMISSION_GRANTED. An
        // empty array counts as denied, and {GRANTED, DENIED} also gives false.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // The final false tells the WebView not to retain the decision, so the origin will prompt
        // again later.
        pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
        // Clearing both fields sends any later code-1 result, with no prompt waiting, to the
        // superclass.
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history so onCreate can restoreState when no page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private final class WebClient extends WebViewClient {
        /**
         * The last URL handled in place or sent out; handleUrlOverride reads it when the page
         * navigates to about:blank.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            // Null or empty URLs are consumed so the WebView does not try to load them.
            if (url == null || url.equals("")) {
                lastUrl = url;
                result = true;
            } else {
                result = handleUrlOverride(view, Uri.parse(url));
            }

            return (result);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return(super.shouldInterceptRequest(view, url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * API 24+ overload; routes into the same handleUrlOverride as the string version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return (handleUrlOverride(view, request.getUrl()));
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }



        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        /**
         * Returns true when the link was sent outside the WebView or otherwise consumed, and false
         * to let the WebView load it. Checks run in order: app links, tel, sms/smsto, mailto, geo,
         * market, vnd.youtube, useSystemHandler, then about:blank handling. For example, "tel:123"
         * takes the dialer branch and returns true even when no dialer exists, because the
         * helper's result is ignored.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String newLastUrl = uri.toString();
            boolean result;

            if (UriUtils.isAppLink(uri)) {

                // A failed app-link open only shows a toast; the link is still consumed.
                if (!LinkUtils.openAppLink(Html98396.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                result = true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                startActivityForAction(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                result = true;
            } else if (!useSystemHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(UriConverter.convert(uri, 5432), scheme);
                result = true;
            } else if ("mailto".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                result = true;
            } else if (useSystemHandler) {
                Uri newUri = null;
                String newUriString = null;

                try {
                    // Only URIs that UriUtils says should not stay in the WebView are converted
                    // and opened externally; the others load in place and are recorded in lastUrl.
                    if (!UriUtils.shouldLoadInWebView(uri)) {
                        newUri = UriConverter.toExternalUri(uri);
                        newUriString = newUri.toString();

                        try {
                            LinkUtils.openUrl(view.getContext(), newUriString);
                        } catch (ActivityNotFoundException ex) {

                            // Handle the case where there's no app to handle the link
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = newUriString;
                        result = true;
                    } else {
                        lastUrl = newLastUrl;
                        result = false;
                    }
                } catch (Exception e) {
                    // Any exception during conversion or opening is reported by a toast and the
                    // link is consumed. The toast shows the converted URI if conversion finished
                    // before the failure, and otherwise the original one.
                    if (!UriUtils.shouldLoadInWebView(uri)) {
                        if (newUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = newUriString;
                            result = true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = newLastUrl;
                            result = true;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = newLastUrl;
                        result = true;
                    }
                }
            } else if (!"file:///android_asset/webkit/".equals(newLastUrl)) {
                // about:blank is never loaded itself; the scheme of the previous URL in lastUrl
                // decides what happens instead.
                if ("about:blank".equalsIgnoreCase(newLastUrl)) {
                    Uri prevUri = Uri.parse(lastUrl);
                    String previousScheme = null;

                    if (prevUri != null) {
                        previousScheme = prevUri.getScheme();
                    }

                    // A link that was handed to another app is handled again instead of being reloaded
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        // Re-dispatches the earlier external link through the scheme branches
                        // above.
                        handleUrlOverride(view, prevUri);
                        result = true;
                    } else {
                        // For an ordinary page, about:blank is replaced by reloading the last URL
                        // handled.
                        view.loadUrl(lastUrl);
                        result = true;
                    }
                } else {
                    lastUrl = newLastUrl;
                    result = false;
                }
            } else {
                // The internal webkit asset URL is left to the WebView without updating lastUrl.
                result = false;
            }

            return (result);
        }

        /**
         * Records the URI in lastUrl before starting, so a following about:blank can re-dispatch
         * it; a failure shows a toast and returns false.
         */
        private boolean startIntentForUri(Uri uri, String type) {
            boolean result = true;

            lastUrl = uri.toString();

            try {
                Intent intent = LinkUtils.createIntent(uri, type);
                startActivity(intent);
                result = true;
            } catch (Exception ex) {

                // Handle the case where there's no app to handle the link
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                result = false;
            }

            return (result);
        }

        /**
         * A messageResId of 0 suppresses the toast, though every caller here passes a string
         * resource. Like startIntentForUri, it records lastUrl first, even if the start fails.
         */
        private boolean startActivityForAction(String action, Uri data, int messageResId) {
            boolean result;
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }

                result = false;
            }

            return (result);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimate, so an estimated 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // Already-held permissions answer the prompt at once; otherwise the prompt is parked
            // and answered after the request or the dialog.
            if (geolocationEnabled) {

                // Check for location permissions
                if (ContextCompat.checkSelfPermission(Html98396.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html98396.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // The rationale dialog is shown only when Android suggests one for either
                    // permission; otherwise the permissions are requested directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html98396.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html98396.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // Request the necessary permissions immediately
                        ActivityCompat.requestPermissions(Html98396.this, locationPermissions, 1);
                    } else {

                        // Show the permission rationale
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {

                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html98396.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining answers the prompt with a denial without
                                        // requesting any permission.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also counts as a denial.
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        AlertDialog alertDialog = new AlertDialog.Builder(Html98396.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                                .setOnCancelListener(dialogOnCancelListener)
                                .create();
                        alertDialog.show();
                    }
                }
            } else {
                // With geolocation off, the prompt is refused at once and the refusal is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

}
