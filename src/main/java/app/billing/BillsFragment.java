/*
 * Lists the customer's bills and downloads one as a file when its row is tapped. onViewCreated
 * starts LoadBillsTask, which shows a progress dialog and calls fetchBills on a pool thread. Back
 * on the main thread, the task parses the JSON reply into Bill objects for a PriceAdapter, or
 * shows an error dialog. A tap reads the bills field that load filled and starts
 * DownloadInvoiceTask with that bill's id; its result is a saved path the user can open or share.
 * Both tasks build their dialogs from the context field, so they must be created after
 * onCreateView has set it.
 */
package app.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.adapter.PriceAdapter;
import app.core.ApiClient;
import app.core.StatusInfo;
import app.core.TrackerState;
import app.data.Bill;
import app.listener.RecyclerItemClickListener;

public class BillsFragment extends Fragment {

    private Context context;
    private StatusInfo settings;
    private RecyclerView recyclerView;
    /**
     * Stays null until a load gets past reading the data array; the tap handler does nothing while
     * it is null, so taps before the list arrives are ignored.
     */
    private ArrayList bills;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bills, container, false);
        context = getActivity();
        settings = TrackerState.getInstance().getConfig();

        recyclerView = view.findViewById(R.id.list);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (bills != null) {
                    Bill bill = (Bill) bills.get(position);
                    // The row position indexes the same list the adapter was built from, so the
                    // tapped row and the downloaded bill match.
                    new DownloadInvoiceTask(bill.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        new LoadBillsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The bills this list shows: all of them. */
    protected JSONObject fetchBills(Context context) {
        return ApiClient.getBills(context);
    }

    private class LoadBillsTask extends AsyncTask<Void, String, JSONObject> {

        private final ProgressDialog progressDialog;

        public LoadBillsTask() {
            this.progressDialog = new ProgressDialog(context);
        }

        protected JSONObject loadBills(final Void... params) {
            return fetchBills(context);
        }

        protected void showBills(final JSONObject result) {
            progressDialog.dismiss();
            String errorMessage = null;

            try {
                // optBoolean gives false when "error" is missing, so a reply without the flag is
                // read as success.
                if (!result.optBoolean("error")) {
                    JSONArray jsonArray = result.getJSONArray("data");
                    bills = new ArrayList(jsonArray.length());

                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // id, number, date, amount and remaining are required and throw if absent,
                        // ending the whole parse with "Parsing error"; over_credit is optional and
                        // defaults to false.
                        bills.add(new Bill(jsonObject.getInt("id"), jsonObject.getString("number"), jsonObject.getString("date"), jsonObject.getDouble("amount"), jsonObject.getDouble("remaining"), jsonObject.optBoolean("over_credit")));
                    }

                    PriceAdapter adapter = new PriceAdapter(context, bills, false);
                    recyclerView.setAdapter(adapter);
                } else {
                    errorMessage = result.getString("error_msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Parsing error";
            }

            // Set either from the server's error_msg or from a parse failure; on success it stays
            // null and no dialog appears.
            if (errorMessage != null) {
                new AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .create().show();
            }
        }

        @Override
        protected JSONObject doInBackground(final Void... params) {
            return loadBills(params);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            showBills(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }

    private class DownloadInvoiceTask extends AsyncTask<Void, String, String> {

        private final ProgressDialog progressDialog;
        /**
         * Id of the tapped bill, passed to ApiClient.downloadBill on the pool thread.
         */
        int invoiceId;

        public DownloadInvoiceTask(final int invoiceId) {
            this.progressDialog = new ProgressDialog(context);
            this.invoiceId = invoiceId;
        }

        protected String downloadFile(final Void... params) {
            return ApiClient.downloadBill(context, invoiceId);
        }

        protected void showResult(final String path) {
            progressDialog.cancel();
            // The message defaults to failure and is cleared only once the success dialog has been
            // shown, so a null path or an exception while building that dialog both end in the
            // error dialog; its wording says "invoice" when levelTwo is set, else "bill".
            String errorMessage = "Error downloading " + (settings.levelTwo ? "invoice" : "bill");

            if (path != null) {
                try {
                    // Open and Share both act on the saved path taken from the download result.
                    new AlertDialog.Builder(context)
                            .setTitle("Downloaded!")
                            .setMessage("Saved at " + path)
                            .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    ApiClient.openPdf(context, path);
                                }
                            })
                            .setNegativeButton("Share", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    ApiClient.sharePdf(context, path);
                                }
                            })
                            .create().show();
                    errorMessage = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (errorMessage != null) {
                new AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .create().show();
            }
        }

        @Override
        protected String doInBackground(final Void... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Downloading...");
            progressDialog.show();
        }
    }

}
