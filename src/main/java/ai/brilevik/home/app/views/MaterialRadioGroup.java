/*
 * Keeps one MaterialRadioButton checked among the group's direct children and tells a listener
 * when the choice changes. Each button added gets a check listener that sends a new check into
 * check(id). check(id) records the id, sets each button's checked state and calls the listener
 * once.
 */
package ai.brilevik.home.app.views;

import ai.brilevik.home.app.views.listeners.RadioGroupCheckListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * A row of MaterialRadioButtons of which one is checked. As with a RadioGroup, checking another
 * button, by a tap or by check(id), tells the listener; checking the checked one again does not.
 */
public class MaterialRadioGroup extends LinearLayout {

    /**
     * NO_ID until the first check, so the first real id always passes the guard in check.
     */
    private int checkedId = View.NO_ID;
    private RadioGroupCheckListener listener;

    public MaterialRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // onViewAdded sees only direct children, so buttons nested inside another layout are never
        // wired.
        if (child instanceof MaterialRadioButton) {
            ((MaterialRadioButton) child).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Unchecks are ignored, including those check makes on the other buttons, so
                    // they never reach the listener.
                    if (isChecked) {
                        check(button.getId());
                    }
                }
            });
        }
    }

    public void setOnCheckedChangeListener(RadioGroupCheckListener listener) {
        this.listener = listener;
    }

    public void check(int id) {
        // This guard stops re-entry: setChecked(true) on the chosen button calls back into check
        // with the same id, which returns here.
        if (id == checkedId) {
            return;
        }
        // The id is stored before the loop, so the re-entrant call already sees it as checked.
        checkedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MaterialRadioButton) {
                ((MaterialRadioButton) getChildAt(i)).setChecked(getChildAt(i).getId() == id);
            }
        }
        if (listener != null) {
            // Called once per change, after every button shows the new state.
            listener.onCheckedChanged(this, id);
        }
    }
}
