// Stand-in for MeowBottomNavigation (UI library, not served): a row of icon cells; a tap selects
// the cell and reports its model.
package com.etebarian.meowbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A tap here only marks the tapped cell selected and calls the click listener, with no animation
 * or show listener, unlike the library, whose bar curves and raises the chosen cell.
 */
public class MeowBottomNavigation extends LinearLayout {

    private final List<Model> models = new ArrayList<>();
    private final List<MeowBottomNavigationCell> cells = new ArrayList<>();
    private Function1<? super Model, Unit> onClickedListener = model -> Unit.INSTANCE;

    public MeowBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void add(Model model) {
        MeowBottomNavigationCell cell = new MeowBottomNavigationCell(getContext(), model.getIcon());
        cell.setOnClickListener(view -> {
            for (MeowBottomNavigationCell other : cells) {
                other.setSelected(other == cell);
            }
            onClickedListener.invoke(model);
        });
        models.add(model);
        cells.add(cell);
        addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void setOnClickMenuListener(Function1<? super Model, Unit> listener) {
        onClickedListener = listener;
    }

    /** As in the library, an id that was never added has no position, and the lookup throws. */
    public MeowBottomNavigationCell getCellById(int id) {
        return cells.get(getModelPosition(id));
    }

    private int getModelPosition(int id) {
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public static class Model {

        private final int id;
        private final int icon;

        public Model(int id, int icon) {
            this.id = id;
            this.icon = icon;
        }

        public int getId() {
            return id;
        }

        public int getIcon() {
            return icon;
        }
    }
}
