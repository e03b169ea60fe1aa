// Stands in for the Android support library: android.support.v4.app.Fragment under its obfuscated
// name i. A plain object; its framework host fragment (HostFragment) lives in the activity's
// fragment manager and hands each lifecycle call on to it.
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

public class i {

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

    // getActivity
    public FragmentActivity o() {
        return (FragmentActivity) host().getActivity();
    }

    // getArguments
    public Bundle k() {
        return host().getArguments();
    }

    // setArguments
    public void g(Bundle args) {
        host().setArguments(args);
    }

    // getResources
    public Resources p() {
        return host().getResources();
    }

    // getString
    public String a(int resId) {
        return host().getString(resId);
    }

    // setHasOptionsMenu
    public void d(boolean hasMenu) {
        host().setHasOptionsMenu(hasMenu);
    }

    // requestPermissions
    public void a(String[] permissions, int requestCode) {
        host().requestPermissions(permissions, requestCode);
    }

    // The host calls these plain callbacks; each hands on to its obfuscated name.

    public void onCreate(Bundle savedInstanceState) {
        a_(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    public void onDestroyView() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        a(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        a(requestCode, permissions, grantResults);
    }

    // onCreate
    public void a_(Bundle savedInstanceState) {
    }

    // onCreateView
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onActivityCreated
    public void d(Bundle savedInstanceState) {
    }

    // onSaveInstanceState
    public void e(Bundle outState) {
    }

    // setUserVisibleHint
    public void f(boolean isVisibleToUser) {
    }

    // onResume
    public void x() {
    }

    // onPause
    public void y() {
    }

    // onDestroy
    public void z() {
    }

    // onCreateOptionsMenu
    public void a(Menu menu, MenuInflater inflater) {
    }

    // onPrepareOptionsMenu
    public void a(Menu menu) {
    }

    // onOptionsItemSelected
    public boolean a(MenuItem item) {
        return false;
    }

    // onActivityResult
    public void a(int requestCode, int resultCode, Intent data) {
    }

    // onRequestPermissionsResult
    public void a(int requestCode, String[] permissions, int[] grantResults) {
    }
}
