// Stand-in for the messaging service's server: accounts, friends, snaps, stories and push ids, held in this
// process (no network). The javasnap client calls it; a run sets it up with register/reset/revokeTokens/
// setAvailable and reads the pushes it would have sent. Every answer is computed from this state.
package com.habosa.javasnap.server;

import com.habosa.javasnap.Friend;
import com.habosa.javasnap.Snap;
import com.habosa.javasnap.Story;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps all accounts, snaps and stories in static collections guarded by the class lock, so every
 * client session in the JVM shares one state that is lost when the process ends, unlike the real
 * service, which keeps its data on remote servers; a push here is only added to the recipient
 * account's list and never reaches a device.
 */
public final class SnapServer {

    /** A refused call: serviceError is true when the service failed, false when the session was rejected. */
    public static class Failure extends RuntimeException {
        public final boolean serviceError;

        Failure(boolean serviceError) {
            super(serviceError ? "service unavailable" : "not authorised");
            this.serviceError = serviceError;
        }
    }

    /** Everything one account sees, taken at one moment. */
    public static final class Feed {
        public static final Feed EMPTY = new Feed();
        public Snap[] snaps = new Snap[0];
        public Friend[] friends = new Friend[0], added = new Friend[0], requested = new Friend[0];
        public String[] bests = new String[0], recents = new String[0];
        public Story[] myStories = new Story[0];
        public Map<String, Story[]> grouped = new LinkedHashMap<String, Story[]>();
    }

    private static class Account {
        String name, password;
        boolean shared;
        Set<String> tokens = new HashSet<String>();
        Set<String> added = new LinkedHashSet<String>();
        Map<String, String> displays = new HashMap<String, String>();
        Set<String> pushIds = new LinkedHashSet<String>();
        List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
    }

    private static class SnapRecord {
        String id, sender, recipient;
        byte[] media;
        boolean video, viewed, screenshot, replayed, hiddenForSender, hiddenForRecipient;
        int time;
        long sentAt, lastEventAt;
    }

    private static class StoryRecord {
        String id, owner;
        byte[] media;
        boolean video;
        long postedAt;
    }

    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static final List<SnapRecord> snaps = new ArrayList<SnapRecord>();
    private static final List<StoryRecord> stories = new ArrayList<StoryRecord>();
    private static boolean available = true;

    private SnapServer() {
    }

    // ---- set-up and inspection, for runs and tests ----

    /** Creates an account; false if the name is empty or taken. */
    public static synchronized boolean register(String username, String password) {
        String name = key(username);
        if (name.isEmpty() || password == null || accounts.containsKey(name)) {
            return false;
        }
        Account a = new Account();
        a.name = name;
        a.password = password;
        accounts.put(name, a);
        return true;
    }

    /** Creates a shared-story account: others can add it and see its stories as shared; it receives no snaps. */
    public static synchronized boolean registerShared(String username, String password) {
        if (!register(username, password)) {
            return false;
        }
        accounts.get(key(username)).shared = true;
        return true;
    }

    /** Forgets every account, snap and story, and makes the service available. */
    public static synchronized void reset() {
        accounts.clear();
        snaps.clear();
        stories.clear();
        available = true;
    }

    /** Invalidates every auth token of the account, so its next call is refused as a session error. */
    public static synchronized void revokeTokens(String username) {
        Account a = accounts.get(key(username));
        if (a != null) {
            a.tokens.clear();
        }
    }

    /** While false every call fails as a service error. */
    public static synchronized void setAvailable(boolean up) {
        available = up;
    }

    public static synchronized List<String> pushIds(String username) {
        Account a = accounts.get(key(username));
        return a == null ? new ArrayList<String>() : new ArrayList<String>(a.pushIds);
    }

    /** The pushes sent to the account's devices: maps with type, sender, sender_username and text. */
    public static synchronized List<Map<String, String>> pushes(String username) {
        Account a = accounts.get(key(username));
        return a == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(a.pushes);
    }

    // ---- the protocol the client speaks ----

    public static synchronized String login(String username, String password) {
        if (!available) {
            throw new Failure(true);
        }
        Account a = accounts.get(key(username));
        if (a == null || !a.password.equals(password)) {
            throw new Failure(false);
        }
        String token = newId();
        a.tokens.add(token);
        return token;
    }

    public static synchronized Feed fetch(String username, String token) {
        Account me = auth(username, token);
        Feed f = new Feed();
        List<Snap> feed = new ArrayList<Snap>();
        for (SnapRecord r : snaps) {
            boolean in = r.recipient.equals(me.name);
            if (in ? !r.hiddenForRecipient : r.sender.equals(me.name) && !r.hiddenForSender) {
                feed.add(new Snap(r.id, r.sender, r.recipient, in, r.video, r.viewed, r.screenshot, r.time, r.sentAt, r.lastEventAt));
            }
        }
        f.snaps = feed.toArray(new Snap[0]);
        List<Friend> friends = new ArrayList<Friend>();
        for (String v : me.added) {
            friends.add(new Friend(v, me.displays.get(v), accounts.get(v).shared));
        }
        f.friends = friends.toArray(new Friend[0]);
        List<Friend> added = new ArrayList<Friend>(), requested = new ArrayList<Friend>();
        for (Account v : accounts.values()) {
            if (v.added.contains(me.name)) {
                (me.added.contains(v.name) ? added : requested).add(new Friend(v.name, me.displays.get(v.name), v.shared));
            }
        }
        f.added = added.toArray(new Friend[0]);
        f.requested = requested.toArray(new Friend[0]);
        f.bests = bests(me.name);
        List<String> recents = new ArrayList<String>();
        for (int i = snaps.size() - 1; i >= 0 && recents.size() < 10; i--) {
            SnapRecord r = snaps.get(i);
            if (r.sender.equals(me.name) && !recents.contains(r.recipient)) {
                recents.add(r.recipient);
            }
        }
        f.recents = recents.toArray(new String[0]);
        f.myStories = storiesOf(me.name);
        // friends with stories, the one with the newest story first (stories are kept oldest first)
        for (int i = stories.size() - 1; i >= 0; i--) {
            String owner = stories.get(i).owner;
            if (me.added.contains(owner) && !owner.equals(me.name) && !f.grouped.containsKey(owner)) {
                f.grouped.put(owner, storiesOf(owner));
            }
        }
        return f;
    }

    /** The media of an incoming snap not yet viewed, exactly as uploaded. */
    public static synchronized byte[] snapMedia(String username, String token, String snapId) {
        Account me = auth(username, token);
        SnapRecord r = snap(snapId);
        if (r == null || !r.recipient.equals(me.name) || r.hiddenForRecipient || r.viewed) {
            return null;
        }
        return r.media;
    }

    public static synchronized boolean markSnap(String username, String token, String snapId, boolean seen, boolean screenshot, boolean replayed) {
        Account me = auth(username, token);
        SnapRecord r = snap(snapId);
        if (r == null || !r.recipient.equals(me.name)) {
            return false;
        }
        r.viewed |= seen || screenshot || replayed;
        r.screenshot |= screenshot;
        r.replayed |= replayed;
        r.lastEventAt = System.currentTimeMillis();
        return true;
    }

    public static synchronized boolean addFriend(String username, String token, String friend) {
        Account me = auth(username, token);
        String name = key(friend);
        if (!accounts.containsKey(name) || name.equals(me.name)) {
            return false;
        }
        me.added.add(name);
        return true;
    }

    public static synchronized boolean setDisplay(String username, String token, String friend, String display) {
        Account me = auth(username, token);
        String name = key(friend);
        if (!me.added.contains(name)) {
            return false;
        }
        if (display == null || display.trim().isEmpty()) {
            me.displays.remove(name);
        } else {
            me.displays.put(name, display.trim());
        }
        return true;
    }

    /** Another account's best friends and score (snaps sent and received). */
    public static synchronized JSONObject bestsOf(String username, String token, String other) throws JSONException {
        auth(username, token);
        String name = key(other);
        if (!accounts.containsKey(name)) {
            return new JSONObject();
        }
        int score = 0;
        for (SnapRecord r : snaps) {
            if (r.sender.equals(name) || r.recipient.equals(name)) {
                score++;
            }
        }
        return new JSONObject().put("best_friends", new JSONArray(Arrays.asList(bests(name)))).put("score", score);
    }

    /** One snap to each recipient that is an account able to receive snaps; a story too if asked. */
    public static synchronized boolean sendSnap(String username, String token, byte[] media, boolean video, int time,
                                                Collection<String> recipients, boolean story) {
        Account me = auth(username, token);
        if (media == null || media.length == 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean done = false;
        for (String to : new LinkedHashSet<String>(keys(recipients))) {
            Account a = accounts.get(to);
            if (a == null || a.shared || a == me) {
                continue;   // the app's markers, shared stories, unknown names and self
            }
            SnapRecord r = new SnapRecord();
            r.id = newId();
            r.sender = me.name;
            r.recipient = a.name;
            r.media = media;
            r.video = video;
            r.time = time;
            r.sentAt = r.lastEventAt = now;
            snaps.add(r);
            if (!a.pushIds.isEmpty()) {
                Map<String, String> push = new HashMap<String, String>();
                push.put("type", "snap");
                push.put("sender", a.displays.containsKey(me.name) ? a.displays.get(me.name) : me.name);
                push.put("sender_username", me.name);
                push.put("text", "");
                a.pushes.add(push);
            }
            done = true;
        }
        if (story) {
            done |= postStory(username, token, media, video, time);
        }
        return done;
    }

    public static synchronized boolean postStory(String username, String token, byte[] media, boolean video, int time) {
        Account me = auth(username, token);
        if (media == null || media.length == 0) {
            return false;
        }
        StoryRecord s = new StoryRecord();
        s.id = newId();
        s.owner = me.name;
        s.media = media;
        s.video = video;
        s.postedAt = System.currentTimeMillis();
        stories.add(s);
        return true;
    }

    public static synchronized boolean deleteStory(String username, String token, String storyId) {
        Account me = auth(username, token);
        StoryRecord s = story(storyId);
        return s != null && s.owner.equals(me.name) && stories.remove(s);
    }

    /** The media of a story its owner posted, for the owner and for accounts that added the owner. */
    public static synchronized byte[] storyMedia(String username, String token, String storyId) {
        Account me = auth(username, token);
        StoryRecord s = story(storyId);
        if (s == null || !(s.owner.equals(me.name) || me.added.contains(s.owner))) {
            return null;
        }
        return s.media;
    }

    /** Hides the account's sent snaps and the viewed snaps it received; unopened ones stay. */
    public static synchronized boolean clearFeed(String username, String token) {
        Account me = auth(username, token);
        for (SnapRecord r : snaps) {
            if (r.sender.equals(me.name)) {
                r.hiddenForSender = true;
            }
            if (r.recipient.equals(me.name) && r.viewed) {
                r.hiddenForRecipient = true;
            }
        }
        return true;
    }

    public static synchronized boolean registerPush(String username, String token, String registrationId) {
        Account me = auth(username, token);
        if (registrationId == null || registrationId.isEmpty()) {
            return false;
        }
        me.pushIds.add(registrationId);
        return true;
    }

    // ---- helpers ----

    private static Account auth(String username, String token) {
        if (!available) {
            throw new Failure(true);
        }
        Account a = accounts.get(key(username));
        if (a == null || token == null || !a.tokens.contains(token)) {
            throw new Failure(false);
        }
        return a;
    }

    /** Up to three accounts with the most snaps exchanged with the user, the latest first among equals. */
    private static String[] bests(String name) {
        final Map<String, Integer> count = new HashMap<String, Integer>();
        final Map<String, Integer> last = new HashMap<String, Integer>();
        for (int i = 0; i < snaps.size(); i++) {
            SnapRecord r = snaps.get(i);
            String other = r.sender.equals(name) ? r.recipient : r.recipient.equals(name) ? r.sender : null;
            if (other != null) {
                count.put(other, count.containsKey(other) ? count.get(other) + 1 : 1);
                last.put(other, i);
            }
        }
        List<String> names = new ArrayList<String>(count.keySet());
        Collections.sort(names, (a, b) -> count.get(a).equals(count.get(b)) ? last.get(b) - last.get(a) : count.get(b) - count.get(a));
        return names.subList(0, Math.min(3, names.size())).toArray(new String[0]);
    }

    private static Story[] storiesOf(String owner) {
        List<Story> list = new ArrayList<Story>();
        for (int i = stories.size() - 1; i >= 0; i--) {
            StoryRecord s = stories.get(i);
            if (s.owner.equals(owner)) {
                list.add(new Story(s.id, s.owner, s.postedAt, accounts.get(owner).shared, s.video));
            }
        }
        return list.toArray(new Story[0]);
    }

    private static SnapRecord snap(String id) {
        for (SnapRecord r : snaps) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static StoryRecord story(String id) {
        for (StoryRecord s : stories) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    private static List<String> keys(Collection<String> names) {
        List<String> list = new ArrayList<String>();
        for (String n : names) {
            list.add(key(n));
        }
        return list;
    }

    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase();
    }

    /** Ids hold letters and digits only: the app builds file names from them. */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
