/*
 * Lets the user pick a vehicle, loads that asset's record from the server into an edit form, and
 * sends the edited values back. Choosing a vehicle in the VehicleSelector sets assetId and starts
 * FetchAssetTask, which fills the inputs. The submit button appears only when the tracker state
 * has flag 37, and it runs submitForm, which validates the form, builds key/value pairs and hands
 * them to SaveAssetTask. Both tasks show a progress dialog while they run and report the outcome
 * in a Snackbar anchored on the vehicle label. The odometer is shown as the server value divided
 * by 1000 and is multiplied back by 1000 on save.
 */
package app.assets2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.jallalin.gps.gps.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.core.ServerApi;
import app.core.TrackerState;

import app.data.VehicleSelector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetEditFragment extends Fragment {

	/**
	 * Reads assetId when doInBackground runs, not when the task is built, and copies the returned
	 * fields into the inputs on the UI thread.
	 */
	private class FetchAssetTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progressDialog;

		private FetchAssetTask() {
			progressDialog = new ProgressDialog(AssetEditFragment.this.context);
		}

		// Treats null and the JSON literal "null" as empty text
		private String stringOrEmpty(Object obj) {
			return obj != null && !obj.equals("null") ? String.valueOf(obj) : "";
		}

		@Override
		protected JSONObject doInBackground(Void... voids) {
			return ServerApi.getAssetInfo(AssetEditFragment.this.context, AssetEditFragment.this.assetId);
		}

		protected void onPostExecute(JSONObject jsonObject) {
			String str;
			// If "error" is true, parsing is skipped; a response with no "error" key counts as
			// success.
			if (jsonObject.optBoolean("error", false)) {
				str = "Error! Failed to get data.";
			} else {
				try {
					JSONObject jSONObject = jsonObject.getJSONObject("asset_info");
					// The server value is divided by 1000 and rounded to 3 places by roundDouble;
					// for example, 123456 becomes 123.456.
					AssetEditFragment.this.odometerInput.setText(String.valueOf(ServerApi.roundDouble(jSONObject.getDouble("odometer") / 1000.0d, 3)));
					// From here on jSONObject is the nested "vehicle" object. A missing "vehicle"
					// or "brand" key throws into the catch, and fields already set keep their new
					// text; the other keys fall back to "" through optString.
					jSONObject = jSONObject.getJSONObject("vehicle");
					AssetEditFragment.this.brandInput.setText(stringOrEmpty(jSONObject.getString("brand")));
					AssetEditFragment.this.modelInput.setText(stringOrEmpty(jSONObject.optString("model", "")));
					AssetEditFragment.this.mfgYearInput.setText(stringOrEmpty(jSONObject.optString("mfg_year", "")));
					AssetEditFragment.this.regDateInput.setText(stringOrEmpty(jSONObject.optString("reg_date", "")));
					AssetEditFragment.this.rcNumberInput.setText(stringOrEmpty(jSONObject.optString("rc_number", "")));
					AssetEditFragment.this.chassisNumberInput.setText(stringOrEmpty(jSONObject.optString("chassis_number", "")));
					AssetEditFragment.this.engineNumberInput.setText(stringOrEmpty(jSONObject.optString("engine_number", "")));
					str = "Data populated";
				} catch (JSONException e) {
					e.printStackTrace();
					str = "Error! parsing failed.";
				}
			}
			// The dialog is hidden on every path before the message is shown.
			this.progressDialog.hide();
			Snackbar.make(AssetEditFragment.this.vehicleLabel, str, Snackbar.LENGTH_LONG).show();
		}

		protected void onPreExecute() {
			this.progressDialog.setMessage("Fetching data");
			this.progressDialog.show();
		}
	}

	/**
	 * Sends the pairs built by submitForm for the assetId read at run time. A failure shows the
	 * server's "error_msg" after "Error! ".
	 */
	private class SaveAssetTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progressDialog = new ProgressDialog(AssetEditFragment.this.context);
		List<Pair<String, Object>> pairs;

		public SaveAssetTask(List<Pair<String, Object>> list) {
			pairs = list;
		}

		protected JSONObject doInBackground(Void... voids) {
			return ServerApi.saveAssetInfo(AssetEditFragment.this.context, AssetEditFragment.this.assetId, pairs);
		}

		protected void onPostExecute(JSONObject jsonObject) {
			String str;
			if (jsonObject.optBoolean("error", false)) {
				str = "Error! " + jsonObject.optString("error_msg", "");
			} else {
				str = "Success! data saved.";
			}
			this.progressDialog.hide();
			Snackbar.make(AssetEditFragment.this.vehicleLabel, str, Snackbar.LENGTH_LONG).show();
		}

		protected void onPreExecute() {
			this.progressDialog.setMessage("Processing");
			this.progressDialog.show();
		}
	}

	private OnBackPressedCallback backCallback;
	private AppCompatEditText brandInput;
	private AppCompatEditText chassisNumberInput;
	private Context context;
	private AppCompatEditText engineNumberInput;
	private TrackerState featureFlags;
	private AppCompatEditText mfgYearInput;
	private int assetId;
	private AppCompatEditText modelInput;
	private AppCompatEditText odometerInput;
	private AppCompatEditText rcNumberInput;
	private AppCompatEditText regDateInput;
	private VehicleSelector vehicleSelector;
	private TextView vehicleLabel;

	/**
	 * Seeds the picker from the field's text, or from today if the field is empty, and writes the
	 * chosen date back through formatDateWithSeparator with "/". For example, "05/03/2021" splits
	 * into day 5, month index 3 - 1 = 2 (March) and year 2021.
	 */
	private void showDatePicker(final AppCompatEditText appCompatEditText) {
		// The listener captures this same Calendar, so the picked date keeps the time-of-day
		// fields from the moment the picker opened.
		final Calendar instance = Calendar.getInstance();
		// The field holds a date as day/month/year
		if (!(appCompatEditText.getText() == null || appCompatEditText.getText().toString().isEmpty())) {
			String[] split = appCompatEditText.getText().toString().split("/");
			instance.set(Integer.parseInt(split[2]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[0]));
		}
		Dialog datePickerDialog = new DatePickerDialog(this.context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				// The month from the picker is already zero-based.
				instance.set(Calendar.YEAR, year);
				instance.set(Calendar.MONTH, month);
				instance.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				appCompatEditText.setText(ServerApi.formatDateWithSeparator(instance.getTimeInMillis(), "/"));
			}
		}, instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
		// The field's hint becomes the dialog title.
		datePickerDialog.setTitle(appCompatEditText.getHint());
		datePickerDialog.show();
	}

	private void submitForm() {
		double value;
		// The two required fields are checked in this order, so when both are empty only the
		// odometer shows the error and takes focus.
		for (EditText editText : new AppCompatEditText[]{this.odometerInput, this.regDateInput}) {
			if (editText.getText() == null || editText.getText().toString().isEmpty()) {
				editText.setError("Required field");
				editText.requestFocus();
				return;
			}
		}
		ArrayList params = new ArrayList();
		// The asset id goes first, then six text fields in a fixed order, sent exactly as typed,
		// including empty strings.
		params.add(new Pair("asset", this.assetId));
		for (Object pair : new Object[]{new Pair("brand", this.brandInput.getText().toString()), new Pair("model", this.modelInput.getText().toString()), new Pair("regDate", this.regDateInput.getText().toString()), new Pair("rcNumber", this.rcNumberInput.getText().toString()), new Pair("chassisNumber", this.chassisNumberInput.getText().toString()), new Pair("engineNumber", this.engineNumberInput.getText().toString())}) {
			params.add(pair);
		}
		// A value that does not parse marks the field with an error, and nothing is sent.
		for (EditText numberInput : new EditText[]{this.odometerInput}) {
			try {
				value = Double.parseDouble(numberInput.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
				numberInput.setError("Please enter a valid value");
				numberInput.requestFocus();
				return;
			}
			// Converts back to server units; for example, 123.456 typed becomes 123456.0.
			params.add(new Pair("odometer", value * 1000.0d));
		}
		// An empty manufacturing year is sent as an empty string; otherwise it is sent as an
		// Integer.
		if (this.mfgYearInput.getText() == null || this.mfgYearInput.getText().toString().isEmpty()) {
			params.add(new Pair("mfgYear", ""));
		} else {
			params.add(new Pair("mfgYear", Integer.parseInt(this.mfgYearInput.getText().toString())));
		}
		// The thread-pool executor lets this save run alongside other tasks, such as a fetch,
		// instead of queuing behind them.
		new SaveAssetTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.context = getActivity();
		this.featureFlags = TrackerState.getInstance();
		// Back closes the vehicle selector first, otherwise leaves the screen
		this.backCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (AssetEditFragment.this.vehicleSelector.isShowing()) {
					AssetEditFragment.this.vehicleSelector.hide();
					return;
				}
				// The callback is disabled before the back press is forwarded, so the dispatcher
				// passes it to the next handler instead of calling this one again.
				setEnabled(false);
				AssetEditFragment.this.requireActivity().onBackPressed();
			}
		};
		// The callback is added without a lifecycle owner, so it stays registered until onDestroy
		// removes it.
		requireActivity().getOnBackPressedDispatcher().addCallback(this.backCallback);
	}

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View inflate = layoutInflater.inflate(R.layout.fragment_asset_edit, viewGroup, false);
		this.odometerInput = inflate.findViewById(R.id._asset_odometer);
		this.brandInput = inflate.findViewById(R.id.vehicle_brand);
		this.modelInput = inflate.findViewById(R.id.vehicle_model_name);
		this.mfgYearInput = inflate.findViewById(R.id.vehicle_mfg_year);
		this.regDateInput = inflate.findViewById(R.id.vehicle_reg_date);
		this.regDateInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AssetEditFragment.this.showDatePicker(AssetEditFragment.this.regDateInput);
			}
		});
		this.rcNumberInput = inflate.findViewById(R.id.vehicle_rc_number);
		this.chassisNumberInput = inflate.findViewById(R.id.vehicle_chassis_number);
		this.engineNumberInput = inflate.findViewById(R.id.vehicle_engine_number);
		this.vehicleLabel = inflate.findViewById(R.id.items);
		this.vehicleLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AssetEditFragment.this.vehicleSelector.show();
			}
		});
		// Confirming a selection does nothing; each toggled vehicle is loaded at once.
		this.vehicleSelector = new VehicleSelector(this.context, inflate, false, false, new VehicleSelector.SelectionListener() {
			@Override
			public void onSelectionConfirmed(ArrayList arrayList) {
			}

			@Override
			public void onVehicleToggled(int i) {
				// assetId must be set before the fetch starts because the task reads it in
				// doInBackground. The label shows the name of the tracker state's entry for that
				// id.
				AssetEditFragment.this.assetId = i;
				AssetEditFragment.this.vehicleLabel.setText(AssetEditFragment.this.featureFlags.getEntry(i).name);
				new FetchAssetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		});
		ExtendedFloatingActionButton extendedFloatingActionButton = inflate.findViewById(R.id.submit);
		// Without flag 37 the button is hidden, and submitForm cannot be reached from this screen.
		if (this.featureFlags.hasFlag(37)) {
			inflate.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AssetEditFragment.this.submitForm();
				}
			});
		} else {
			extendedFloatingActionButton.setVisibility(View.GONE);
		}
		return inflate;
	}

	public void onDestroy() {
		super.onDestroy();
		// Unregisters the back callback so a destroyed fragment no longer handles back presses.
		this.backCallback.remove();
	}
}
