// Stand-in for the messaging-service client library's friend: an account this user added, with the name this user gave it.
package com.habosa.javasnap;

public class Friend {

    private final String username, displayName;
    private final boolean shared;

    public Friend(String username, String displayName, boolean shared) {
        this.username = username;
        this.displayName = displayName;
        this.shared = shared;
    }

    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public boolean isShared() { return shared; }
}
