/*
 * Base dialog fragment that shows a filtered list of in-app contents for one category and type,
 * either embedded or as a full-screen dialog. initialiseFragment stores type, category and count
 * both in fields and in the arguments bundle, and onCreateView reads them back from the arguments.
 * In synchronous mode the contents are read from the cache at once; when
 * SMManager.loadCacheAsynchronously is set, the list starts empty and is filled by
 * InAppContentManager.loadContents callbacks in onViewCreated, refresh or show. Subclasses build
 * the layout in getInitialisedView and redraw it in executeRefresh. The fullScreen flag is set by
 * the show overloads, saved with the instance state, and decides whether the close button appears.
 */
package com.melvarel.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Hashtable;

abstract class BaseInAppContentFragment extends DialogFragment {
    static final String CONTENT_TYPE = "ContentType";
    static final String CONTENT_CATEGORY = "ContentCategory";
    static final String CONTENT_COUNT = "ContentCount";
    final String CONTENT = "Content";
    final String IS_FULL_SCREEN = "IsFullScreen";
    /**
     * Maximum number of contents passed to filterContents, where -1 means no limit.
     */
    int count = 1;
    ArrayList<SMInAppContent> contents = null;
    SMContentType type = null;
    String category = null;
    boolean fullScreen = false;

    /**
     * type must not be null because getValue is called on it. Storing the values in the arguments
     * as well as the fields lets a recreated fragment recover them in onCreateView.
     */
    static void initialiseFragment(BaseInAppContentFragment fragment, SMContentType type, String category, int count) {
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_TYPE, type.getValue());
        bundle.putString(CONTENT_CATEGORY, category);
        bundle.putInt(CONTENT_COUNT, count);
        fragment.setArguments(bundle);
        fragment.count = count;
        fragment.category = category;
        fragment.type = type;
        // With asynchronous loading the list starts empty and is filled by a later loadContents
        // callback. Otherwise it is filtered from the cache right away.
        if (SMManager.loadCacheAsynchronously) {
            fragment.contents = new ArrayList<>();
        } else {
            fragment.contents = fragment.getInAppContentManager().getContents(category, type, count);
        }
    }

    ButtonFactory getButtonFactory() {
        return new ButtonFactory();
    }

    public String getContentCategory() {
        return category;
    }

    /**
     * Returns the size of the held list, which can be smaller than the requested count.
     */
    public int getContentCount() {
        if (contents == null) {
            return 0;
        }
        return contents.size();
    }

    public SMContentType getContentType() {
        return type;
    }

    EventPushOpenedEvent getEventPushOpened(String id, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        return new EventPushOpenedEvent(id, data, displayMode);
    }

    abstract void executeRefresh(View view);

    InAppContentManager getInAppContentManager() {
        return new InAppContentManager();
    }

    abstract View getInitialisedView(LayoutInflater inflater, ViewGroup viewGroup);

    DeviceEventSender getWebServiceManager() {
        return new DeviceEventSender();
    }

    public boolean hasContent() {
        return contents != null && contents.size() > 0;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Arguments override the fields, so a fragment recreated by the system gets back its type,
        // count and category.
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = SMContentType.fromInteger(arguments.getInt(CONTENT_TYPE));
            count = arguments.getInt(CONTENT_COUNT);
            category = arguments.getString(CONTENT_CATEGORY);
        }
        // A non-null bundle means the fragment is being recreated. The saved list is restored only
        // in synchronous mode, matching onSaveInstanceState, which stores it only then.
        if (bundle != null) {
            fullScreen = bundle.getBoolean(IS_FULL_SCREEN);
            if (SMManager.loadCacheAsynchronously) {
                contents = new ArrayList<>();
            } else {
                contents = (ArrayList<SMInAppContent>) bundle.getSerializable(CONTENT);
            }
        }
        View view = null;
        // Without a type, no layout is built and a null view is returned.
        if (type != null) {
            try {
                view = getInitialisedView(layoutInflater, viewGroup);
                if (fullScreen) {
                    ImageButton imageButton = view.findViewById(R.id.sm_close_button);
                    // The close button appears only when the fragment is shown as a full-screen
                    // dialog.
                    imageButton.setVisibility(View.VISIBLE);
                    imageButton.setOnClickListener(button -> dismiss());
                }
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "An error occurred while creating the layout of the In App Content fragment", e);
            }
        } else {
            SMLogger.debug("SM_SDK", String.format("No content for the category \"%s\"", category));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean(IS_FULL_SCREEN, fullScreen);
        if (!SMManager.loadCacheAsynchronously) {
            bundle.putSerializable(CONTENT, contents);
        }
        superOnSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Only asynchronous mode loads here, and only when nothing is held yet, as after
        // initialiseFragment leaves an empty list. The callback replaces the list and lets the
        // subclass redraw this view.
        if (!hasContent() && SMManager.loadCacheAsynchronously) {
            getInAppContentManager().loadContents(getContext(), category, type, count, obj -> {
                contents = (ArrayList<SMInAppContent>) obj;
                executeRefresh(view);
            });
        }
    }

    /**
     * Redraws only when the loaded list differs from the held one (ArrayList.equals compares
     * elements in order), the fragment is visible, it has content, and it still has a view. A null
     * result leaves the current list in place.
     */
    public void refresh() {
        try {
            getInAppContentManager().loadContents(getContext(), category, type, count, obj -> {
                ArrayList<SMInAppContent> loaded = (ArrayList<SMInAppContent>) obj;
                if (loaded != null && !loaded.equals(contents)) {
                    contents = loaded;
                    if (isVisible() && hasContent()) {
                        View view = getView();
                        if (view != null) {
                            executeRefresh(view);
                        }
                    }
                }
            });
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while refreshing the In App Content", e);
        }
    }

    /**
     * Only an unseen content sends the opened event. markSeen then flags it, so showing the same
     * object again sends nothing.
     */
    void sendOpenEvent(SMInAppContent content) {
        if (!content.seen) {
            EventPushOpenedEvent eventPushOpened = getEventPushOpened(content.id, content.data, content.displayMode);
            getWebServiceManager().sendEvent(getContext(), eventPushOpened);
            getInAppContentManager().markSeen(getContext(), content);
        }
    }

    /**
     * Always marks the fragment full screen before deciding. In asynchronous mode, the dialog is
     * shown from the load callback only if the filtered list is non-empty. Otherwise the list
     * already held decides.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        fullScreen = true;
        setStyle(STYLE_NO_FRAME, R.style.SMFullScreenDialog);
        if (SMManager.loadCacheAsynchronously) {
            getInAppContentManager().loadContents(getContext(), category, type, count, obj -> {
                contents = (ArrayList<SMInAppContent>) obj;
                if (hasContent()) {
                    superShow(manager, tag);
                } else {
                    SMLogger.debug("SM_SDK", String.format("No content for the category \"%s\"", category));
                }
            });
        } else if (hasContent()) {
            superShow(manager, tag);
        } else {
            SMLogger.debug("SM_SDK", String.format("No content for the category \"%s\"", category));
        }
    }

    void superOnSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    void superShow(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    int superShow(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    /**
     * Unlike the FragmentManager overload, this reads the cache synchronously even in asynchronous
     * mode. It returns -1 instead of a back stack id when there is nothing to show.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (SMManager.loadCacheAsynchronously) {
            contents = getInAppContentManager().getContents(category, type, count);
        }
        if (hasContent()) {
            fullScreen = true;
            setStyle(STYLE_NO_FRAME, R.style.SMFullScreenDialog);
            return superShow(transaction, tag);
        } else {
            SMLogger.debug("SM_SDK", String.format("No content for the category \"%s\"", category));
            return -1;
        }
    }
}
