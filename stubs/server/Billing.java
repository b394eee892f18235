package server;

import static server.StubServer.ok;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's endpoints for billing: bills (with a PDF made here), transactions, plans,
 * the devices' subscriptions, payment orders and their verification. A payment counts as made
 * only when its signature is the payment provider's (signPayment), as the real server checks it.
 */
public final class Billing {
    private static final long DAY = 24L * 3600 * 1000;
    /** The secret the payment provider and this server share for signatures. */
    private static final String SECRET = "stub-payment-secret";

    private Billing() {
    }

    static void register(StubServer server) {
        server.route("GET", "/json/billing/bills/", true, call -> bills(call, false));
        server.route("GET", "/json/billing/bills/due/", true, call -> bills(call, true));
        server.route("GET", "/json/billing/bill/(\\d+)/pdf/", true, Billing::billPdf);
        server.route("GET", "/json/billing/transactions/", true, Billing::transactions);
        server.route("GET", "/json/billing/plans/", true, call -> Reply.json(ok().put("data", call.server.list("plans"))));
        server.route("POST", "/json/billing/(recharge|payment)/request/", true, Billing::requestOrder);
        server.route("POST", "/json/billing/(recharge|payment)/(\\d+)/verify/", true, Billing::verify);
    }

    /**
     * The signature the payment provider gives a payment it took for the order: HMAC-SHA256 of
     * "order|payment" with the shared secret, in hex.
     */
    public static String signPayment(String orderId, String paymentId) throws Exception {
        // This uses the same scheme Razorpay uses to sign a payment: HMAC-SHA256 over the order
        // id, "|" and the payment id, written as lowercase hex. Here the key is a fixed secret
        // kept in this class rather than a merchant account's own key secret, so a caller of this
        // stub can make a valid signature itself.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((orderId + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject bill(JSONObject record) throws Exception {
        return new JSONObject().put("id", record.getInt("id")).put("number", record.getString("number"))
                .put("date", record.getString("date")).put("amount", record.getDouble("amount"))
                .put("remaining", record.getDouble("amount") - record.optDouble("paid", 0))
                .put("over_credit", record.optBoolean("over_credit"));
    }

    /** All of the customer's bills, newest first, or the unpaid ones, oldest first. */
    private static Reply bills(Call call, boolean due) throws Exception {
        JSONArray all = call.server.list("bills"), data = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.getJSONObject(due ? i : all.length() - 1 - i);
            if (call.mine(record) && (!due || bill(record).getDouble("remaining") > 0)) {
                data.put(bill(record));
            }
        }
        return Reply.json(ok().put("data", data));
    }

    private static Reply billPdf(Call call) throws Exception {
        JSONObject record = call.own("bills", call.group(1));
        if (record == null) {
            return Reply.status(404, "No such bill.");
        }
        JSONObject bill = bill(record);
        return Reply.bytes("application/pdf", pdf(call.customer().getString("name"), "Bill " + bill.getString("number"),
                "Date: " + bill.getString("date"), String.format(Locale.ENGLISH, "Amount: Rs. %.2f", bill.getDouble("amount")),
                String.format(Locale.ENGLISH, "Due: Rs. %.2f", bill.getDouble("remaining"))));
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 770 Td");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -22 Td");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Reply transactions(Call call) throws Exception {
        JSONArray all = call.server.list("transactions"), data = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject record = all.getJSONObject(i);
            if (call.mine(record)) {
                data.put(new JSONObject(record, new String[] {"date", "status", "mode", "details", "amount"}));
            }
        }
        return Reply.json(ok().put("data", data));
    }

    /**
     * Makes a payment order: a recharge of the customer's devices with a plan (its rate for each
     * device), or another payment of the amount given. The reply holds the Checkout options.
     */
    private static Reply requestOrder(Call call) throws Exception {
        JSONObject data = new JSONObject(call.param("data"));
        JSONObject order = new JSONObject().put("id", call.server.newId()).put("customer", call.customer().getInt("id"))
                .put("kind", call.group(1)).put("status", "created");
        String description;
        if (call.group(1).equals("recharge")) {
            JSONObject recharge = data.getJSONObject("recharge");
            JSONObject plan = call.server.find("plans", "id", recharge.get("plan"));
            JSONArray devices = recharge.getJSONArray("devices");
            if (plan == null || devices.length() == 0) {
                return Reply.error("Choose a plan and at least one device");
            }
            for (int i = 0; i < devices.length(); i++) {
                if (!call.mine(call.server.find("assets", "dev", devices.get(i)))) {
                    return Reply.error("Unknown device " + devices.get(i));
                }
            }
            order.put("amount", plan.getDouble("rate") * devices.length()).put("plan", plan.getInt("id")).put("devices", devices);
            description = "Recharge " + plan.getString("plan_id") + " for " + devices.length() + " device(s)";
        } else {
            if (data.optDouble("amount", 0) <= 0) {
                return Reply.error("Invalid amount");
            }
            order.put("amount", data.getDouble("amount"));
            description = (data.optInt("type") == 1 ? "Bill payment" : "Advance") + ": " + data.optString("description");
        }
        order.put("order_id", "order_" + order.getInt("id")).put("description", description);
        call.server.list("payment_requests").put(order);
        JSONObject user = call.user();
        // The Checkout key here is a fixed placeholder rather than a key issued to a Razorpay
        // account, so these options open no real payment. Payment succeeds only through verify,
        // with a signature from signPayment.
        JSONObject checkout = new JSONObject().put("key", "rzp_test_stub").put("order_id", order.getString("order_id"))
                .put("amount", Math.round(order.getDouble("amount") * 100)).put("currency", "INR").put("name", "Jallalin GPS")
                .put("description", description)
                .put("prefill", new JSONObject().put("name", user.optString("name")).put("email", user.optString("email", user.getString("username")))
                        .put("contact", user.optString("phone")))
                .put("callback_url", call.param("callback_url") != null ? call.param("callback_url") : "https://tracking.example/billing/callback/");
        return Reply.json(ok().put("request_id", order.getInt("id")).put("data", checkout));
    }

    /**
     * Checks a payment of the order as the provider signed it; a paid recharge extends each
     * device by the plan's validity (from today when it has run out) and both kinds are recorded
     * as a transaction.
     */
    private static Reply verify(Call call) throws Exception {
        JSONObject order = call.own("payment_requests", call.group(2));
        if (order == null || !order.getString("kind").equals(call.group(1))) {
            return Reply.error("No such payment request");
        }
        String paymentId = call.param("razorpay_payment_id");
        if (!order.getString("order_id").equals(call.param("razorpay_order_id")) || paymentId == null
                || !signPayment(order.getString("order_id"), paymentId).equals(call.param("razorpay_signature"))) {
            return Reply.error("Payment verification failed");
        }
        if (order.getString("status").equals("paid")) {
            return Reply.error("This payment was already processed");
        }
        order.put("status", "paid").put("payment_id", paymentId);
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        String msg = String.format(Locale.ENGLISH, "Payment of Rs. %.2f received", order.getDouble("amount"));
        if (order.getString("kind").equals("recharge")) {
            JSONObject plan = call.server.find("plans", "id", order.get("plan"));
            JSONArray devices = order.getJSONArray("devices");
            long until = 0;
            for (int i = 0; i < devices.length(); i++) {
                JSONObject subscription = call.server.find("assets", "dev", devices.get(i));
                until = Math.max(Assets.expiry(subscription, System.currentTimeMillis()), System.currentTimeMillis()) + plan.getInt("validity") * DAY;
                subscription.put("expiry", until).put("plan", plan.getInt("id"));
            }
            msg += ". Devices recharged till " + format.format(new Date(until));
        }
        call.server.list("transactions").put(new JSONObject().put("customer", order.getInt("customer"))
                .put("date", new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(new Date()))
                .put("status", "Completed").put("mode", "Online").put("details", order.getString("description") + " (" + paymentId + ")")
                .put("amount", order.getDouble("amount")));
        return Reply.json(ok().put("msg", msg));
    }
}
