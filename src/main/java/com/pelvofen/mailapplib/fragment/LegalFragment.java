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
import com.pelvofen.mailapplib.activity.WebActivity;

/**
 * Shows a fixed list of legal pages from a string-array resource, each opening a bundled HTML
 * asset.
 */
public class LegalFragment extends ListFragment {

	private final static String TAG = LegalFragment.class.getName();
	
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

		// Assumes the host activity is an AppCompatActivity; any other
		// host throws ClassCastException here.
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		assert(ab != null);
		ab.setTitle(AppResources.string.legal);
		
		// Set up list view.
		getListView().setSelector(android.R.color.transparent);
		// Added with isSelectable false, so tapping the spacer does not reach onListItemClick as a
		// legal row.
		getListView().addHeaderView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);
		
		// Get string list from resources.
		String[] items = stringArray(itemsArrayId());

		// Create an array adapter for the list view, using the strings array.
		TextRowAdapter adapter = new TextRowAdapter(getActivity(), items);
		
		// Use custom row view.
		setListAdapter(adapter);
		
        // Menu callbacks below are no-ops, so this only routes the home button to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
	}

	private int itemsArrayId() {
		return AppResources.array.legal;
	}

	private String[] stringArray(int arrayId) {
		return getResources().getStringArray(arrayId);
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
	 * Finishes the whole host activity rather than popping this fragment.
	 */
	private void close() {
		getActivity().finish();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
	    // The header spacer counts as a list position, so subtracting the header count makes row 0
	    // the first legal entry. Positions outside 0 to 2 fall through and do nothing.
	    switch(position - l.getHeaderViewsCount()) {
        // These cases must match the order of entries in the legal string-array resource;
        // reordering one without the other opens the wrong page.
        case 0:
        	// Show copyright
        	openPage("file:///android_asset/copyright.html");
            break;
        case 1:
        	// Show terms of service
        	openPage("file:///android_asset/terms_of_service.html");
            break;
        case 2:
        	// Show privacy policy
        	openPage("file:///android_asset/privacy_policy.html");
            break;	        
	    }
	}
	
	/**
	 * The page URL is passed to WebActivity under the "url" extra key, so the receiving side must
	 * read that same key.
	 */
	private void openPage(String url) {
		Bundle extras = new Bundle();
		extras.putString("url", url);
		AppUtils.startActivity(getActivity(), WebActivity.class, extras);		
	}
	/**
	 * Array adapter for simple text rows in the list.
	 */
	private class TextRowAdapter extends ArrayAdapter<String> {
	    private final Context context;

	    /**
	     * Resource id 0 is passed because getView inflates its own row layout instead.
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
