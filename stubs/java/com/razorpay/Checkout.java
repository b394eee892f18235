// Stand-in for Razorpay Checkout (billing stand-in): it takes no payment and reports every checkout unpaid; only a test's call reports success.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    private static Activity lastActivity;
    private static String lastOrderId;
    private String keyId;

    /** Nothing to load ahead: this stand-in shows no payment page. */
    public static void preload(Context context) {
    }

    public void setKeyID(String keyId) {
        // The key is stored but never read; the library's Checkout needs it to open the merchant's
        // payment page.
        this.keyId = keyId;
    }

    /**
     * Reports, on the main looper, onPaymentError to the activity when it is a
     * PaymentResultWithDataListener, with the options' "order_id" in the PaymentData.
     */
    public void open(final Activity activity, JSONObject options) {
        lastActivity = activity;
        lastOrderId = options.optString("order_id", null);
        final PaymentData data = new PaymentData(lastOrderId, null, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof PaymentResultWithDataListener) {
                    ((PaymentResultWithDataListener) activity).onPaymentError(0, "Payment not completed", data);
                }
            }
        });
    }

    /** For tests only: the last opened checkout reports success with this payment id and signature. */
    public static void completeLastPaymentForTest(String paymentId, String signature) {
        if (!(lastActivity instanceof PaymentResultWithDataListener)) {
            throw new IllegalStateException("No checkout was opened by a PaymentResultWithDataListener");
        }
        ((PaymentResultWithDataListener) lastActivity).onPaymentSuccess(paymentId, new PaymentData(lastOrderId, paymentId, signature));
    }
}
