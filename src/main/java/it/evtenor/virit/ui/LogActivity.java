/*
 * Lists log events read through LogUtility, filtered by the module picked in an action-bar list
 * spinner. Picking an item stores its position in filter and starts a LogEventsAsyncTask,
 * cancelling any earlier one. The task clears the shared list on the UI thread, parses each raw
 * event in the background, and publishes each matching event on its own, so rows appear one at a
 * time. The adapter wraps that same list, so each notifyDataSetChanged shows the changes.
 */
package it.evtenor.virit.ui;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.utilities.LogUtility;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends NavigationDrawerActivity {

	private static final String TAG = "VirIT";
	
	private List<LogEvent> logEventsList;
	private LogEventAdapter logEventListAdapter;
	
	/**
	 * Spinner position from 0 to 6; 0 keeps every event, and each other value matches one module
	 * label in the order the spinner list is built in onCreate.
	 */
	private int filter = 0;
	/**
	 * Holds the most recent load so that a new selection can cancel it.
	 */
	private AsyncTask logEventsTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
        // The logo depends on the login state: the lite logo when not logged in, the pro logo
        // otherwise.
        if (Build.VERSION.SDK_INT > 13) {
	        if (!UserLicense.isLogged(this)) {
	        	getActionBar().setLogo(R.drawable.ic_logo_lite);
	        } else {
	        	getActionBar().setLogo(R.drawable.ic_logo_pro);
	        }
        }

		ActionBar actionBar = getActionBar();
		
		// Create spinner for filtering log events by module
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		// Define the spinner list
		List<String> list = new ArrayList<String>();
		// This order defines the filter indices that doInBackground tests, so adding or reordering
		// entries needs the same change there.
		list.add(getString(R.string.virit_log_filter_all));
		list.add(getString(R.string.viritexp));
		list.add(getString(R.string.appmon));
		list.add(getString(R.string.filemon));
		list.add(getString(R.string.webfilter));
		list.add(getString(R.string.smsmon));
		list.add(getString(R.string.virit_liveupdate));
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, list);
		
		// Set adapter to the spinner
		actionBar.setListNavigationCallbacks(spinnerAdapter, new ActionBar.OnNavigationListener() {
			
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				filterForSelectedItem(itemPosition);
				return true;
			}
		});
		
		// View
		ListView loglistview = (ListView) findViewById(R.id.logEventsListView);
		// The adapter keeps this very list, so the task's clear and add calls on logEventsList
		// change what the ListView shows.
		logEventsList = new ArrayList<LogEvent>();
		logEventListAdapter = new LogEventAdapter(getApplicationContext(), R.layout.log_event, logEventsList);
		loglistview.setAdapter(logEventListAdapter);
	}
	
	
	/**
	 * Runs on each spinner selection; for example, position 3 keeps only events whose first field
	 * equals the filemon label.
	 */
	private void filterForSelectedItem(int itemPosition) {
		filter = itemPosition;
		// A load still running for the previous filter must not add to the new list
		if (logEventsTask != null) logEventsTask.cancel(true);
		
		// Show log events
		logEventsTask = new LogEventsAsyncTask().execute(this);
	}
	
	
	
	/******************************* Activity *******************************/
	
	@Override
	protected void onRestart() {
		// These lifecycle and menu overrides only delegate to the base class; the drawer refresh
		// comes from NavigationDrawerActivity.onResume.
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/******************************* LogEvents *******************************/
	
	private class LogEventsAsyncTask extends AsyncTask<Context, LogEvent, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the list is emptied before any
			// event of the new load arrives.
			super.onPreExecute();

			// Clear event list
			logEventsList.clear();
			logEventListAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Context... contexts) {
			// A null result means no events, and the list stays empty.
			String[] events = LogUtility.readLogEvents(contexts[0]);
			
			if (events != null) {
				// Each raw event holds newline-separated fields: name, timestamp, message and an
				// optional threat; for example "A\nB\nC" gives three fields and an empty threat,
				// while an event with fewer than three fields is skipped.
				for (String e : events) {
					// Split event in fields
					String event[] = e.split("\n");

					// Control event integrity
					if (event.length >= 3) {
						// Filter by event type
						if (filter == 0 || (filter == 1 && event[0].equals(getString(R.string.viritexp)))
										|| (filter == 2 && event[0].equals(getString(R.string.appmon)))
										|| (filter == 3 && event[0].equals(getString(R.string.filemon)))
										|| (filter == 4 && event[0].equals(getString(R.string.webfilter)))
										|| (filter == 5 && event[0].equals(getString(R.string.smsmon)))
										|| (filter == 6 && event[0].equals(getString(R.string.virit_liveupdate)))) {
							// Retrieve the corresponding icon
							Drawable eventIcon = LogUtility.getEventIcon(contexts[0], event[0]);
							// An empty threat makes LogEvent.isThreat return false, which hides
							// the threat line in the row.
							String threat = "";
							if (event.length >= 4 && !event[3].equals("\n")) {
								threat = event[3];
							}
							// Hands each event to onProgressUpdate on the UI thread, because
							// logEventsList and the adapter are touched only there.
							publishProgress(new LogEvent(eventIcon, event[0], event[1], event[2], threat));
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(LogEvent... logEvents) {
			// A cancelled task's loop keeps running, but the events it still publishes are dropped
			// here, so they never mix into the newer load's list.
			if (isCancelled()) return;
			logEventsList.add(logEvents[0]);
			logEventListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}
}
