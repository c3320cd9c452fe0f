package com.norvira.savemysnapsplus;

/**
 * One entry in the fonts list: either a section header that has only a title, or a font with a
 * name, a location string and a downloaded flag.
 */
public class FontModel {


    private String name;
    private String location;
    private String title;
    /**
     * Headers leave name and location null, so FontAdapter checks this flag before reading them.
     */
    public boolean isGroupHeader = false;
    public boolean isDownloaded = false;

    /**
     * Header entry: only the title is set.
     */
    public FontModel(String title){
        this.title = title;
        this.isGroupHeader = true;
        this.isDownloaded = false;
    }

    /**
     * Font entry.
     */
    public FontModel(String name, String location, Boolean isDownloaded){
        // Passing a null isDownloaded to this constructor throws a NullPointerException when the
        // Boolean is unboxed.
        this.name = name;
        this.location = location;
        this.isDownloaded = isDownloaded;
    }

    public String getName(){
        return name;
    }

    public String getLocation() {return  location;}

    public String getTitle(){
        return title;
    }

}
