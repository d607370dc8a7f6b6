package com.miviren.live.football.testing;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The rows a list's adapter reports inserted, in order. */
public final class Inserts {
    private Inserts() {}

    /** From now on, each row the adapter reports inserted is added to the returned list. */
    public static List<Integer> record(RecyclerView list) {
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                for (int i = 0; i < itemCount; i++) inserted.add(positionStart + i);
            }
        });
        return inserted;
    }
}
