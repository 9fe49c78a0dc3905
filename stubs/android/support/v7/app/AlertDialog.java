// Stand-in for the support library's android.support.v7.app.AlertDialog (also called `d`, its
// builder `d.a_2`): wraps the platform android.app.AlertDialog and its Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.ListAdapter;

public class AlertDialog {
    private final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() { dialog.show(); }

    public void cancel() { dialog.cancel(); }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** setTitle */
        public Builder a(CharSequence title) { builder.setTitle(title); return this; }

        /** setMessage */
        public Builder b(CharSequence message) { builder.setMessage(message); return this; }

        /** setView */
        public Builder b(View view) { builder.setView(view); return this; }

        /** setPositiveButton */
        public Builder a(CharSequence text, OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton */
        public Builder b(CharSequence text, OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** setSingleChoiceItems */
        public Builder a(CharSequence[] items, int checkedItem, OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, OnClickListener listener) {
            builder.setSingleChoiceItems(adapter, checkedItem, listener);
            return this;
        }

        /** create */
        public AlertDialog b() { return new AlertDialog(builder.create()); }

        /** show */
        public AlertDialog c() {
            AlertDialog dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
