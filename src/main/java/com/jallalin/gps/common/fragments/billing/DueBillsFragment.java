package com.jallalin.gps.common.fragments.billing;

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

import com.jallalin.gps.R;

import java.util.ArrayList;

import app.adapter.PriceAdapter;
import app.core.ApiClient;
import app.data.Bill;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The postpaid customer's bills that are still to be paid, as the server lists them.
 */
public class DueBillsFragment extends Fragment {

    private Context context;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bills, container, false);
        context = getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        new LoadDueBillsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadDueBillsTask extends AsyncTask<Void, Void, JSONObject> {

        private final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected JSONObject doInBackground(Void... none) {
            return ApiClient.getDueBills(context);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            String errorMessage = null;
            try {
                if (!result.optBoolean("error")) {
                    JSONArray jsonArray = result.getJSONArray("data");
                    ArrayList bills = new ArrayList(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        bills.add(new Bill(jsonObject.getInt("id"), jsonObject.getString("number"), jsonObject.getString("date"), jsonObject.getDouble("amount"), jsonObject.getDouble("remaining"), jsonObject.optBoolean("over_credit")));
                    }
                    recyclerView.setAdapter(new PriceAdapter(context, bills, false));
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
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }
}
