/*
 * Shows two tabs of location shares loaded page by page from the server. On the second tab, the
 * user can open a share's link or stop the share. The fragment keeps the current tab and, for each
 * tab, a list, a page counter and a final-page flag. LoadSharesTask reads and advances this state,
 * selectTab switches which list the single ScheduleAdapter shows, and the adapter's load-more
 * callback starts another LoadSharesTask. StopShareTask removes a share on the server and then
 * from the second tab's list. The share button (flag 20) opens ShareLocationActivity, and Delete
 * is offered only with flag 22.
 */
package app.assets2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.gps.R;
import com.jallalin.gps.gps.activities.ShareLocationActivity;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.core.ServerApi;
import app.core.TrackerState;

import app.adapter.ScheduleAdapter;

import app.data.Alert;

import app.listener.RecyclerItemClickListener;

import app.listener.LoadMoreListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedLocationFragment extends Fragment {

	/**
	 * Fetches one page for the tab that is current when the task is made, and appends it to that
	 * tab's list on the UI thread.
	 */
	private class LoadSharesTask extends AsyncTask {
		private final ProgressDialog progressDialog;
		/**
		 * Fixed when the task is made, so switching tabs during a load cannot send the page to the
		 * other tab.
		 */
		private final int tab;
		/**
		 * Filled on the background thread and joined to a tab's list only in onPostExecute.
		 */
		private final ArrayList<Alert> page = new ArrayList<>();

		private LoadSharesTask() {
			this.progressDialog = new ProgressDialog(SharedLocationFragment.this.context);
			this.tab = SharedLocationFragment.this.currentTab;
		}

		private String nonEmptyString(Object str) {
			// Null, the literal "null" and "" all become null, so missing recipient details are
			// stored as null rather than empty text.
			return (str == null || str.equals("null") || str.equals("")) ? null : String.valueOf(str);
		}

		// Loads the next page of its tab; returns an error message or null on success
		protected String loadShares(Void... voids) {
			JSONObject response = ServerApi.getSharedLocations(SharedLocationFragment.this.context, this.tab,
					this.tab == 1 ? SharedLocationFragment.this.firstPage : SharedLocationFragment.this.secondPage);
			// An error returns before the counters move, so the next load asks for the same page
			// again.
			if (response.optBoolean("error")) {
				return response.optString("error_msg");
			}
			try {
				JSONArray data = response.getJSONArray("data");
				// Any missing required key throws, and the whole page is dropped: showShares then
				// gets the error text and never adds the partly filled page.
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.getJSONObject(i);
					String asset = item.getString("asset");
					long sharedOn = item.getLong("shared_on");
					JSONObject recipient = item.getJSONObject("recipient");
					String name = nonEmptyString(recipient.getString("name"));
					String email = nonEmptyString(recipient.getString("email"));
					String mobile = nonEmptyString(recipient.getString("mobile"));
					Alert alert;
					// Tab 1 entries have an int id and become LevelAlert; other tabs have a string
					// id plus start and validity and become RangeAlert.
					if (this.tab == 1) {
						int id = item.getInt("id");
						alert = new Alert.LevelAlert(id, asset, sharedOn, name, email, mobile);
					} else {
						String id = item.getString("id");
						long start = item.getLong("start");
						long validity = item.getLong("validity");
						alert = new Alert.RangeAlert(id, asset, sharedOn, start, validity, name, email, mobile);
					}
					this.page.add(alert);
				}
				// The counter advances only after every entry has parsed; a missing "final_page"
				// counts as false.
				boolean finalPage = response.optBoolean("final_page");
				if (this.tab == 1) {
					SharedLocationFragment.this.firstPage = SharedLocationFragment.this.firstPage + 1;
					SharedLocationFragment.this.firstFinalPage = finalPage;
				} else {
					SharedLocationFragment.this.secondPage = SharedLocationFragment.this.secondPage + 1;
					SharedLocationFragment.this.secondFinalPage = finalPage;
				}
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return "Invalid data received";
			}
		}

		/**
		 * On error only a message is shown. Otherwise the page joins its tab's list, made here even
		 * for an empty page. The adapter is created on the first successful load; after that it is
		 * only handed the current tab's list.
		 */
		protected void showShares(String str) {
			this.progressDialog.hide();
			if (str != null) {
				Snackbar.make(SharedLocationFragment.this.listView, str, Snackbar.LENGTH_LONG).show();
				return;
			}
			if (this.tab == 1) {
				if (SharedLocationFragment.this.firstList == null) {
					SharedLocationFragment.this.firstList = new ArrayList<>();
				}
				SharedLocationFragment.this.firstList.addAll(this.page);
			} else {
				if (SharedLocationFragment.this.secondList == null) {
					SharedLocationFragment.this.secondList = new ArrayList<>();
				}
				SharedLocationFragment.this.secondList.addAll(this.page);
			}
			ArrayList items;
			boolean finalPage;
			// Reads currentTab, not this.tab. After a tab switch during a load, the page is stored
			// in its own tab's list, but the adapter is given the tab now selected.
			if (SharedLocationFragment.this.currentTab == 1) {
				items = SharedLocationFragment.this.firstList;
				finalPage = SharedLocationFragment.this.firstFinalPage;
			} else {
				items = SharedLocationFragment.this.secondList;
				finalPage = SharedLocationFragment.this.secondFinalPage;
			}
			if (SharedLocationFragment.this.adapter == null) {
				SharedLocationFragment.this.adapter = new ScheduleAdapter(SharedLocationFragment.this.context, items, finalPage, new LoadMoreListener() {
					// The index is ignored; the new task takes the current tab and that tab's next
					// page number.
					public void onLoadMore(int index) {
						new LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				});
				SharedLocationFragment.this.listView.setAdapter(SharedLocationFragment.this.adapter);
				return;
			}
			SharedLocationFragment.this.adapter.setItems(items, finalPage);
		}

		/**
		 * The raw AsyncTask type returns an error String or null, which onPostExecute casts back.
		 */
		protected Object doInBackground(Object[] objArr) {
			return loadShares((Void[]) objArr);
		}

		protected void onPostExecute(Object obj) {
			showShares((String) obj);
		}

		protected void onPreExecute() {
			this.progressDialog.setMessage("Processing");
			this.progressDialog.show();
		}
	}

	/**
	 * Stops one share of the second tab, identified by its list position and the share's label.
	 */
	private class StopShareTask extends AsyncTask {
		private final ProgressDialog progressDialog;
		private final int position;
		private final String shareId;

		StopShareTask(int position, String shareId) {
			this.progressDialog = new ProgressDialog(SharedLocationFragment.this.context);
			this.position = position;
			this.shareId = shareId;
		}

		protected JSONObject stopSharingInBackground(Void... voids) {
			return ServerApi.removeSharedLocation(SharedLocationFragment.this.context, this.shareId);
		}

		protected void handleStopResult(JSONObject jSONObject) {
			String str;
			this.progressDialog.hide();
			// An error leaves the list unchanged and shows the server's "error_msg".
			if (jSONObject.optBoolean("error")) {
				str = jSONObject.optString("error_msg");
			} else {
				// Removes the entry from secondList only, since actions are offered only on the
				// second tab, then hands the shortened list to the adapter.
				SharedLocationFragment.this.secondList.remove(this.position);
				SharedLocationFragment.this.adapter.setItems(SharedLocationFragment.this.secondList, SharedLocationFragment.this.secondFinalPage);
				str = "Success! stopped shared location";
			}
			Snackbar.make(SharedLocationFragment.this.listView, str, Snackbar.LENGTH_LONG).show();
		}

		protected Object doInBackground(Object[] objArr) {
			return stopSharingInBackground((Void[]) objArr);
		}

		protected void onPostExecute(Object obj) {
			handleStopResult((JSONObject) obj);
		}

		protected void onPreExecute() {
			this.progressDialog.setMessage("Processing");
			this.progressDialog.show();
		}
	}

	private ScheduleAdapter adapter;
	private Context context;
	private int currentTab;
	private TrackerState featureFlags;
	private TextView firstTab;
	private ArrayList firstList;
	private int firstPage;
	private boolean firstFinalPage;
	private ArrayList<Alert> secondList;
	private RecyclerView listView;
	private int secondPage;
	private TextView secondTab;
	private boolean secondFinalPage;

	/**
	 * Starts on tab 1, with both page counters at 1.
	 */
	public SharedLocationFragment() {
		this.currentTab = 1;
		this.firstPage = 1;
		this.secondPage = 1;
	}

	private void openShareLink(Alert.RangeAlert rangeAlert) {
		// Builds the shared-location address by putting the share's label in place of the path
		// placeholder, then opens it with ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gps.tracker.example" + "/shared/location/__ph__/".replace("__ph__", rangeAlert.label))));
	}

	private void stopShare(int position, Alert.RangeAlert rangeAlert) {
		// The share's label serves as the id sent to the server.
		new StopShareTask(position, rangeAlert.label).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * The selected tab gets white text on the primary color, and the other tab the reverse. A
	 * tab whose list is still null is loaded; otherwise the adapter is handed the stored list.
	 */
	private void selectTab(int n) {
		this.currentTab = n;
		if (n == 1) {
			this.firstTab.setTextColor(Color.WHITE);
			this.firstTab.setBackgroundColor(getResources().getColor(R.color.primaryColor));
			this.secondTab.setTextColor(getResources().getColor(R.color.primaryColor));
			this.secondTab.setBackgroundColor(Color.WHITE);
			if (this.firstList == null) {
				new LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				this.adapter.setItems(this.firstList, this.firstFinalPage);
			}
		} else {
			this.secondTab.setTextColor(Color.WHITE);
			this.secondTab.setBackgroundColor(getResources().getColor(R.color.primaryColor));
			this.firstTab.setTextColor(getResources().getColor(R.color.primaryColor));
			this.firstTab.setBackgroundColor(Color.WHITE);
			if (this.secondList == null) {
				new LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				this.adapter.setItems(this.secondList, this.secondFinalPage);
			}
		}
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Kept for the tasks' progress dialogs and the server calls.
		this.context = getActivity();
		this.featureFlags = TrackerState.getInstance();
	}

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View inflate = layoutInflater.inflate(R.layout.fragment_shared_location, viewGroup, false);
		this.firstTab = inflate.findViewById(R.id.switch_first);
		this.firstTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(1);
			}
		});
		this.secondTab = inflate.findViewById(R.id.switch_second);
		this.secondTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(2);
			}
		});
		this.listView = inflate.findViewById(R.id.list);
		this.listView.setLayoutManager(new LinearLayoutManager(this.context));
		this.listView.addOnItemTouchListener(new RecyclerItemClickListener(this.context, new RecyclerItemClickListener.ItemClickListener() {
			public void onItemClick(View view, final int position) {
				// Only entries of the second tab offer actions
				if (currentTab == 2) {
					CharSequence[] items;
					if (featureFlags.hasFlag(22)) {
						items = new CharSequence[]{"Open Tracking Link", "Delete"};
					} else {
						items = new CharSequence[]{"Open Tracking Link"};
					}
					new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// The cast holds for entries built on the second tab, which are always
							// RangeAlert.
							Alert.RangeAlert rangeAlert = (Alert.RangeAlert) adapter.getItem(position);
							if (which != 0) {
								if (which == 1) {
									stopShare(position, rangeAlert);
								}
							} else {
								SharedLocationFragment.this.openShareLink(rangeAlert);
							}
						}
					}).create().show();

				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));

		ExtendedFloatingActionButton extendedFloatingActionButton = inflate.findViewById(R.id.share);
		if (featureFlags.hasFlag(20)) {
			extendedFloatingActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedLocationFragment.this.startActivity(new Intent(SharedLocationFragment.this.context, ShareLocationActivity.class));
				}
			});
		} else {
			extendedFloatingActionButton.setVisibility(View.GONE);
		}
		// On a fresh fragment both lists are null, so this colours the tabs and starts the first
		// load for tab 1.
		this.selectTab(this.currentTab);
		return inflate;
	}
}
