/*
 * Loads the customer's transaction history once the view exists and shows it in a RecyclerView
 * through a StatusAdapter. LoadTransactionsTask shows a progress dialog and fetches the JSON reply
 * from ApiClient on a pool thread. Then, on the main thread, it turns each entry of the data array
 * into a Transaction, or shows an error dialog with the server's message or a parse error.
 */
package app.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.adapter.StatusAdapter;
import app.core.ApiClient;
import app.data.Transaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    private RecyclerView recyclerView;
    private Context context;
    private ArrayList transactions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Captured here because the task, started later in onViewCreated, builds its
        // ProgressDialog and adapter from this context.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);
        recyclerView = view.findViewById(R.id.transactions_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        new LoadTransactionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadTransactionsTask extends AsyncTask<Void, String, JSONObject> {

        private final ProgressDialog progressDialog;

        public LoadTransactionsTask() {
            this.progressDialog = new ProgressDialog(context);
        }

        protected JSONObject loadTransactions(final Void... params) {
            return ApiClient.getTransactions(context);
        }

        protected void showTransactions(final JSONObject result) {
            // Dismissed before parsing so the dialog closes on success and failure alike.
            progressDialog.dismiss();
            String errorMessage = null;

            try {
                // A missing "error" flag reads as false, so such a reply is handled as success.
                if (!result.optBoolean("error")) {
                    JSONArray jsonArray = result.getJSONArray("data");
                    transactions = new ArrayList(jsonArray.length());

                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // All five fields are required: any one missing throws JSONException, no
                        // adapter is set, and the user sees "Parsing error" instead of a partial
                        // list.
                        transactions.add(new Transaction(jsonObject.getString("date"), jsonObject.getString("status"), jsonObject.getString("mode"), jsonObject.getString("details"), jsonObject.getDouble("amount")));
                    }

                    StatusAdapter adapter = new StatusAdapter(context, transactions);
                    recyclerView.setAdapter(adapter);
                } else {
                    errorMessage = result.getString("error_msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Parsing error";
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
        protected JSONObject doInBackground(final Void... params) {
            // Runs on the pool thread; the reply is handed to onPostExecute, which runs on the
            // main thread where views may be touched.
            return loadTransactions(params);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            showTransactions(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }

}
