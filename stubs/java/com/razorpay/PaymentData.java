// Stand-in for Razorpay Checkout's PaymentData (billing stand-in): ids of an attempted payment.
package com.razorpay;

public class PaymentData {
    private final String orderId, paymentId, signature;

    PaymentData(String orderId, String paymentId, String signature) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    /** Null unless the payment went through. */
    public String getPaymentId() {
        return paymentId;
    }

    /** Null unless the payment went through. */
    public String getSignature() {
        return signature;
    }
}
