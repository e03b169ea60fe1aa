package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelvofen.mailapplib.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A support library fragment added to an activity's container, as TransferActivity adds its
 * fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostingTest {

    /**
     * Id of the activity's only view. The transaction adds the fragment into the view with this
     * id, and the recreated activity sets it again so the restored fragment finds its container.
     */
    private static final int CONTAINER = 0x7f7f0001;

    public static class Screen extends BaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    public static class Rows extends ListFragment {
        Bundle savedState;
        int selected;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Null on first creation. After recreation it holds what onSaveInstanceState put,
            // which the test reads back.
            savedState = savedInstanceState;
            // Without this the fragment is not offered menu item clicks and selected stays 0.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The list is the root view, so ListFragment uses it as its list and it sits directly
            // in the container.
            ListView list = new ListView(getActivity());
            list.setId(android.R.id.list);
            return list;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Built from the arguments, which survive recreation, so the restored fragment shows
            // the same row.
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[] {getArguments().getString("row")}));
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putBoolean("saved", true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            selected = item.getItemId();
            return true;
        }
    }

    @Test
    public void fragmentGetsArgumentsViewAndCallsAndComesBackAfterRecreation() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen activity = controller.get();
        Rows rows = new Rows();
        Bundle args = new Bundle();
        args.putString("row", "first");
        rows.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(CONTAINER, rows, "rows").commit();
        // commit() only schedules the transaction; idling the main looper runs it before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(rows, activity.getSupportFragmentManager().findFragmentByTag("rows"));
        assertSame(activity, rows.getActivity());
        ListView list = rows.getListView();
        assertSame(activity.findViewById(CONTAINER), list.getParent());
        assertEquals("first", list.getAdapter().getItem(0));
        // The id is arbitrary; the check is only that the click reaches the fragment.
        shadowOf(activity).clickMenuItem(7);
        assertEquals(7, rows.selected);

        // The fragment manager re-creates Rows under the same tag, so restored is a new instance,
        // not rows.
        controller.recreate();
        Rows restored = (Rows) controller.get().getSupportFragmentManager().findFragmentByTag("rows");
        assertEquals("first", restored.getArguments().getString("row"));
        assertEquals(true, restored.savedState.getBoolean("saved"));
        assertEquals("first", restored.getListView().getAdapter().getItem(0));
    }
}
