package com.miviren.live.football.testing;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviren.live.football.R;

/** Waits on a channel's comment list (the inline player's and the full-screen player's). */
public final class CommentRows {
    private CommentRows() {}

    public static void waitForCount(RecyclerView list, int count) throws Exception {
        try {
            Host.waitFor(() -> list.getAdapter().getItemCount() == count);
        } catch (AssertionError e) {
            assertEquals(count, list.getAdapter().getItemCount());
        }
    }

    /** Waits until the chat row at the position (0 = newest, at the bottom) shows the text. */
    public static void waitForComment(RecyclerView list, int position, String expected) throws Exception {
        final String[] shown = {null};
        try {
            Host.waitFor(() -> {
                if (list.getAdapter().getItemCount() <= position) return false;
                list.scrollToPosition(position);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                shown[0] = holder == null ? null
                        : ((TextView) holder.itemView.findViewById(R.id.descriptionTxt)).getText().toString();
                return expected.equals(shown[0]);
            });
        } catch (AssertionError e) {
            assertEquals("comment " + position, expected, shown[0]);
        }
    }
}
