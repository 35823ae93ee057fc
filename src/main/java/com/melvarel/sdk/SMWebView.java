package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * SMWebView is used with in-app messages; you should never have to use it directly.
 */
class SMWebView extends WebView {

        DeviceInfo getDeviceManager() {
                return new DeviceInfo();
        }

        /**
         * Wraps an image URL in a page that scales it down to fit the view and centers it
         * horizontally and vertically.
         */
        String buildHtml(String url) {
                StringBuilder builder = new StringBuilder();

                builder.append("<!DOCTYPE html>\n");
                builder.append("<html>\n");
                builder.append("<head>\n");
                builder.append("<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' />\n");
                builder.append("<style>\n");
                //initial reset
                builder.append("*{padding:0px;margin:0px}\n ");
                builder.append("html,body{width:100%;height:100%}\n ");
                // Below API 21, centering uses a full-height inline-block pseudo-element. From API
                // 21 it uses absolute positioning at 50% with a -50% translate.
                if (getDeviceManager().getApiLevel() < Build.VERSION_CODES.LOLLIPOP){//for API < 21
                        //css to make sure the image is centered vertically
                        builder.append("div{width: 100%;height: 100%;text-align:center}\n ");
                        builder.append("div:before{content: '';display: inline-block;height: 100%;vertical-align: middle;}\n ");
                        //css to make sure the image is adapted to the size of the screen
                        builder.append("img{max-width: 100%; max-height: 100%; vertical-align:middle}\n");
                        }
                else{
                        //div without displayed value
                        //img max-width,max-height at 100%,
                        //position absolute, display inline-block, top left at 50% and translation of -50% of total value (center)
                        builder.append("div{width: 100%;height: 100%; position:relative;}\n ");
                        builder.append("img{max-width: 100%; max-height: 100%; position:absolute; display:inline-block; top:50%; left:50%; transform:translate(-50%,-50%)}\n");
                }
                builder.append("</style>\n");
                builder.append("</head>\n");
                builder.append("<body>\n");
                builder.append("<div>\n");
                builder.append("<img src='");
                // The URL is HTML-encoded so quotes or angle brackets cannot end the single-quoted
                // src attribute early. A null URL gives an empty src.
                builder.append(url == null ? "" : TextUtils.htmlEncode(url));
                builder.append("'/>\n");
                builder.append("</div>\n");
                builder.append("</body>\n");
                builder.append("</html>");

                return builder.toString();
        }

        /**
         * Set the webview parameters that need or may need to be changed, or just to make sure wanted features aren't enabled by default.
         */
        public void applySettings() {
                WebSettings settings = this.getSettings();

                settings.setBuiltInZoomControls(true);
                settings.setLoadsImagesAutomatically(true);
                settings.setDisplayZoomControls(false);
                // File access is disabled so loaded content cannot open file URLs on the device.
                settings.setAllowFileAccess(false);

                this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);//Scrollbars are drawn over the padding area of the View
                this.setScrollbarFadingEnabled(true);

                // Transparent so the activity background shows around content smaller than the
                // view.
                this.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Draw an image inside this webview
         * @param url A valid url to an image
         */
        public void loadImage(String url) {
                this.loadData(buildHtml(url), "text/html; charset=UTF-8", "UTF-8");
        }

        public SMWebView(Context context) {
                super(context);
        }

        public SMWebView(Context context, AttributeSet attrs) {
                super(context, attrs);
                applySettings();
        }

}
