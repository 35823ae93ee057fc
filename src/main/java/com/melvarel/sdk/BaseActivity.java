package com.melvarel.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * SMViewActivity's parent: reads the message from the intent, titles the action bar with it and
 * adds one menu item per button (item id Menu.FIRST + button index, clear of the R.id values).
 */
class BaseActivity extends Activity {
    SMInAppMessage message;
    int color = Color.WHITE;
    int disabledColor = Color.GRAY;
    Menu actionBarMenu;

    /**
     * The message is marked as seen (which sends the opened event once) on the first creation
     * only, not when the activity is recreated.
     */
    void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        message = (SMInAppMessage) getIntent().getSerializableExtra("SMInAppMessage");
        setContentView(layout);
        initView();
        if (savedInstanceState == null && message != null) {
            new LocalBroadcaster().sendLocalBroadcast(this, new Intent("SMEventWillDisplayNotification"));
            SMManager.getInstance().setInAppMessageAsSeen(message);
        }
    }

    void initView() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && message != null) {
            actionBar.setTitle(message.title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    boolean onCreateOptionsMenu(Menu menu, int menuRes) {
        getMenuInflater().inflate(menuRes, menu);
        actionBarMenu = menu;
        if (message != null && message.buttons != null) {
            for (int i = 0; i < message.buttons.length; i++) {
                menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, message.buttons[i].label)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return true;
    }

    void executeButtonAction(int itemId) {
        int index = itemId - Menu.FIRST;
        if (message != null && message.buttons != null && index >= 0 && index < message.buttons.length) {
            SMManager.getInstance().executeButtonAction(this, message.buttons[index], message);
            finish();
        }
    }

    @Override
    public void finish() {
        new LocalBroadcaster().sendLocalBroadcast(this, new Intent("SMEventWillDismissNotification"));
        super.finish();
    }

    boolean superOnOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    void superOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
