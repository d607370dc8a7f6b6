/*
 * An immutable carrier for the tab position to move to.
 */
package com.miviren.live.football.models;

public class TabMovePosition {
    public final int tabPosition;

    public TabMovePosition(int tabPosition) {
        this.tabPosition = tabPosition;
    }
}
