// Stand-in for the support library's android.support.v4.app.DialogFragment: the platform
// android.app.DialogFragment, shown through the support FragmentManager.
package android.support.v4.app;

/**
 * Not a subclass of this package's Fragment, unlike the library's.
 */
public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }
}
