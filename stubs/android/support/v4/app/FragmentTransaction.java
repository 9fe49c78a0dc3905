// Stand-in for the support library's android.support.v4.app.FragmentTransaction: wraps the platform one.
package android.support.v4.app;

/**
 * Each call goes to a platform FragmentTransaction, so fragments end up in the platform
 * FragmentManager, whereas in the support library a transaction runs in the support
 * FragmentManager and its Fragment is not an android.app.Fragment.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commit() { return transaction.commit(); }
}
