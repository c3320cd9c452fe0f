package com.norvira.savemysnapsplus;

/**
 * A row of the groups table: id and name.
 */
public class SnapGroupModel {

    private int id;
    private String name;

    public SnapGroupModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
