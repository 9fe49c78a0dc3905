/*
 * Declares the single callback through which a MaterialRadioGroup reports itself and the checked
 * button's id.
 */
package ai.brilevik.home.app.views.listeners;

import ai.brilevik.home.app.views.MaterialRadioGroup;

/**
 * Told which button of a MaterialRadioGroup became the checked one.
 */
public interface RadioGroupCheckListener {
    void onCheckedChanged(MaterialRadioGroup group, int checkedId);
}
