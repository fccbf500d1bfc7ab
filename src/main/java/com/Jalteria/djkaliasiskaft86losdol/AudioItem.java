package com.Jalteria.djkaliasiskaft86losdol;

/**
 * One track of a playlist: the file it is fetched from, its type and the text shown for it.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
