/*
 * Callback contract reporting a payment's success with its ID, or failure with a code and
 * description.
 */
package com.jallalin.gps.gps.listeners;

import com.razorpay.PaymentData;

public interface FragmentPaymentResultListener{
    void onPaymentSuccess(String razorpayPaymentID, PaymentData paymentData);
    void onPaymentError(int code, String description, PaymentData paymentData);
}
