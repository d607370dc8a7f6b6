/*
 * A reaction record holding only its time, plus the document id from UID.
 */
package com.miviren.live.football.models;

public class Reaction extends UID {


    private long time;

    public Reaction() {

    }

    public long getTime() {
        return time;
    }

    public Reaction(long time) {

        this.time = time;

    }


}
