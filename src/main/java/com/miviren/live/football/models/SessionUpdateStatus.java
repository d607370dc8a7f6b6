/*
 * An immutable carrier that tells its receivers whether the user exists.
 */
package com.miviren.live.football.models;

public class SessionUpdateStatus {
    public final boolean userExist;

    public SessionUpdateStatus(boolean userExist) {
        this.userExist = userExist;
    }
}
