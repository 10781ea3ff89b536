package com.draranix.djdamonvacationempero;

/**
 * One track of a playlist: its title, where its audio is, a description and its track type.
 */
public class AudioItem {
    String title;
    String url;
    String description;
    /**
     * The type "stream" makes AudioplayerScreen skip the track info lookup.
     */
    String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
