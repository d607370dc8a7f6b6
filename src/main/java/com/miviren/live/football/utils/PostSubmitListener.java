/*
 * Callback that hands on a chosen post's channel, stream, counts, list position and expanded
 * state.
 */
package com.miviren.live.football.utils;

public interface PostSubmitListener {
    void submitPost(String channelName, String streamUrl, String viewCount, String commentsCount, int selectedPosition, boolean isExpanded);
}
