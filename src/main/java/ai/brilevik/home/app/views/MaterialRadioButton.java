/*
 * A RadioButton subclass with no behaviour of its own. MaterialRadioGroup wires only children of
 * this type.
 */
package ai.brilevik.home.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A button of a MaterialRadioGroup.
 */
public class MaterialRadioButton extends RadioButton {

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
