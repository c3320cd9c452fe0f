package com.norvira.savemysnapsplus;

/**
 * A row of the usernames table: its own id and the username. Instances are compared by identity,
 * since a group may hold the same username twice.
 */
public class SnapGroupUsernameModel {

    private int id;
    private String username;

    public SnapGroupUsernameModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
