// Stand-in for the messaging-service client library: one logged-in session, speaking to the in-process
// stand-in server (com.habosa.javasnap.server.SnapServer). Members are the ones the app calls; none throws.
package com.habosa.javasnap;

import com.habosa.javasnap.server.SnapServer;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Snapchat {

    private String username, authToken;
    private volatile SnapServer.Feed feed = SnapServer.Feed.EMPTY;
    private volatile boolean snapchatError;

    public Snapchat() {
    }

    /** A session holding the account's data, or null if the login is refused or fails. */
    public static Snapchat login(String username, String password) {
        Snapchat s = new Snapchat();
        s.username = username;
        s.authToken = s.call(() -> SnapServer.login(username, password), null);
        return s.authToken != null && s.refresh() ? s : null;
    }

    /** A session from saved credentials, not checked until the next call; null if nothing was saved. */
    public Snapchat reloadInstance(String username, String authToken) {
        if (username == null || username.isEmpty() || authToken == null || authToken.isEmpty()) {
            return null;
        }
        this.username = username;
        this.authToken = authToken;
        return this;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean refresh() {
        if (authToken == null) {
            return false;
        }
        SnapServer.Feed f = call(() -> SnapServer.fetch(username, authToken), null);
        if (f != null) {
            feed = f;
        }
        return f != null;
    }

    /** Whether the last failed call failed on the service's side (true) or had its session refused (false). */
    public boolean wasSnapchatError() {
        return snapchatError;
    }

    public Snap[] getSnaps() { return feed.snaps; }
    public Friend[] getFriends() { return feed.friends; }
    public Friend[] getAddedFriends() { return feed.added; }
    public Friend[] getRequestedFriends() { return feed.requested; }
    public String[] getBests() { return feed.bests; }
    public String[] getRecents() { return feed.recents; }
    public Story[] getMyStories() { return feed.myStories; }
    public Map<String, Story[]> getGroupedStories() { return feed.grouped; }

    public byte[] getSnap(Snap snap) {
        return call(() -> SnapServer.snapMedia(username, authToken, snap.getId()), null);
    }

    public byte[] getStory(Story story) {
        return call(() -> SnapServer.storyMedia(username, authToken, story.getId()), null);
    }

    public boolean setSnapFlags(Snap snap, boolean seen, boolean screenshot, boolean replayed) {
        return call(() -> SnapServer.markSnap(username, authToken, snap.getId(), seen, screenshot, replayed), false);
    }

    public JSONObject getBestFriends(String user) {
        return call(() -> SnapServer.bestsOf(username, authToken, user), new JSONObject());
    }

    public boolean setFriendDisplay(String user, String display) {
        return call(() -> SnapServer.setDisplay(username, authToken, user, display), false);
    }

    public boolean addFriend(String user) {
        return call(() -> SnapServer.addFriend(username, authToken, user), false);
    }

    public boolean deleteStory(Story story) {
        return call(() -> SnapServer.deleteStory(username, authToken, story.getId()), false);
    }

    public boolean sendSnap(File file, List<String> recipients, boolean isVideo, boolean isStory, int time, boolean isZip) {
        return call(() -> SnapServer.sendSnap(username, authToken, Files.readAllBytes(file.toPath()), isVideo, time, recipients, isStory), false);
    }

    public boolean sendStory(File file, boolean isVideo, int time, String caption, boolean isZip) {
        return call(() -> SnapServer.postStory(username, authToken, Files.readAllBytes(file.toPath()), isVideo, time), false);
    }

    public boolean clearFeed() {
        return call(() -> SnapServer.clearFeed(username, authToken), false);
    }

    public boolean registerNotifications(String registrationId) {
        return call(() -> SnapServer.registerPush(username, authToken, registrationId), false);
    }

    /** Runs one server call; a refusal or any failure gives the fallback and sets wasSnapchatError. */
    private <T> T call(Callable<T> c, T fallback) {
        try {
            T result = c.call();
            snapchatError = false;
            return result == null ? fallback : result;
        } catch (SnapServer.Failure f) {
            snapchatError = f.serviceError;
        } catch (Exception e) {
            snapchatError = false;
        }
        return fallback;
    }
}
