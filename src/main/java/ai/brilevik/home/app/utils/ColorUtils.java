/*
 * Colours a TextView's background from an RGB triple given as a JSON array string, and picks black
 * or white text that stays readable on it. Only ColorDrawable and GradientDrawable backgrounds are
 * changed; any other kind is left as it is.
 */
package ai.brilevik.home.app.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorUtils {
    public static int contrastTextColor(int[] componentColors) {
        // yiq is 1 minus the weighted brightness. White [255,255,255] gives 0 and black text,
        // while pure red [255,0,0] gives 1 − 0.299 = 0.701 and white text.
        double yiq = 1 - (componentColors[0] * 0.299 + componentColors[1] * 0.587 + componentColors[2] * 0.114) / 255;
        int bright = yiq < .5 ? 0 : 255;
        return Color.argb(255, bright, bright, bright);
    }

    public static void applyColorToView(String currentColorSelectedString, TextView view, boolean isDim) {
        int currentColorSelected[] = new int[3];
        try {
            JSONArray currentColor = new JSONArray(currentColorSelectedString);
            currentColorSelected[0] = currentColor.getInt(0);
            currentColorSelected[1] = currentColor.getInt(1);
            currentColorSelected[2] = currentColor.getInt(2);

        } catch (JSONException e) {
            // On bad JSON the entries not yet read stay 0, so a wholly invalid string gives black.
            e.printStackTrace();
        }
        if (view.getBackground() instanceof ColorDrawable) {
            // mutate gives this view its own drawable state, so other views sharing the same
            // background keep their colour.
            ColorDrawable colorDrawable = (ColorDrawable) view.getBackground().mutate();
            if (!isDim) {
                colorDrawable.setColor(Color.argb(255, currentColorSelected[0], currentColorSelected[1], currentColorSelected[2]));
                view.setTextColor(contrastTextColor(currentColorSelected));
            } else {
                // A dimmed view gets a nearly clear black (alpha 20 of 255) with white text,
                // whatever colour was passed.
                colorDrawable.setColor(Color.argb(20, 0, 0, 0));
                view.setTextColor(Color.parseColor("#ffffff"));
            }

        } else if (view.getBackground() instanceof GradientDrawable) {
            GradientDrawable colorDrawable = (GradientDrawable) view.getBackground().mutate();
            if (!isDim) {
                colorDrawable.setColor(Color.argb(255, currentColorSelected[0], currentColorSelected[1], currentColorSelected[2]));
                view.setTextColor(contrastTextColor(currentColorSelected));
            } else {
                colorDrawable.setColor(Color.argb(20, 0, 0, 0));
                view.setTextColor(Color.parseColor("#ffffff"));
            }
        }

    }
}
