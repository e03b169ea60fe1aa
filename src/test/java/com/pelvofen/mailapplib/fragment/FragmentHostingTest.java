package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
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
 * A fragment added to an activity's container through the support stand-in, as TransferActivity
 * adds its fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostingTest {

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

    public static class Rows extends android.support.v4.app.y {
        Bundle savedState;
        int selected;

        @Override
        public void a_(Bundle savedInstanceState) {
            super.a_(savedInstanceState);
            savedState = savedInstanceState;
            d(true);
        }

        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView list = new ListView(o());
            list.setId(android.R.id.list);
            return list;
        }

        @Override
        public void d(Bundle savedInstanceState) {
            super.d(savedInstanceState);
            a(new ArrayAdapter<>(o(), android.R.layout.simple_list_item_1, new String[] {k().getString("row")}));
        }

        @Override
        public void e(Bundle outState) {
            outState.putBoolean("saved", true);
        }

        @Override
        public boolean a(MenuItem item) {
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
        rows.g(args);
        activity.getSupportFragmentManager().beginTransaction().a(CONTAINER, rows, "rows").c();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(rows, activity.g().a("rows"));
        assertSame(activity, rows.o());
        ListView list = rows.b();
        assertSame(activity.findViewById(CONTAINER), list.getParent());
        assertEquals("first", list.getAdapter().getItem(0));
        shadowOf(activity).clickMenuItem(7);
        assertEquals(7, rows.selected);

        controller.recreate();
        Rows restored = (Rows) controller.get().g().a("rows");
        assertEquals("first", restored.k().getString("row"));
        assertEquals(true, restored.savedState.getBoolean("saved"));
        assertEquals("first", restored.b().getAdapter().getItem(0));
    }
}
