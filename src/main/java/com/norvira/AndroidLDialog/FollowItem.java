package com.norvira.AndroidLDialog;

/**
 * One row of a CustomFollowDialog: a name, the page it opens (null: none) and its icon.
 */
public class FollowItem {

    private final String name;
    private final String url;
    private final int drawable;

    public FollowItem(String name, String url, int drawable) {
        this.name = name;
        this.url = url;
        this.drawable = drawable;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getDrawable() {
        return drawable;
    }
}
