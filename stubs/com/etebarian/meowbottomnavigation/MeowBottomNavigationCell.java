// Stand-in for MeowBottomNavigation (UI library, not served): one cell, its icon in a circle that
// shows while the cell is selected.
package com.etebarian.meowbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MeowBottomNavigationCell extends FrameLayout {

    private final ImageView iconView;
    private final GradientDrawable circle = new GradientDrawable();

    MeowBottomNavigationCell(Context context, int icon) {
        super(context);
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        iconView = new ImageView(context);
        iconView.setImageResource(icon);
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        iconView.setPadding(padding, padding, padding, padding);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
    }

    public void setCircleColor(int color) {
        circle.setColor(color);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selection just puts the circle behind the icon at once, where the library animates the
        // icon up into its circle.
        iconView.setBackground(selected ? circle : null);
    }
}
