// Stand-in for Razorpay Checkout's PaymentResultWithDataListener (billing stand-in): the activity that opens Checkout hears the outcome here.
package com.razorpay;

public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData paymentData);

    void onPaymentError(int code, String description, PaymentData paymentData);
}
