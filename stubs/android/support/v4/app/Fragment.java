// Stands in for the Android support library: android.support.v4.app.Fragment. A plain object; its
// framework host fragment (HostFragment) lives in the activity's fragment manager and hands each
// lifecycle call on to it.
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    HostFragment host;

    HostFragment host() {
        if (host == null) {
            host = new HostFragment();
            host.owner = this;
        }
        return host;
    }

    /** Called by the host once its view exists. */
    void viewCreated() {
    }

    /** Called by the host when its view is gone. */
    void viewDestroyed() {
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) host().getActivity();
    }

    public Bundle getArguments() {
        return host().getArguments();
    }

    public void setArguments(Bundle args) {
        host().setArguments(args);
    }

    public Resources getResources() {
        return host().getResources();
    }

    public String getString(int resId) {
        return host().getString(resId);
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        host().setHasOptionsMenu(hasMenu);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        host().requestPermissions(permissions, requestCode);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host().startActivityForResult(intent, requestCode);
    }

    // The host calls these callbacks.

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Nothing checks that overrides call super, unlike the support library, which throws
     * SuperNotCalledException.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
