/*
 * Shows one in-app message full screen in a web view, loading it according to the message type:
 * image bodies are wrapped in generated HTML, HTML bodies are loaded inline, and anything else is
 * opened as a URL with JavaScript enabled. For URL messages the action bar shows back and forward
 * items whose enabled state follows the web view history. Link loads go through an optional
 * app-supplied override that can resume the load, stop it, or launch a deep link. The web view is
 * created once and moved into the new container after a configuration change, so its page survives
 * rotation.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Displays the in-app message inside a webview.
 */
public class SMViewActivity extends BaseActivity {
        //Container for the view
        RelativeLayout container;
        //Webview containing the message content
        SMWebView webView;

        /**
         * Check if the given URL should be handled by the predefined webview actions.
         * @param url Url to analyse or manage.
         * @param activity Activity hosting the webview.
         * @return true if the navigation was stopped and handled here.
         */
        boolean checkAndManageDeepLink(String url, Activity activity) {
                SMWebViewNavigationOption option;
                SMWebViewNavigationOverride override = SMManager.webViewNavigationOverride;

                // Without an override every URL returns false and the web view handles the load
                // itself.
                if (override != null) {
                        try {
                                option = override.shouldHandleURL(activity, url);
                        } catch(Exception e) {
                                SMLogger.error("SM_SDK", "An error occured while handling the URL", e);
                                // An override that throws falls back to normal navigation instead
                                // of blocking the link.
                                option = SMWebViewNavigationOption.ResumeNavigation;
                        }

                        switch(option) {
                                case ResumeNavigation:
                                        return false;

                                // No break: after the view intent is started, control falls
                                // through to StopNavigation, so the activity also finishes and
                                // true is returned.
                                case StopNavigationAndExecuteDeeplink:
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        activity.startActivity(intent);
                                case StopNavigation:
                                        activity.finish();
                                        return true;
                        }
                }

                return false;
        }

        /**
         * Setup the webview container and add the webview inside.
         */
        void createContent() {
                // Looked up on every call, because onConfigurationChanged sets a fresh layout with
                // a new container.
                container = findViewById(R.id.sm_view_container);

                // A web view kept from before a configuration change is reused as is, so its page
                // and history remain; only the first call creates and loads one.
                if (webView == null) {
                        RelativeLayout.LayoutParams params = getLayoutParams();
                        webView = getWebView();
                        webView.setLayoutParams(params);

                        // Load content based on in-app message type
                        if (message != null) {
                                if (message.type == SMMessageType.Image) {
                                        webView.loadImage(message.body);
                                } else if (message.type == SMMessageType.Html) {
                                        // The body is Base64-encoded to match the "base64"
                                        // encoding argument, so its characters reach the page
                                        // unchanged.
                                        webView.loadData(Base64.encodeToString(message.body.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
                                } else {
                                        // Script, DOM storage and the two clients are set only for
                                        // URL messages, so image and HTML content is not routed
                                        // through checkAndManageDeepLink.
                                        webView.getSettings().setJavaScriptEnabled(true);
                                        webView.getSettings().setDomStorageEnabled(true);
                                        webView.setWebChromeClient(getWebChromeClient());
                                        webView.setWebViewClient(getWebViewClient());
                                        webView.loadUrl(message.body);
                                }
                        }
                }

                // Reattaches the view on every call; onConfigurationChanged detaches it first,
                // because adding a view that still has a parent throws.
                container.addView(webView);
        }

        WebViewClient getWebViewClient() {
                final Activity activity = this;
                WebViewClient webViewClient;

                // Below API 24 the web view calls the String overload of shouldOverrideUrlLoading,
                // and from 24 on the WebResourceRequest overload, so each branch overrides the one
                // that will be called.
                if (getDeviceManager().getApiLevel() < Build.VERSION_CODES.N) {
                         webViewClient = new WebViewClient() {
                                 @Override
                                 public void onLoadResource(WebView view, String url) {
                                         // Fires for every resource load, which keeps the back and
                                         // forward icons in step with the history as pages change.
                                         enableNavigationIcons();
                                 }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        // Returning true stops the web view from loading the URL
                                        // itself.
                                        if (checkAndManageDeepLink(url, activity)) {
                                                return true;
                                        }
                                        return super.shouldOverrideUrlLoading(view, url);
                                }
                        };
                } else {
                         webViewClient = new WebViewClient() {

                                @Override
                                public void onLoadResource(WebView view, String url) {
                                        enableNavigationIcons();
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                        String url = request.getUrl().toString();
                                        // Same handling as the older client, with the URL taken
                                        // from the request.
                                        if (checkAndManageDeepLink(url, activity)) {
                                                return true;
                                        }
                                        return super.shouldOverrideUrlLoading(view, request);
                                }
                        };
                }

                return webViewClient;
        }

        WebChromeClient getWebChromeClient() {
                return new WebChromeClient();
        }

        DeviceInfo getDeviceManager() {
                return new DeviceInfo();
        }
        RelativeLayout.LayoutParams getLayoutParams() {
                return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        SMWebView getWebView() {
                return new SMWebView(this);
        }

        void enableNavigationIcon(int menuId, boolean enable) {
                // Enabled items are tinted with color, disabled ones with disabledColor.
                final int color = enable ? this.color : disabledColor;

                // Until a menu has been stored in actionBarMenu, page loads update nothing.
                if (actionBarMenu != null) {
                        MenuItem item = actionBarMenu.findItem(menuId);
                        item.setEnabled(enable);
                        // From Android Q the ColorFilter object form is used; earlier levels use
                        // the color-and-mode overload, which Q deprecates.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                item.getIcon().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                        } else {
                                item.getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        }
                }
        }

        void enableNavigationIcons() {
                if (webView != null) {
                        // Each arrow is enabled only when the web view has history in that
                        // direction.
                        enableNavigationIcon(R.id.sm_action_navigation_back, webView.canGoBack());
                        enableNavigationIcon(R.id.sm_action_navigation_forward, webView.canGoForward());
                }
        }

        void navigateBack() {
                if (webView != null) {
                        webView.goBack();
                }
        }

        void navigateForward() {
                if (webView != null) {
                        webView.goForward();
                }
        }

        void superInitView() {
                super.initView();
        }

        @Override
        void initView() {
                // Base view setup runs before the web view is created and attached.
                superInitView();

                createContent();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState, R.layout.activity_view);
        }

        public boolean superOnCreateOptionsMenu(Menu menu) {
                return super.onCreateOptionsMenu(menu, R.menu.menu_view);
        }
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                boolean result = superOnCreateOptionsMenu(menu);

                // Navigation items are shown only for URL messages, the only type loaded with the
                // navigation client.
                if (message != null && message.type == SMMessageType.Url) {
                        menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);
                }

                return result;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int id = item.getItemId();

                // Home finishes and returns at once; the other branches still hand the item to the
                // base handler.
                if (id == android.R.id.home){
                        finish();
                        return true;
                } else if (id == R.id.sm_action_navigation_back) {
                        navigateBack();
                } else if (id == R.id.sm_action_navigation_forward) {
                        navigateForward();
                } else {
                        // Any other item id is treated as a message button action.
                        executeButtonAction(id);
                }

                return superOnOptionsItemSelected(item);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig){
                //this method overrides the basic behavior when a configuration change occurs
                //such as a orientation change. This way we make sure the layout is completely
                //reset when such a config update happens.
                //when orientation changes, we remove the webview from the view
                if (webView != null) {
                        // Detached because the same view is attached to the container of the
                        // layout set below, and the old container would otherwise still hold it.
                        container.removeView(webView);
                }

                superOnConfigurationChanged(newConfig);
                // Handling the change here means the activity is not recreated, so the layout is
                // reset by hand and initView rebuilds it around the kept web view.
                setContentView(R.layout.activity_view);

                initView();

        }

        void superOnSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
        }
        @Override
        protected void onSaveInstanceState(Bundle outState) {
                superOnSaveInstanceState(outState);

                if (webView != null) {
                        // Stores the web view's back and forward history in the bundle so it can
                        // be restored after recreation.
                        webView.saveState(outState);
                }
        }

        void superOnRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
        }
        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                superOnRestoreInstanceState(savedInstanceState);

                // Skipped when no web view has been created yet.
                if (webView != null) {
                        webView.restoreState(savedInstanceState);
                }
        }
}
