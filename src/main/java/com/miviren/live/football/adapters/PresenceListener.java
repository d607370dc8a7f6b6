/*
 * Sets a user header's status line from a Realtime Database presence snapshot. A presence value of
 * true shows a green Online, false with a stored time shows grey "Online" plus how long ago, and a
 * missing presence child or missing time shows Offline. String keys and colours are reached
 * through holder.adapter.context, and cancellation is ignored.
 */
package com.miviren.live.football.adapters;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.miviren.live.football.R;
import com.miviren.live.football.utils.TitleCaseHelper;

class PresenceListener implements ValueEventListener {

    /**
     * The header whose userStatus text this listener rewrites on each data change.
     */
    final PostFeedAdapter.UserHeaderViewHolder holder;

    PresenceListener(PostFeedAdapter.UserHeaderViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {

        if (snapshot.hasChild(holder.adapter.context.getResources().getString(R.string.presence))) {
            // The presence value is unboxed as a Boolean, so it must be stored as a boolean.
            if ((Boolean) snapshot.child(holder.adapter.context.getResources().getString(R.string.presence)).getValue()) {
                holder.userStatus.setTextColor(holder.adapter.context.getResources().getColor(R.color.positive_green));
                holder.userStatus.setText("Status : " + TitleCaseHelper.toTitleCase(holder.adapter.context.getResources().getString(R.string.online)));
            } else if (snapshot.child(holder.adapter.context.getResources().getString(R.string.time)).getValue() != null) {
                // The stored time is read as a Long in milliseconds and turned into relative text,
                // so the line reads like "Status : Online 5 minutes ago".
                final String time = TimeAgo.using(((Long) snapshot.child(holder.adapter.context.getResources().getString(R.string.time)).getValue()));
                holder.userStatus.setTextColor(holder.adapter.context.getResources().getColor(R.color.grey));
                holder.userStatus.setText("Status : Online " + time);
            } else {
                holder.userStatus.setTextColor(holder.adapter.context.getResources().getColor(android.R.color.darker_gray));
                holder.userStatus.setText("Status : " + TitleCaseHelper.toTitleCase(holder.adapter.context.getResources().getString(R.string.offline)));
            }
        } else {
            // Same Offline text and colour as the branch above, for snapshots with no presence
            // child at all.
            holder.userStatus.setTextColor(holder.adapter.context.getResources().getColor(android.R.color.darker_gray));
            holder.userStatus.setText("Status : " + TitleCaseHelper.toTitleCase(holder.adapter.context.getResources().getString(R.string.offline)));
        }
    }
}
