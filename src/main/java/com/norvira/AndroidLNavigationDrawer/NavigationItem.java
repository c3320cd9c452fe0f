package com.norvira.AndroidLNavigationDrawer;

/**
 * One row of a NavigationListView: its title, icon and whether it is highlighted.
 */
public class NavigationItem {

    private final String title;
    private final int icon;
    private final boolean highlight;

    public NavigationItem(String title, int icon, boolean highlight) {
        this.title = title;
        this.icon = icon;
        this.highlight = highlight;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isHighlight() {
        return highlight;
    }
}
