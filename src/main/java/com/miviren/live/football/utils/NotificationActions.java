package com.miviren.live.football.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

/**
 * Receives the tap on a CloudMessaging notification whose link is not this app: opens the link
 * and clears the notification the tap came from.
 */
public class NotificationActions extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("link")));
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(viewIntent);
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("id", 0));
    }
}
