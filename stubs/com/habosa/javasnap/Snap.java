// Stand-in for the messaging-service client library's snap: one snap of a feed, as the stand-in server shows it to one account.
package com.habosa.javasnap;

import java.io.Serializable;

public class Snap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id, sender, recipient;
    private final boolean incoming, video, viewed, screenshoted;
    private final int time;
    private final long sentTime, lastInteractionTime;

    public Snap(String id, String sender, String recipient, boolean incoming, boolean video, boolean viewed,
                boolean screenshoted, int time, long sentTime, long lastInteractionTime) {
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        this.incoming = incoming;
        this.video = video;
        this.viewed = viewed;
        this.screenshoted = screenshoted;
        this.time = time;
        this.sentTime = sentTime;
        this.lastInteractionTime = lastInteractionTime;
    }

    public String getId() { return id; }
    public String getSender() { return sender; }
    public String getRecipient() { return recipient; }
    public boolean isIncoming() { return incoming; }
    public boolean isImage() { return !video; }
    public boolean isVideo() { return video; }
    public boolean isViewed() { return viewed; }
    public boolean isScreenshoted() { return screenshoted; }
    public int getTime() { return time; }
    public long getSentTime() { return sentTime; }
    public long getLastInteractionTime() { return lastInteractionTime; }
}
