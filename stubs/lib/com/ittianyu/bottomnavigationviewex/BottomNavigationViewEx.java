// Replacement for BottomNavigationViewEx: design BottomNavigationView with switches for label animation and shifting.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean animation = true;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void enableAnimation(boolean enable) {
        animation = enable;
        applyLabels();
    }

    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_AUTO : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setTextSize(float sp) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            label(menuView.getChildAt(i), android.support.design.R.id.smallLabel).setTextSize(sp);
            label(menuView.getChildAt(i), android.support.design.R.id.largeLabel).setTextSize(sp);
        }
        applyLabels();
    }

    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }

    private static TextView label(Object item, int id) {
        return ((BottomNavigationItemView) item).findViewById(id);
    }

    // without animation the checked label keeps the unchecked label's size and does not move
    private void applyLabels() {
        // enableAnimation(true) after false only stops further changes; the library restores the
        // label size, shift and scale it saved, and this stub does not.
        if (animation) return;
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
            label(item, android.support.design.R.id.largeLabel).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    label(item, android.support.design.R.id.smallLabel).getTextSize());
            try {
                for (String name : new String[]{"shiftAmount", "scaleUpFactor", "scaleDownFactor"}) {
                    Field field = BottomNavigationItemView.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.setFloat(item, name.equals("shiftAmount") ? 0 : 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            item.setChecked(item.getItemData().isChecked());
        }
    }
}
