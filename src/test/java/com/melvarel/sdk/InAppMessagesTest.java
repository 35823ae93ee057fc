/*
 * Exercises in-app messages end to end against the test server and the SDK's caches: opting in and
 * out, fetching at start, marking messages seen or deleted, ordering and filtering the list, and
 * clearing or migrating the stored cache. Each test starts the SDK through startAndRegister with
 * settings from the base class. It then reads state back through sdk.getInAppMessages, the
 * recorded request bodies or broadcasts. A fresh CacheManager that reloads what the first one
 * wrote checks that the state survives a restart.
 */
package com.melvarel.sdk;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class InAppMessagesTest extends SdkTestBase {
    /** The messages getInAppMessages delivers, in order. */
    List<SMInAppMessage> messages() {
        // The list is filled only by the callback, and the await with an always-true condition
        // runs before the list is returned, so the result is read after it.
        List<SMInAppMessage> got = new ArrayList<>();
        sdk.getInAppMessages(got::addAll);
        await(() -> true);
        return got;
    }

    static List<String> ids(List<SMInAppMessage> list) {
        return list.stream().map(m -> m.id).collect(Collectors.toList());
    }

    @Test
    public void enableAndDisableStoreTheChoiceAndTellTheServer() {
        startAndRegister(settings(false));
        assertFalse(sdk.areInAppMessagesEnabled());

        // Enabling leads to three requests that are awaited below: one GET /IAM/ fetch, a second
        // device registration (startAndRegister made the first) carrying IAMOptOut "0", and an
        // event carrying InAppOptOut "0".
        sdk.enableInAppMessages(SMInAppRefreshType.Daily);
        await(() -> bodies("GET /IAM/").size() == 1 && bodies("POST /Devices/Register").size() == 2
                && bodies("POST /Events/").stream().anyMatch(b -> b.contains("\"InAppOptOut\":\"0\"")));
        assertTrue(sdk.areInAppMessagesEnabled());
        assertTrue(bodies("POST /Devices/Register").get(1).contains("\"IAMOptOut\":\"0\""));

        sdk.disableInAppMessages();
        await(() -> bodies("POST /Devices/Register").size() == 3
                && bodies("POST /Events/").stream().anyMatch(b -> b.contains("\"InAppOptOut\":\"1\"")));
        assertFalse(sdk.areInAppMessagesEnabled());
        assertTrue(bodies("POST /Devices/Register").get(2).contains("\"IAMOptOut\":\"1\""));
        // Disabling also resets the shared static refresh type to None, not just the stored
        // choice.
        assertEquals(SMInAppRefreshType.None, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);
    }

    @Test
    public void messagesFetchedAtStartAreReportedBroadcastAndListed() {
        List<Intent> received = broadcasts("SMReceivedInAppMessage");
        SMSettings settings = settings(false);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Hourly;
        startAndRegister(settings);

        // Two events are awaited because the stubbed fetch returns two messages and each is
        // reported once as PushReceived with IsIAM true, while the broadcast carries both together
        // as one array.
        await(() -> received.size() == 1 && bodies("POST /Events/").size() == 2);
        assertEquals(1, bodies("GET /IAM/").size());
        for (String body : bodies("POST /Events/")) {
            assertTrue(body, body.contains("\"Action\":\"PushReceived\"") && body.contains("\"IsIAM\":true"));
        }
        SMInAppMessage[] sent = (SMInAppMessage[]) received.get(0).getSerializableExtra("SMDataInAppMessages");
        assertEquals("iam-html", sent[0].id);
        assertEquals("Welcome", sent[0].title);
        assertEquals("stub", sent[0].data.get("origin"));
        assertEquals("https://example.com", sent[0].buttons[0].value);
        assertEquals(1704067200000L, sent[0].creation);
        assertEquals(SMMessageType.Url, sent[1].type);
        await(() -> sdk.getObserverManager().getInAppMessageLiveData().getValue() != null);
        assertEquals(2, sdk.getObserverManager().getInAppMessageLiveData().getValue().length);
        assertEquals(2, messages().size());
    }

    @Test
    public void seenUnseenAndDeleteAreSentOnceAndKeptAcrossARestart() {
        SMSettings settings = settings(false);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Hourly;
        startAndRegister(settings);
        await(() -> messages().size() == 2);
        SMInAppMessage html = messages().stream().filter(m -> m.id.equals("iam-html")).findFirst().get();
        SMInAppMessage url = messages().stream().filter(m -> m.id.equals("iam-url")).findFirst().get();
        // Marking the same message seen twice, then marking another seen and unseen, must still
        // give exactly two PushOpened events: a repeated seen sends nothing, and neither does
        // unseen.
        sdk.setInAppMessageAsSeen(html);
        sdk.setInAppMessageAsSeen(html);
        sdk.setInAppMessageAsSeen(url);
        sdk.setInAppMessageAsUnseen(url);
        settle();
        List<String> opened = bodies("POST /Events/").stream().filter(b -> b.contains("PushOpened")).collect(Collectors.toList());
        assertEquals(2, opened.size());
        assertTrue(opened.get(0).contains("\"PushID\":\"iam-html\"") && opened.get(0).contains("\"IsIAM\":true"));
        // The seen flag is read from the instance handed to setInAppMessageAsUnseen, so unseen
        // changes that object itself.
        assertFalse(url.seen);

        sdk.deleteInAppMessage("iam-url");
        assertEquals(List.of("iam-html"), ids(messages()));
        // An unknown id in the batch is ignored, and the known one is still deleted.
        sdk.deleteInAppMessages(new String[]{"iam-html", "unknown"});
        assertTrue(messages().isEmpty());

        // A fresh CacheManager sees only what was written to storage, so deleted messages are
        // still stored with deleted set, and their seen flags and content survive.
        CacheManager restarted = new CacheManager();
        restarted.loadAllCaches(app);
        assertTrue(restarted.getMessage("iam-html").seen);
        assertTrue(restarted.getMessage("iam-html").deleted);
        assertFalse(restarted.getMessage("iam-url").seen);
        assertEquals("Welcome", restarted.getMessage("iam-html").title);
    }

    @Test
    public void aFetchIsDueOnlyOnceTheRefreshIntervalHasPassed() {
        // The clock lives in an array so that the anonymous override reads the value the loop
        // changes.
        long[] now = {5_000_000};
        InAppMessageManager manager = new InAppMessageManager() {
            @Override
            long currentTime() {
                return now[0];
            }
        };
        // None never makes a fetch due (-1), while a manager with no saved fetch is due at once
        // and returns 0.
        assertEquals(-1, manager.getLastFetchIfDue(app, SMInAppRefreshType.None));
        assertEquals(0, manager.getLastFetchIfDue(app, SMInAppRefreshType.Daily));
        manager.saveLastFetch(app, 1_000_000);
        SMInAppRefreshType[] types = {SMInAppRefreshType.Minutely, SMInAppRefreshType.Hourly, SMInAppRefreshType.Daily};
        long[] intervals = {60_000, 3_600_000, 86_400_000};
        for (int i = 0; i < 3; i++) {
            // With the last fetch at 1_000_000 ms, Hourly at exactly 4_600_000 is not yet due; one
            // millisecond later it is due and returns the saved 1_000_000, so the interval must be
            // strictly exceeded.
            now[0] = 1_000_000 + intervals[i];
            assertEquals(-1, manager.getLastFetchIfDue(app, types[i]));
            now[0]++;
            assertEquals(1_000_000, manager.getLastFetchIfDue(app, types[i]));
        }
        // The content manager keeps its own last-fetch record, so the message fetch saved above
        // leaves it never fetched.
        assertEquals(0, new InAppContentManager().getLastFetchIfDue(app, SMInAppRefreshType.Minutely));

        // A due refresh asks the server only for messages since the last fetch.
        SMSettings settings = settings(true);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Hourly;
        startAndRegister(settings);
        // The 1_000_000 ms saved above, which is 1000 seconds or 16 min 40 s after the epoch,
        // becomes the date in the request path.
        await(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("/iam/date/1970-01-01T00:16:40.000Z")));
    }

    @Test
    public void theListHoldsLiveMessagesOldestFirst() {
        startAndRegister(settings(false));
        ArrayList<SMInAppMessage> list = new ArrayList<>();
        // The inputs cover both JSON shapes: top-level fields and fields nested under "sm".
        // Creation is given as an ISO string, as milliseconds or unparseable, and expiration and
        // profile context are optional.
        for (String json : new String[]{
                "{\"id\":\"new\",\"creation\":\"2024-03-01T00:00:00.000Z\",\"links\":[{\"id\":\"l\"}],\"btn\":[{\"id\":\"b\"}]}",
                "{\"sm\":{\"id\":\"old\",\"creation\":1000000000000,\"expiration\":4000000000000,\"context\":{\"profile\":\"p\"}}}",
                "{\"id\":\"undated\",\"creation\":\"soon\"}",
                "{\"id\":\"early\",\"creation\":1000,\"context\":{\"profile\":\"q\"}}",
                "{\"id\":\"expired\",\"expiration\":\"2000-01-01T00:00:00.000Z\"}",
                "{\"id\":\"deleted\"}"}) {
            list.add(new SMInAppMessage(json));
        }
        // The messages go straight into the cache without the server, and "deleted" is then marked
        // through the public API.
        sdk.getCacheManager().addMessages(app, list);
        sdk.deleteInAppMessage("deleted");

        List<SMInAppMessage> got = messages();
        // "expired" and "deleted" are left out and the rest sort by creation. "undated" comes
        // before "early" at 1000 ms, so an unparseable creation sorts below every parsed one.
        assertEquals(List.of("undated", "early", "old", "new"), ids(got));
        assertEquals("q", got.get(1).profileId);
        // The ISO creation "2024-03-01T00:00:00.000Z" is stored as 1709251200000 ms.
        assertEquals(1709251200000L, got.get(3).creation);
        // When both "links" and "btn" are present, buttons come from "links", so the first button
        // id is "l" and not "b".
        assertEquals("l", got.get(3).buttons[0].id);
        assertEquals("p", got.get(2).profileId);
        assertEquals(BaseMessage.LogicalType.inAppMessage, got.get(2).logicalType);
    }

    @Test
    public void atStartMessagesPastTheirDateOrTheCacheLifeSpanAreCleared() {
        CacheManager stored = new CacheManager();
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // Each case holds an id, a reception time and an expiration, with 0 meaning none, and the
        // cache life span is a week. "past" has expired, and "old" was received 8 days ago with no
        // expiration. "recent" is 6 days old and kept, and "later" is 30 days old but kept because
        // it expires a day ahead.
        Object[][] cases = {{"past", now - 8 * day, now - 1000}, {"old", now - 8 * day, 0L},
                {"recent", now - 6 * day, 0L}, {"later", now - 30 * day, now + day}};
        for (Object[] c : cases) {
            SMInAppMessage msg = new SMInAppMessage("{\"id\":\"" + c[0] + "\"}");
            msg.receptionDate = (Long) c[1];
            msg.expiration = (Long) c[2];
            stored.inAppMessages.put(msg.id, msg);
        }
        // The cache is written before start, so the SDK has to load and clear it during startup.
        stored.writeMessageCache(app);
        SMSettings settings = settings(false);
        settings.ClearCacheIntervalValue = SMClearCache.Week;
        startAndRegister(settings);

        assertEquals(Set.of("recent", "later"), new HashSet<>(ids(messages())));
        CacheManager restarted = new CacheManager();
        restarted.loadAllCaches(app);
        // The cleared messages are removed from storage too, not only from the list.
        assertEquals(Set.of("recent", "later"), restarted.inAppMessages.keySet());
    }

    @Test
    public void anOldCacheOfInAppMessagesIsReadAsSMInAppMessages() throws Exception {
        // The older InAppMessage type is stored in a HashMap under the cache key the SDK reads, so
        // startup must convert each entry to SMInAppMessage.
        InAppMessage old = new InAppMessage("{\"id\":\"old\",\"title\":\"T\",\"body\":\"B\",\"type\":1,"
                + "\"btn\":[{\"id\":\"b\"}],\"creation\":1704067200000,\"context\":{\"profile\":\"p\"}}");
        old.receptionDate = System.currentTimeMillis();
        HashMap<String, InAppMessage> map = new HashMap<>();
        map.put(old.id, old);
        new CacheStorage().writeObject(app, "SMInAppMessagesCache", map);
        startAndRegister(settings(false));

        SMInAppMessage msg = messages().get(0);
        assertEquals(List.of("T", "B", "b", "p"), List.of(msg.title, msg.body, msg.buttons[0].id, msg.profileId));
        // The stored type 1 is read as SMMessageType.Url.
        assertEquals(SMMessageType.Url, msg.type);
        assertEquals(1704067200000L, msg.creation);
        CacheManager async = new CacheManager();
        // The asynchronous load with a null callback still sets messagesLoaded when it is done,
        // and the await polls that flag.
        async.loadMessageCache(app, null);
        await(() -> async.messagesLoaded);
        assertEquals("T", async.getMessage("old").title);
    }
}
