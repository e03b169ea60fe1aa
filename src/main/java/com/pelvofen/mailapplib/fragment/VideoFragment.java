package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;

/**
 * The list of videos, a static list of rows from a string-array resource.
 */
public class VideoFragment extends ListFragment {

	private final static String TAG = VideoFragment.class.getName();
	
	/*
	 * Creates the list layout; it is filled in later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		return inflater.inflate(AppResources.layout.list, null);
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Requires the host activity to be an AppCompatActivity; a different host fails with
		// ClassCastException.
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		assert(ab != null);
		ab.setTitle(AppResources.string.videos);
		
		// Set up list view.
		getListView().setSelector(android.R.color.transparent);
		// The spacer is not selectable, so its position never reaches onListItemClick.
		getListView().addHeaderView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);
		
		// Get string list from resources.
		String[] items = getResources().getStringArray(AppResources.array.videos);

        // Create an array adapter for the list view, using the strings array.
		TextRowAdapter adapter = new TextRowAdapter(getActivity(), items);
		
		// Use custom row view.
		setListAdapter(adapter);
		
        // Enables menu callbacks so the home button reaches onOptionsItemSelected; the create and
        // prepare hooks add no items.
        setHasOptionsMenu(true);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case android.R.id.home:
		        // app icon in action bar clicked; go home
				close();
		        return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Do nothing.
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Do nothing.
		
	}

	/**
	 * Ends the host activity, not just this fragment.
	 */
	private void close() {
		getActivity().finish();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
	    // Subtracting the header count maps the first video row to case 0; the spacer row is not
	    // selectable, and positions past 3 are ignored.
	    switch(position - l.getHeaderViewsCount()) {
        // Case numbers follow the order of the videos string-array resource; adding or reordering
        // an entry there needs a matching case here.
        case 0:
        	AppUtils.openUrl(getActivity(), "http://www.youtube.com/watch?v=K15DAh618n4");
            break;
        case 1:
        	AppUtils.openUrl(getActivity(), "http://www.youtube.com/watch?v=F9mn6fVdwhQ");
            break;
        case 2:
        	AppUtils.openUrl(getActivity(), "http://www.youtube.com/watch?v=MoUx4AgGjM0");
            break;
        case 3:
        	AppUtils.openUrl(getActivity(), "http://www.youtube.com/watch?v=yP6TkmdkHD0");
            break;	        
	    }
	}
	
	/**
	 * Array adapter for simple text rows in the list.
	 */
	private class TextRowAdapter extends ArrayAdapter<String> {
	    private final Context context;

	    /**
	     * Resource id 0 is unused, since getView inflates row_text itself.
	     */
	    TextRowAdapter(Context context, String[] items) {
	        super(context, 0, items);
	        this.context = context;
	    }

	    @Override
	    public View getView(int position, View rowView, ViewGroup parent) {
	        // Get view from resource or recycle.
	        if (rowView == null) {
	            LayoutInflater inflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(AppResources.layout.row_text, null);
	        }
	        
	        // Find the TextView of the row
	        TextView textView = (TextView)rowView.findViewById(AppResources.id.txt);
	       	
	        // Set the row text.
	        textView.setText(getItem(position));        
	       
	        // Return row view.
	        return rowView;
	    }
	  
	}	
	
}
