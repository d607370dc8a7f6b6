/*
 * Bridges a timer thread to a Handler: each run posts the stored runnable, so the action runs on
 * the handler's thread instead.
 */
package com.miviren.live.football.fragments;

import android.os.Handler;

import java.util.TimerTask;

class HandlerTimerTask extends TimerTask {
    final Handler handler;

    final Runnable action;

    HandlerTimerTask(HomeFragment homeFragment, Handler handler, Runnable action) {
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void run() {
        handler.post(action);
    }
}
