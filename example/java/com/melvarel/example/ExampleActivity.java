/*
 * Builds a vertical layout and lets the SDK display any push message carried by the launching
 * intent. It then adds one in-app content fragment per content type, each in its own frame. The
 * in-app content live data is observed with this activity as owner, so every fragment refreshes
 * whenever the SDK publishes new counts, and only while the activity is active.
 */
package com.melvarel.example;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.melvarel.sdk.SMContentType;
import com.melvarel.sdk.SMInAppContentFragment;
import com.melvarel.sdk.SMManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a push opened from a notification, and the in-app contents of the category "home", one
 * fragment per content type, refreshed when new contents arrive.
 */
public class ExampleActivity extends FragmentActivity {
    /**
     * Package-visible so ExampleRun can check and print each fragment; filled in the same order as
     * SMContentType.values().
     */
    final List<SMInAppContentFragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        SMManager.getInstance().checkAndDisplayMessage(getIntent(), this);

        for (SMContentType type : SMContentType.values()) {
            FrameLayout frame = new FrameLayout(this);
            // A fragment transaction attaches to a container by view id, and a frame created in
            // code has none until one is set here.
            frame.setId(View.generateViewId());
            layout.addView(frame);
            SMInAppContentFragment fragment = SMInAppContentFragment.newInstance(type, "home", -1);
            getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commit();
            fragments.add(fragment);
        }
        SMManager.getInstance().getObserverManager().getInAppContentLiveData().observe(this, counts -> {
            for (SMInAppContentFragment fragment : fragments) {
                fragment.refresh();
            }
        });
    }
}
