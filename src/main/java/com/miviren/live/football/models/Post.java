/*
 * A post with author uid, description, image, thumbnail and time, which also gets a document id
 * and helper data from UID. Besides the data, it carries three Firestore listener handles that
 * callers set through the public fields or the setters. The empty constructor leaves the data
 * fields null and 0.
 */
package com.miviren.live.football.models;

import com.google.firebase.firestore.ListenerRegistration;

public class Post extends UID {


    private long time;

    private String uid, image, thumbnail, description;

    /**
     * These handles start as null. Each setter only replaces the stored reference, so a caller
     * must remove an earlier registration itself.
     */
    public ListenerRegistration commentListener,getLikeListener,likeListener;


    public Post() {


    }
    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    public void setCommentListener(ListenerRegistration commentListener) {
        this.commentListener = commentListener;
    }

    public void setGetLikeListener(ListenerRegistration getLikeListener) {
        this.getLikeListener = getLikeListener;
    }

    public void setLikeListener(ListenerRegistration likeListener) {
        this.likeListener = likeListener;
    }

    /**
     * The parameters come in the order time, uid, description, image, thumbnail, which is not the
     * order the fields are declared in.
     */
    public Post(long time, String uid, String description, String image, String thumbnail) {

        this.uid = uid;
        this.time = time;
        this.image = image;
        this.thumbnail = thumbnail;
        this.description = description;

    }


}
