/*
 * An immutable carrier for a status code; DownloadTask posts 1 on success and 2 on failure.
 */
package com.miviren.live.football.models;

public class UpdateMainActivityView {

    public final int status;

    public UpdateMainActivityView(int status) {
        this.status = status;
    }
}
