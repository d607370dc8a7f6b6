package com.miviren.live.football.inappchat.author;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A message the chat page reports. Gson maps the JSON keys "text" and "author" onto these fields.
 */
public class ChatMessage {
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("author")
    @Expose
    private Author author;
}
