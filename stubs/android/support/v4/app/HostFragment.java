// Stands in for the Android support library: the framework fragment that hosts a support fragment
// in the activity's fragment manager. A DialogFragment shows as a dialog when added without a
// container (DialogFragment.show) and as a plain fragment when added to one.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class HostFragment extends android.app.DialogFragment {

    private static final String OWNER = "android.support.v4.app.owner";

    Fragment owner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (owner == null) {
            // recreated by the fragment manager: make the support fragment again
            try {
                owner = (Fragment) Class.forName(savedInstanceState.getString(OWNER)).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to recreate fragment", e);
            }
            owner.host = this;
        }
        owner.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = owner instanceof DialogFragment ? ((DialogFragment) owner).onCreateDialog(savedInstanceState) : null;
        return dialog != null ? dialog : super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (owner instanceof DialogFragment)
            ((DialogFragment) owner).onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return owner.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        owner.viewCreated();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        owner.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        owner.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        owner.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        owner.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        owner.onSaveInstanceState(outState);
        outState.putString(OWNER, owner.getClass().getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        owner.onDestroyView();
        owner.viewDestroyed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        owner.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        owner.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        owner.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return owner.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        owner.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        owner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
