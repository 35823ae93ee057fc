/*
 * newInstance configures the fragment through initialiseFragment, and getInitialisedView inflates
 * the layout and fills it at once with executeRefresh. Each refresh empties the container and
 * stacks one view per content in a vertical layout, with a button for each link under it. It calls
 * sendOpenEvent for each content shown, then wraps the layout in a ScrollView. createContentView
 * picks the view: an ImageView for a downloaded bitmap, otherwise a web view that loads an image
 * URL, inline HTML or a page URL.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Shows in-app contents of one category and type, one under the other, each followed by its
 * links as buttons. Use it as a fragment, or as a full-screen dialog with show().
 */
public class SMInAppContentFragment extends BaseInAppContentFragment {

    public static SMInAppContentFragment newInstance(SMContentType type, String category, int count) {
        SMInAppContentFragment fragment = new SMInAppContentFragment();
        initialiseFragment(fragment, type, category, count);
        return fragment;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.sm_fragment_in_app_content, viewGroup, false);
        executeRefresh(view);
        return view;
    }

    @Override
    void executeRefresh(View view) {
        ViewGroup container = view.findViewById(R.id.sm_content_container);
        // Clearing first keeps repeated refreshes from stacking duplicate views.
        container.removeAllViews();
        Context context = view.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (contents != null) {
            for (SMInAppContent content : contents) {
                layout.addView(createContentView(context, content));
                if (content.links != null) {
                    for (SMLink link : content.links) {
                        Button button = new Button(context);
                        button.setText(link.label);
                        // The lambda captures this link and content, and reads the fragment's
                        // getContext() only when the button is clicked.
                        button.setOnClickListener(v -> getButtonFactory().executeAction(getContext(), link, content));
                        layout.addView(button);
                    }
                }
                sendOpenEvent(content);
            }
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        container.addView(scrollView);
    }

    private View createContentView(Context context, SMInAppContent content) {
        // An Image content without a downloaded bitmap falls through to the web view, which loads
        // its body as an image URL.
        if (content.type == SMContentType.Image && content.image != null) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(content.image);
            return imageView;
        }
        SMWebView webView = new SMWebView(context);
        if (content.type == SMContentType.Image) {
            webView.loadImage(content.body);
        } else if (content.type == SMContentType.Html) {
            // The HTML is base64-encoded so that characters such as # or % in the markup are not
            // taken as URL syntax by loadData.
            webView.loadData(Base64.encodeToString(content.body.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        } else {
            // Url contents, and any other type including a null type, load body as a page with
            // JavaScript on; the plain WebViewClient keeps navigation inside this web view instead
            // of handing links to a browser.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(content.body);
        }
        return webView;
    }
}
