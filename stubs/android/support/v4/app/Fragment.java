// Stand-in for the support library's android.support.v4.app.Fragment (also called `g`): an
// android.app.Fragment whose platform callbacks also run the short-named hooks the app overrides.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override public void onStart() {
        super.onStart();
        g();
    }

    @Override public void onResume() {
        super.onResume();
        c();
    }

    @Override public void onPause() {
        super.onPause();
        d();
    }

    @Override public void onStop() {
        super.onStop();
        e();
    }

    /** onAttach */
    public void a(Context context) { }

    /** onCreate */
    public void a(Bundle savedInstanceState) { }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onStart */
    public void g() { }

    /** onResume */
    public void c() { }

    /** onPause */
    public void d() { }

    /** onStop */
    public void e() { }

    public Context p() { return getContext(); }

    public FragmentActivity r() { return (FragmentActivity) getActivity(); }

    public Resources s() { return getResources(); }

    public String c(int resId) { return getString(resId); }

    public Bundle n() { return getArguments(); }

    public void g(Bundle args) { setArguments(args); }

    public boolean x() { return isAdded(); }

    public boolean y() { return isDetached(); }

    public void a(Intent intent) { startActivity(intent); }
}
