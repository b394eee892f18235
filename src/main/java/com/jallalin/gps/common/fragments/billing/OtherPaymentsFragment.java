/*
 * Lets the user pay an amount of at least 50 with a chosen payment type and a description, through
 * Razorpay checkout. Submitting posts the payment details to the server in OrderCreationTask,
 * whose response holds the checkout config and a request id. The request id is stored in the
 * shared requestId field. While the fragment is resumed, the host activity passes checkout results
 * to it as the payment listener. A success starts PaymentVerificationTask, which sends the
 * Razorpay order id, payment id and signature together with that requestId. Both tasks show a
 * progress dialog while they run and an error dialog on failure.
 */
package com.jallalin.gps.common.fragments.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jallalin.gps.R;
import com.jallalin.gps.base.activities.NavigationDrawerActivity;
import com.jallalin.gps.gps.listeners.FragmentPaymentResultListener;
import com.google.android.material.button.MaterialButton;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import app.core.JallalinApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherPaymentsFragment extends Fragment implements FragmentPaymentResultListener {
    private TextView firstTab, secondTab;
    private MaterialButton payButton;
    private EditText amountInput, descriptionInput;

    /**
     * paymentType stays 1 until a tab is tapped; requestId is 0 until an order response sets it.
     */
    private int paymentType = 1, requestId = 0;

    /**
     * The host activity captured in onCreateView, used as the context for every dialog and server
     * call here.
     */
    private Context activity;

    private void submitPayment() {
        try {
            // A blank or non-numeric amount throws here and lands in the same error dialog as an
            // amount below 50. For example "49.5" is rejected, while "50" passes.
            double payableAmount = Double.parseDouble(amountInput.getText().toString());
            if (payableAmount < 50) {
                throw new Exception("Amount less than 50");
            }

            String paymentDescription = descriptionInput.getText().toString();
            JSONObject requestPostData = new JSONObject()
                    .put("amount", payableAmount)
                    .put("type", paymentType)
                    .put("description", paymentDescription);

            // The JSON body is built and the task started only after the amount passed both
            // checks.
            new OrderCreationTask(requestPostData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            ex.printStackTrace();

            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("Error!")
                    .setMessage("Make sure to provide a valid amount. It should be greater than or equal to \u20b950")
                    .setPositiveButton("OK", null)
                    .create();

            alertDialog.show();
        }
    }

    /**
     * Type 1 highlights the first tab; any other value highlights the second. The chosen tab gets
     * white text on the accent color and the other gets the reverse.
     */
    private void selectPaymentType(int paymentType) {
        this.paymentType = paymentType;

        TextView selectedTab, unselectedTab;
        if (paymentType == 1) {
            selectedTab = firstTab;
            unselectedTab = secondTab;
        } else {
            selectedTab = secondTab;
            unselectedTab = firstTab;
        }

        selectedTab.setTextColor(Color.WHITE);
        selectedTab.setBackgroundColor(getResources().getColor(R.color.colorAccent));

        unselectedTab.setTextColor(getResources().getColor(R.color.colorAccent));
        unselectedTab.setBackgroundColor(Color.WHITE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_pay_bills, container, false);

        amountInput = rootView.findViewById(R.id.input_pay_amount);
        descriptionInput = rootView.findViewById(R.id.input_description);
        firstTab = rootView.findViewById(R.id.tab_1);
        secondTab = rootView.findViewById(R.id.tab_2);
        payButton = rootView.findViewById(R.id.btn_pay);

        return rootView;
    }

    @Override
    public void onResume() {
        // The host must be a NavigationDrawerActivity, or the cast throws ClassCastException.
        super.onResume();

        // Only the page shown is resumed, so the payment results go to it
        ((NavigationDrawerActivity) getActivity()).setPaymentListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clear the payment listener, if still this one
        ((NavigationDrawerActivity) getActivity()).removePaymentListener(this);
    }

    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {
        // Shows the failure message that checkout passes in.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Payment Failed!")
                .setMessage(s)
                .setPositiveButton("OK", null)
                .create();

        dialog.show();
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID, PaymentData paymentData) {
        // These three fields, along with the requestId saved from the order response, are what the
        // server receives for verification.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("razorpay_order_id", paymentData.getOrderId()));
        params.add(new Pair<>("razorpay_payment_id", paymentData.getPaymentId()));
        params.add(new Pair<>("razorpay_signature", paymentData.getSignature()));

        new PaymentVerificationTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Listeners are attached here because the views were found in onCreateView, which runs
        // first.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
            }
        });

        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPaymentType(1);
            }
        });

        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPaymentType(2);
            }
        });

        // Preloads checkout resources so the first payment opens faster.
        Checkout.preload(activity);
    }

    private class OrderCreationTask extends AsyncTask<Void, Void, JSONObject> {
        private final JSONObject requestBody;
        /**
         * Created with the fragment's context when the task is built, before it runs.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(activity);

        private OrderCreationTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }

        protected JSONObject createPaymentOrder(Void... voids) {
            return JallalinApi.requestPayment(activity, requestBody, null);
        }

        /**
         * Opens checkout if the server response has no error flag. A missing flag counts as
         * success because optBoolean returns false. A null result throws, the generic catch takes
         * it, and the default message is shown. errorMessage becomes null only after checkout
         * opens, so any failure before that shows a dialog.
         */
        protected void openCheckout(JSONObject result) {
            progressDialog.dismiss();

            String errorMessage = "Error initiating payment";
            try {
                if (!result.optBoolean("error")) {
                    JSONObject checkoutConfig = result.getJSONObject("data");

                    requestId = result.getInt("request_id");

                    JSONObject prefill = checkoutConfig.getJSONObject("prefill");
                    // The nested prefill values are also copied to flat dotted keys in the same
                    // config object before it is passed to checkout.
                    checkoutConfig.put("prefill.name", prefill.get("name"))
                            .put("prefill.email", prefill.get("email"))
                            .put("prefill.contact", prefill.get("contact"));

                    // The callback URL is removed before the config reaches checkout.
                    checkoutConfig.remove("callback_url");

                    // Launch Razorpay checkout
                    final Checkout checkout = new Checkout();
                    // The checkout key id is read from the server-built config.
                    checkout.setKeyID(checkoutConfig.getString("key"));
                    checkout.open(getActivity(), checkoutConfig);

                    errorMessage = null;
                } else {
                    errorMessage = result.getString("error_msg");
                }
            } catch (JSONException je) {
                errorMessage = "Parsing error";
                je.printStackTrace();
            } catch (Exception ignored) {
            }

            if (errorMessage != null) {
                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle("Error!")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .create();

                alertDialog.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return createPaymentOrder(voids);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            openCheckout(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }

    private class PaymentVerificationTask extends AsyncTask<Void, Void, JSONObject> {
        private final List<Pair<String, String>> paymentFields;
        private final ProgressDialog progressDialog = new ProgressDialog(activity);

        public PaymentVerificationTask(List<Pair<String, String>> paymentFields) {
            this.paymentFields = paymentFields;
        }

        /**
         * Uses the requestId stored by the last OrderCreationTask, so it relies on an order having
         * been created first.
         */
        protected JSONObject verifyPayment(Void... voids) {
            return JallalinApi.sendPaymentResponse(activity, requestId, paymentFields);
        }

        /**
         * Uses the same error handling as openCheckout: a response without an error flag shows the
         * server's message, and a null result keeps the default error text.
         */
        protected void showVerificationResult(JSONObject result) {
            progressDialog.dismiss();

            String errorMessage = "Error processing payment";
            try {
                if (!result.optBoolean("error")) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(result.getString("msg"))
                            .setPositiveButton("OK", null)
                            .create();

                    dialog.show();
                    errorMessage = null;
                } else {
                    errorMessage = result.getString("error_msg");
                }
            } catch (JSONException je) {
                errorMessage = "Parsing error";
                je.printStackTrace();
            } catch (Exception ignored) {
            }

            if (errorMessage != null) {
                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle("Error!")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .create();

                alertDialog.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return verifyPayment(voids);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showVerificationResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }
}
