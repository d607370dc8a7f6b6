/*
 * Describes one channel: a fixed url, title, description, cover photo and isFull int, plus two
 * Firestore listener handles that callers attach and remove.
 */
package com.miviren.live.football.models;

import com.google.firebase.firestore.ListenerRegistration;

import java.io.Serializable;

public class Channel implements Serializable {

    /**
     * These are transient, so Java serialization skips them and both are null after a Channel is
     * deserialized.
     */
    public transient ListenerRegistration commentListener,viewsListener;

    private final String url, title, description, coverPhoto;
    private final int isFull;


    public Channel(String url, String title, String description, String coverPhoto, int isFull) {
        this.url = url;
        this.title = title;
        this.isFull = isFull;
        this.coverPhoto = coverPhoto;
        this.description = description;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public String getDescription() {
        return description;
    }

    public int getIsFull() {
        return isFull;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
