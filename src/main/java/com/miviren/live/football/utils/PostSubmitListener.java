package com.miviren.live.football.utils;

public interface PostSubmitListener {
    /**
     * Has a single abstract method, so a lambda can implement it.
     */
    void submitPost(String description, String path, String postId, String userName, int viewCount, boolean hidePost);
}
