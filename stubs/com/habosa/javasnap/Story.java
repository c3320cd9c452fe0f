// Stand-in for the messaging-service client library's story: one live story of an account, as the stand-in server shows it.
package com.habosa.javasnap;

import java.io.Serializable;

public class Story implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id, username;
    private final long timestamp;
    private final boolean shared, video;

    public Story(String id, String username, long timestamp, boolean shared, boolean video) {
        this.id = id;
        this.username = username;
        this.timestamp = timestamp;
        this.shared = shared;
        this.video = video;
    }

    public String getId() { return id; }
    public String getUsername() { return username; }
    public long getTimestamp() { return timestamp; }
    public boolean isShared() { return shared; }
    public boolean isVideo() { return video; }
}
