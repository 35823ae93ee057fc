/*
 * Robolectric tests for in-app contents, built on the SdkTestBase helpers such as sdk, app,
 * settings, startAndRegister, await, settle, bodies and broadcasts. They check that contents and
 * their image are fetched once and cached to disk. They check that the asynchronous lookup waits
 * for an asynchronously loaded cache and filters and orders its results. They also check that
 * marking a content as seen sends one opened event, and that the fragment renders contents both as
 * a dialog and embedded.
 */
package com.melvarel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InAppContentsTest extends SdkTestBase {
    /** Starts with in-app contents on and waits for the fetched image. */
    void startWithContents(boolean apiKey) {
        SMSettings settings = settings(apiKey);
        settings.InAppContentRefreshType = SMInAppRefreshType.Hourly;
        startAndRegister(settings);
        // Both conditions are needed: the list can hold the Image content before its bitmap
        // download finishes.
        await(() -> sdk.getInAppContents("home", SMContentType.Image, 1).size() == 1
                && sdk.getInAppContents("home", SMContentType.Image, 1).get(0).image != null);
    }

    /** The views the fragment shows, one under the other. */
    static ViewGroup shown(SMInAppContentFragment fragment) {
        ViewGroup container = fragment.getView().findViewById(R.id.sm_content_container);
        // Unwraps container, then ScrollView, then the vertical LinearLayout, matching the nesting
        // executeRefresh builds.
        return (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    List<String> opened() {
        List<String> opened = new ArrayList<>(bodies("POST /Events/"));
        // Keeps the POST /Events/ bodies that mention PushOpened, which is how the opened event is
        // sent when the API key mode is off.
        opened.removeIf(b -> !b.contains("PushOpened"));
        return opened;
    }

    @Test
    public void contentsAreFetchedAfterTheFirstSetInfoWithTheirImage() {
        // Registered before start so that the first broadcast is captured.
        List<Intent> received = broadcasts("SMReceivedInAppContent");
        startWithContents(true);

        // One request each shows that the contents and the image are fetched once, not on every
        // lookup.
        assertEquals(1, bodies("GET /api/mobile/v1/sdk/devices/" + sdk.getDeviceId() + "/iac").size());
        assertEquals(1, bodies("GET /images/content.png").size());
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("home", 3);
        assertEquals(counts, received.get(0).getSerializableExtra("SMDataInAppContents"));
        assertEquals(counts, sdk.getObserverManager().getInAppContentLiveData().getValue());
        SMInAppContent html = sdk.getInAppContents("home", SMContentType.Html, 5).get(0);
        assertEquals("iac-html", html.id);
        assertEquals(SMInAppContent.DisplayMode.UntilReplaced, html.displayMode);
        assertEquals(SMLinkAction.url, html.links[0].action);

        // A fresh CacheManager reads the cache from disk, showing that the bitmap survived
        // serialization as PNG bytes.
        CacheManager restarted = new CacheManager();
        restarted.loadAllCaches(app);
        SMInAppContent kept = restarted.getContents("home").stream().filter(c -> c.id.equals("iac-image")).findFirst().get();
        assertNotNull(kept.image);
        assertEquals(32, kept.image.getWidth());
    }

    @Test
    public void theCallbackWaitsForTheCacheAndGetsLiveContentsNewestFirst() {
        CacheManager stored = new CacheManager();
        ArrayList<SMInAppContent> list = new ArrayList<>();
        // Five Html-typed contents are stored; the expected result is b then a, because seen and
        // expired are filtered out, the entry with type 1 does not come back as Html, and b's
        // creation is later than a's.
        for (String json : new String[]{"{\"id\":\"a\",\"creation\":\"2020-01-01T00:00:00.000Z\",\"displayMode\":1}",
                "{\"id\":\"b\",\"creation\":1704067200000}", "{\"id\":\"seen\"}",
                "{\"id\":\"expired\",\"expiration\":\"2000-01-01T00:00:00.000Z\"}", "{\"id\":\"url\",\"type\":1}"}) {
            SMInAppContent content = new SMInAppContent(json.replace("{", "{\"category\":\"home\",\"type\":3,"));
            // Set directly to model a content already seen in an earlier session.
            content.seen = content.id.equals("seen");
            list.add(content);
        }
        stored.addContents(list);
        stored.writeContentCache(app);
        SMSettings settings = settings(false);
        settings.LoadCacheAsynchronously = true;
        sdk.start(settings, app);

        List<String> ids = new ArrayList<>();
        sdk.getInAppContents("home", SMContentType.Html, -1, got -> got.forEach(c -> ids.add(c.id)));
        // Right after start with LoadCacheAsynchronously, the callback has not run yet and the
        // synchronous lookup returns empty.
        assertTrue(ids.isEmpty() && sdk.getInAppContents("home", SMContentType.Html, -1).isEmpty());
        await(() -> !ids.isEmpty());
        assertEquals(List.of("b", "a"), ids);
        // A count of 1 returns only the newest content, 0 returns nothing, and -1 returns all of
        // them.
        assertEquals("b", sdk.getInAppContents("home", SMContentType.Html, 1).get(0).id);
        assertTrue(sdk.getInAppContents("home", SMContentType.Html, 0).isEmpty());
    }

    @Test
    public void seenSendsTheOpenedEventOnceAndKeepsAnOnlyOnceContentForTheSession() {
        startWithContents(false);
        SMInAppContent url = sdk.getInAppContents("home", SMContentType.Url, -1).get(0);
        sdk.setInAppContentAsSeen(url);
        // The second call checks that the opened event is sent only once.
        sdk.setInAppContentAsSeen(url);
        settle();

        assertEquals(1, opened().size());
        assertTrue(opened().get(0).contains("\"PushID\":\"iac-url\",\"IsIAC\":true,\"DisplayMode\":0"));
        // The seen OnlyOnce content is still returned for the rest of this session.
        assertEquals(List.of(url), sdk.getInAppContents("home", SMContentType.Url, -1));
        CacheManager restarted = new CacheManager();
        restarted.loadAllCaches(app);
        // After a reload, seen persists while firstSeenInCurrentSession is transient and resets,
        // so the OnlyOnce content is filtered out.
        assertTrue(new InAppContentManager().filterContents(restarted.getContents("home"), SMContentType.Url, -1).isEmpty());
    }

    @Test
    public void theFragmentShowsContentsFullScreenWithTheirLinksAndACloseButton() {
        startWithContents(false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SMInAppContentFragment fragment = SMInAppContentFragment.newInstance(SMContentType.Html, "home", 5);
        fragment.show(activity.getSupportFragmentManager(), "iac");
        settle();

        assertTrue(fragment.getDialog().isShowing());
        ViewGroup list = shown(fragment);
        String data = shadowOf((WebView) list.getChildAt(0)).getLastLoadData().data;
        // The web view holds base64 data, as executeRefresh encodes it; decoding it gives back the
        // HTML body.
        assertEquals(sdk.getInAppContents("home", SMContentType.Html, 1).get(0).body, new String(Base64.decode(data, Base64.DEFAULT)));
        // Displaying the fragment has already sent the opened event.
        assertTrue(opened().get(0).contains("\"PushID\":\"iac-html\""));

        // Child 1 is the first link button, placed right after the first content's web view.
        list.getChildAt(1).performClick();
        await(() -> bodies("POST /Events/").stream().anyMatch(b -> b.contains("\"Action\":\"ClickButton\"")));
        // The click sends a ClickButton event but no second opened event.
        assertEquals(1, opened().size());
        assertEquals("https://example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        View close = fragment.getView().findViewById(R.id.sm_close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        settle();
        // Closing dismisses the dialog, so getDialog returns null.
        assertNull(fragment.getDialog());
    }

    @Test
    public void anEmbeddedFragmentShowsTheImageOnceRefreshed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SMInAppContentFragment fragment = SMInAppContentFragment.newInstance(SMContentType.Image, "home", 1);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Added before the SDK starts, so it has nothing to show until refreshed.
        assertFalse(fragment.hasContent());
        startWithContents(true);

        fragment.refresh();
        ViewGroup list = shown(fragment);
        Bitmap image = sdk.getInAppContents("home", SMContentType.Image, 1).get(0).image;
        assertSame(image, ((BitmapDrawable) ((ImageView) list.getChildAt(0)).getDrawable()).getBitmap());
        // The close button stays hidden when the fragment is embedded instead of shown as a
        // dialog.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.sm_close_button).getVisibility());
        // In API key mode the opened event goes to the device events endpoint under its own event
        // name instead of PushOpened.
        await(() -> bodies("POST /api/mobile/v1/sdk/devices/" + sdk.getDeviceId() + "/events").stream()
                .anyMatch(b -> b.contains("sdc.mobile.sdk.iac.opened")));
    }
}
