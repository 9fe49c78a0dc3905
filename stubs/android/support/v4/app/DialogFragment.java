// Stand-in for the support library's android.support.v4.app.DialogFragment (also called `f`): an
// android.app.DialogFragment with the short names the app calls and overrides.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends android.app.DialogFragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }

    /** getDialog */
    public Dialog f() { return getDialog(); }

    /** dismiss */
    public void b() { dismiss(); }

    public Context p() { return getContext(); }

    public FragmentActivity r() { return (FragmentActivity) getActivity(); }
}
