/*
 * Lists tracked devices that may need a recharge and takes the user from choosing devices and a
 * plan through payment to server verification. When the view is created, two background tasks fill
 * the shared devices and plans lists, and the device task also builds the adapter, so short taps
 * do nothing until then. A tap on a row, or the action button in selection mode with devices
 * checked, collects device ids and opens PlanSelectionSheet; after the user confirms,
 * submitRecharge posts an order and CreateOrderTask opens Checkout with the server's data and
 * stores its request_id. The host activity passes Checkout's result here, and a success is sent
 * for verification with that request_id, then the device list is reloaded after a forced sync.
 */
package com.jallalin.gps.common.fragments.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;
import com.jallalin.gps.base.activities.NavigationDrawerActivity;
import com.jallalin.gps.gps.listeners.FragmentPaymentResultListener;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import java.util.ArrayList;
import java.util.List;

import app.adapter.EditableAdapter;
import app.core.AppUtils;
import app.core.TrackerState;
import app.data.Booking;
import app.data.DeviceItem;
import app.data.PlanItem;
import app.listener.RecyclerItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives payment results from the host activity while registered as its payment listener.
 */
public class RechargeFragment extends Fragment implements FragmentPaymentResultListener {

    private RecyclerView recyclerView;
    /**
     * Set from getActivity in onCreateView; each task builds its progress dialog from it when the
     * task object is constructed.
     */
    private Context context;
    private ExtendedFloatingActionButton actionButton;
    /**
     * Number of checked devices, moved by toggleSelection; the action button opens the plan sheet
     * only when it is above zero.
     */
    private int selectedCount = 0;
    private EditableAdapter adapter;
    /**
     * Raw lists: plans holds PlanItem, filled by LoadPlansTask. devices holds DeviceItem, filled
     * by LoadDevicesTask. Both stay null until their task finishes.
     */
    private ArrayList plans, devices;
    /**
     * Set from the create-order response and sent with the verification request, so each payment
     * is verified against the latest order created.
     */
    private int requestId = 0;

    private void showPlanPicker(ArrayList deviceIds) {
        // Each sheet gets its own handler holding these device ids, so the plan chosen is paired
        // with exactly these devices.
        new PlanSelectionSheet(plans, new PlanSelectionHandler(deviceIds)).show(getChildFragmentManager(), "Select Plan");
    }

    /**
     * Flips the item's flag and moves the count the same way; for example, with a count of 2,
     * checking an unchecked item makes it 3. Only that row is redrawn.
     */
    private void toggleSelection(int position) {
        DeviceItem item = (DeviceItem) devices.get(position);
        item.selected = !item.selected;
        selectedCount = item.selected ? selectedCount + 1 : selectedCount - 1;
        adapter.notifyItemChanged(position);
    }

    private void enableRechargeMode() {
        // Every row's look depends on selection mode, so the whole list is redrawn, then the
        // button becomes the recharge action.
        adapter.setSelectionMode(true);
        adapter.notifyDataSetChanged();
        actionButton.setIcon(AppUtils.getDrawable(context, R.drawable.ic_card_giftcard_black_24dp));
        actionButton.setText(R.string.label_recharge);
    }

    private void disableRechargeMode() {
        adapter.setSelectionMode(false);
        adapter.notifyDataSetChanged();
        actionButton.setIcon(AppUtils.getDrawable(context, R.drawable.ic_add_black_24dp));
        actionButton.setText(getString(R.string.label_add));
    }

    /**
     * The amount is the per-device rate times the number of devices; for example, 3 devices at
     * rate 199.0 give 597.0. Ids are read as Integer. On a JSONException only a stack trace is
     * printed and no order is sent.
     */
    private void submitRecharge(ArrayList devices, PlanItem plan) {
        try {
            JSONObject request = new JSONObject();
            request.put("amount", devices.size() * plan.rate);
            JSONArray deviceIds = new JSONArray();
            for(Integer deviceId: (ArrayList<Integer>) devices) {
                deviceIds.put(deviceId.intValue());
            }
            // The plan is sent by its numeric id, not its planId string, alongside the array of
            // device ids.
            request.put("recharge", new JSONObject().put("plan", plan.id).put("devices", deviceIds));
            new CreateOrderTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While enabled, this takes back presses: it leaves selection mode first. Otherwise it
        // disables itself and then re-dispatches, so the activity's normal back handling runs
        // instead of looping back here.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(adapter != null && adapter.isSelectionMode()) {
                    disableRechargeMode();
                }
                else {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };
        // Bound to this fragment's lifecycle, so the dispatcher drops the callback when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_recharge, container, false);
        context = getActivity();
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // devices is null until LoadDevicesTask finishes, so taps before then are ignored.
                if(devices != null) {
                    if(adapter.isSelectionMode()) {
                        toggleSelection(position);
                    }
                    else {
                        // A plain tap outside selection mode recharges just this one device.
                        ArrayList deviceIds = new ArrayList(1);
                        deviceIds.add(((DeviceItem) devices.get(position)).id);
                        showPlanPicker(deviceIds);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The first long press only turns selection mode on without checking the row;
                // later long presses toggle rows like taps.
                if(!adapter.isSelectionMode()) {
                    enableRechargeMode();
                }
                else {
                    toggleSelection(position);
                }
            }
        }));
        actionButton = view.findViewById(R.id.fab);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter exists only after devices have loaded; before that, the button does
                // nothing.
                if(adapter == null) {
                    return;
                }
                // The button has three outcomes: enter selection mode, open the plan sheet for the
                // checked devices, or warn that none are checked.
                if(!adapter.isSelectionMode()) {
                    enableRechargeMode();
                }
                else if(selectedCount > 0) {
                    ArrayList deviceIds = new ArrayList();
                    for(DeviceItem item: (ArrayList<DeviceItem>) devices) {
                        if(item.selected) deviceIds.add(item.id);
                    }
                    showPlanPicker(deviceIds);
                }
                else {
                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setTitle("Error!")
                            .setMessage("Select at least one asset to recharge")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Only the page shown is resumed, so the payment results go to it.
        super.onResume();
        ((NavigationDrawerActivity) getActivity()).setPaymentListener(this);
    }

    @Override
    public void onDestroyView() {
        // Detaches from the host activity, if still its listener, so later payment results are
        // not delivered to a fragment without a view.
        super.onDestroyView();
        ((NavigationDrawerActivity) getActivity()).removePaymentListener(this);
    }

    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {
        // Shows the message Checkout reported; no server call is made and requestId is kept.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Payment Failed!")
                .setMessage(s)
                .setPositiveButton("OK", null)
                .create();
        dialog.show();
    }

    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        // Pairs each Checkout result value with its form field name; VerifyPaymentTask sends them
        // along with the stored requestId.
        List payload = new ArrayList();
        payload.add(new Pair("razorpay_order_id", paymentData.getOrderId()));
        payload.add(new Pair("razorpay_payment_id", paymentData.getPaymentId()));
        payload.add(new Pair("razorpay_signature", paymentData.getSignature()));
        new VerifyPaymentTask(payload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both loads run in parallel on the thread pool, so either may finish first.
        new LoadDevicesTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadPlansTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Loads Checkout ahead of the first payment.
        Checkout.preload(context);
    }

    private class CreateOrderTask extends AsyncTask<Void, Void, JSONObject> {

        private final JSONObject order;
        /**
         * Created along with the task, so context must already be set by onCreateView.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        private CreateOrderTask(JSONObject order) {
            this.order = order;
        }

        @Override
        protected JSONObject doInBackground(Void... none) {
            // Posts the order to the recharge endpoint off the main thread.
            return AppUtils.postRequest(context, order, "recharge");
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            // Starts as a generic message, so any exception other than JSONException, such as from
            // a null response, still shows an error. Only a successful open of Checkout clears it.
            String errorMsg = "Error initiating payment";
            try {
                // optBoolean treats a missing error key as false, so a response without it counts
                // as success.
                if(!response.optBoolean("error")) {
                    JSONObject data = response.getJSONObject("data");
                    requestId = response.getInt("request_id");
                    // Checkout expects the prefill values as flat keys
                    JSONObject customer = data.getJSONObject("prefill");
                    data.put("prefill.name", customer.get("name"))
                            .put("prefill.email", customer.get("email"))
                            .put("prefill.contact", customer.get("contact"));

                    data.remove("callback_url");


                    Checkout checkout = new Checkout();
                    // The key id comes from the server response together with the other Checkout
                    // options.
                    checkout.setKeyID(data.getString("key"));
                    checkout.open(getActivity(), data);
                    errorMsg = null;
                }
                else {
                    errorMsg = response.getString("error_msg");
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
                errorMsg = "Parsing error";
            }
            catch(Exception e) { }
            if(errorMsg != null) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(errorMsg)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }

    private class VerifyPaymentTask extends AsyncTask<Void, Void, JSONObject> {

        private final List payload;
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        public VerifyPaymentTask(List payload) {
            this.payload = payload;
        }

        @Override
        protected JSONObject doInBackground(Void... none) {
            // Sends the requestId stored by the last CreateOrderTask.
            return AppUtils.verifyPayment(context, requestId, payload);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            // The same error handling as CreateOrderTask: the generic text stays unless a result
            // dialog or a server message replaces it.
            String errorMsg = "Error processing payment";
            try {
                if(!response.optBoolean("error")) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setMessage(response.getString("msg"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Forced reload: customer info is synced first, then the
                                    // device list is rebuilt after the user acknowledges the
                                    // result.
                                    new LoadDevicesTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .create();
                    dialog.show();
                    errorMsg = null;
                }
                else {
                    errorMsg = response.getString("error_msg");
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
                errorMsg = "Parsing error";
            }
            catch(Exception e) { }
            if(errorMsg != null) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(errorMsg)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }

    private class LoadDevicesTask extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog progressDialog = new ProgressDialog(context);
        private final boolean forceRefresh;

        private LoadDevicesTask(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        /**
         * Runs on the worker thread and assigns a fresh list to devices; the old adapter keeps the
         * old list until onPostExecute swaps adapters.
         */
        protected Void loadDevices(Void... none) {
            if(forceRefresh) AppUtils.syncCustomerInfo(context);

            TrackerState state = TrackerState.getInstance();
            ArrayList trackers = state.getDeviceList();
            devices = new ArrayList(trackers.size());
            for(Integer id: (ArrayList<Integer>) trackers) {
                Booking booking = state.getEntry(id);
                Booking.Route route = booking.route;
                // Entries with a negative createdTime are skipped entirely.
                if(route.createdTime < 0) continue;
                // Whole days until createdAt, truncated toward zero by long division: 6.5 days
                // left gives 6 and is shown, 7.2 gives 7 and is hidden, and half a day past gives
                // 0 and is still shown.
                long remaining = (booking.createdAt - System.currentTimeMillis()) / DateUtils.DAY_IN_MILLIS;
                // Unflagged entries are listed only when they fall due within a week
                if(!booking.noteRequired && (remaining < 0 || remaining >= 7)) continue;
                String info = String.format("Rate=₹%.2f, Validity=%d days, History=%d days",
                        route.segment.rate, route.segment.validity, route.segment.history);
                devices.add(new DeviceItem(route.routeId, booking.name, route.segment.planId, info, AppUtils.formatDate(booking.createdAt)));
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... none) {
            return loadDevices(none);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A new adapter over the new list on every load; the click handlers and the back
            // callback read this field, so they use it at once.
            adapter = new EditableAdapter(context, devices);
            recyclerView.setAdapter(adapter);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }

    private class LoadPlansTask extends AsyncTask<Void, Void, JSONObject> {

        private final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected JSONObject doInBackground(Void... none) {
            return AppUtils.fetchPlans(context);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            // Starts null, unlike the other tasks, because a successful load needs no dialog.
            String errorMsg = null;
            try {
                if(!response.optBoolean("error")) {
                    JSONArray planItems = response.getJSONArray("data");
                    // Replaced only when the server reports no error; otherwise the previous
                    // value, null on the first load, stays.
                    plans = new ArrayList(planItems.length());
                    for(int i = 0; i < planItems.length(); ++ i) {
                        JSONObject plan = planItems.getJSONObject(i);
                        // A missing or mistyped field throws JSONException, which ends the loop
                        // with a parsing error and leaves plans partly filled.
                        plans.add(new PlanItem(plan.getInt("id"), plan.getString("plan_id"),
                                plan.getDouble("rate"), plan.getInt("validity"),
                                plan.getInt("history")));
                    }
                }
                else {
                    errorMsg = response.getString("error_msg");
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
                errorMsg = "Parsing error";
            }
            if(errorMsg != null) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(errorMsg)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }

    /**
     * Holds the device ids for one plan-sheet session and asks for confirmation before any order
     * is created.
     */
    private class PlanSelectionHandler implements PlanSelectionSheet.OnPlanSelectedListener {

        final ArrayList deviceIds;

        PlanSelectionHandler(ArrayList deviceIds) {
            this.deviceIds = deviceIds;
        }

        @Override
        public void onPlanSelected(PlanItem plan) {
            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle("Confirm!")
                    .setMessage("Proceed to payment?")
                    .setPositiveButton("YES", new ConfirmClickListener(plan))
                    .setNegativeButton("NO", null)
                    .create()
                    .show();
        }

        private class ConfirmClickListener implements DialogInterface.OnClickListener {

            final PlanItem plan;

            ConfirmClickListener(PlanItem plan) {
                this.plan = plan;
            }

            @Override
            public void onClick(DialogInterface none, int which) {
                if(plan != null) {
                    // deviceIds belongs to the enclosing handler, so the order covers exactly the
                    // devices chosen when the sheet was opened.
                    submitRecharge(deviceIds, plan);
                }
            }
        }
    }
}
