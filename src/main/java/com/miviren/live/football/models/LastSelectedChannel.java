/*
 * An immutable carrier for the index of the last chosen channel.
 */
package com.miviren.live.football.models;

public class LastSelectedChannel {
    public final int index;

    public LastSelectedChannel(int index) {
        this.index = index;
    }
}
