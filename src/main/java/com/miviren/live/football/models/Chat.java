/*
 * A chat message with sender uid, text and time, which also gets a document id and helper data
 * from UID. The empty constructor leaves the fields null and 0.
 */
package com.miviren.live.football.models;

public class Chat extends UID {


    private long time;

    private String uid,description;




    public Chat() {


    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }






    public Chat(String uid,String description, long time) {

        this.uid = uid;
        this.description = description;
        this.time = time;

    }


}
