/*
 * Changes only where the bills come from: fetchBills asks ApiClient for the due list, and
 * everything else is inherited from BillsFragment.
 */
package com.jallalin.gps.common.fragments.billing;

import android.content.Context;

import app.billing.BillsFragment;
import app.core.ApiClient;

import org.json.JSONObject;

/**
 * The postpaid customer's bills that are still to be paid, as the server lists them; listed and
 * opened as BillsFragment does.
 */
public class DueBillsFragment extends BillsFragment {

    @Override
    protected JSONObject fetchBills(Context context) {
        return ApiClient.getDueBills(context);
    }
}
