/*
 * Holds an author's name, mapped from the JSON key name, and shows it in toString.
 */
package com.miviren.live.football.inappchat.author;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Author {
    @SerializedName("name")
    @Expose
    private String name;

    @Override
    public String toString() {
        return "Author{" +
                "name='" + name + '\'' +
                '}';
    }
}
