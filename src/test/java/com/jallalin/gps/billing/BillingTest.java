/*
 * Drives the Billing section of the GPS module for accounts in two billing modes. openBilling
 * signs in, builds GpsMainActivity, picks Billing in the drawer and keeps the BillingTabsFragment
 * that every other helper reads. page moves the ViewPager2 without animation and waits until that
 * page's fragment has a view and no ProgressDialog shows, since pages are made and dropped as the
 * pager moves. Checks read tab titles, list rows, the latest dialog, the intents started and the
 * test server's records; payments go through Checkout and are completed by its test hook with a
 * made-up or a signed payment.
 */
package com.jallalin.gps.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.common.fragments.billing.RechargeFragment;
import com.jallalin.gps.gps.activities.GpsMainActivity;
import com.razorpay.Checkout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingTabsFragment;
import app.core.TrackerState;
import server.Billing;

/**
 * Extends AppTest directly, so sign-in is done per test by openBilling, for whichever account the
 * test needs.
 */
public class BillingTest extends AppTest {
    /**
     * Set by openBilling; the helpers below read these fields and need it to have run first.
     */
    private GpsMainActivity main;
    private BillingTabsFragment billing;

    @Before
    public void freshState() {
        // Reset before each test, so that state from an earlier sign-in does not carry over.
        TrackerState.reset();
    }

    /**
     * Signs in, which loads the assets with their devices' plans, opens the GPS
     * module and chooses Billing in the drawer.
     */
    private BillingTabsFragment openBilling(String username, String password) throws Exception {
        signIn(username, password);
        // setup takes the activity through create, start and resume, so its fragments exist before
        // the drawer choice.
        main = Robolectric.buildActivity(GpsMainActivity.class).setup().get();
        choose(main, R.id.nav_billing);
        // The cast throws if the container shows any fragment other than the billing tabs.
        return billing = (BillingTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String[] tabTitles() {
        TabLayout tabs = billing.getView().findViewById(R.id.tab_layout);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        return titles;
    }

    /** Swipes to the page and waits until its fragment has loaded what it shows. */
    private Fragment page(int position) throws Exception {
        ((ViewPager2) billing.getView().findViewById(R.id.view_pager)).setCurrentItem(position, false);
        // The fragment can exist before its view, and its data loads while a ProgressDialog shows,
        // so all three are awaited; the tag is "f" plus the position, as ViewPager2 tags its
        // pages.
        waitFor(() -> billing.getChildFragmentManager().findFragmentByTag("f" + position) != null
                && billing.getChildFragmentManager().findFragmentByTag("f" + position).getView() != null && !loading());
        return billing.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /**
     * Only a ProgressDialog that still shows counts as loading.
     */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A framework AlertDialog's title is read through its shadow; an AppCompat dialog's is
        // read from its alertTitle view below.
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            return String.valueOf(Shadows.shadowOf((android.app.AlertDialog) dialog).getTitle());
        }
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // An empty string when no dialog shows, so the equals checks in the waits never meet null.
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void tabsFollowTheBillingModeOfWhoeverSignedIn() throws Exception {
        openBilling("asha@menon.example", "fleet123");
        // This account's mode starts with RECHARGE and calls its bills INVOICES.
        assertEquals("RECHARGE,OTHER PAYMENTS,INVOICES,TRANSACTIONS", String.join(",", tabTitles()));
        assertTrue(page(0) instanceof RechargeFragment);
    }

    @Test
    public void dueBillsAreTheUnpaidOnes() throws Exception {
        openBilling("lata@late.example", "late1234");
        // This account's mode shows DUE BILLS first and calls its bills BILLS.
        assertEquals("DUE BILLS,OTHER PAYMENTS,BILLS,TRANSACTIONS", String.join(",", tabTitles()));
        RecyclerView list = page(0).getView().findViewById(R.id.list);
        // Only the two unpaid bills show as due.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("BL-2024-0102", rowText(list, 0, R.id.name));
        assertEquals("₹3200.00", rowText(list, 0, R.id.discountPrice));
        assertEquals("BL-2024-0103", rowText(list, 1, R.id.name));
    }

    @Test
    public void billDownloadsAndOpensOrSharesItsPdf() throws Exception {
        openBilling("asha@menon.example", "fleet123");
        // Page 2 is the INVOICES tab.
        RecyclerView list = page(2).getView().findViewById(R.id.list);
        // Row 0 is bill id 2; row 1, already paid, is the one saved as bill_1.pdf below.
        assertEquals("INV-2024-0002", rowText(list, 0, R.id.name));
        assertEquals("Paid", rowText(list, 1, R.id.discountPrice));

        tapItem(list, 1);
        waitFor(() -> dialogTitle().equals("Downloaded!"));
        Dialog saved = ShadowDialog.getLatestDialog();
        // The message reads "Saved at " followed by the path, so cutting the prefix leaves the
        // file to read.
        String path = dialogMessage().substring("Saved at ".length());
        byte[] pdf = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
        // ISO-8859-1 maps each byte to one char, so the raw PDF bytes can be matched as text
        // without decoding errors.
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF-") && new String(pdf, "ISO-8859-1").contains("(Bill INV-2024-0001)"));
        // On the same dialog the positive button opens the PDF and the negative button shares it.
        clickDialogButton(saved, DialogInterface.BUTTON_POSITIVE);
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        clickDialogButton(saved, DialogInterface.BUTTON_NEGATIVE);
        // The share intent is wrapped in a chooser, which carries it in EXTRA_INTENT.
        Intent share = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("bill_1.pdf"));

        // Removing bill id 2, the bill in row 0, makes its download fail.
        server.remove("bills", "id", 2);
        tapItem(list, 0);
        waitFor(() -> dialogTitle().equals("Error!"));
        assertEquals("Error downloading invoice", dialogMessage());
    }

    @Test
    public void transactionsShowTheirStatusInColour() throws Exception {
        openBilling("asha@menon.example", "fleet123");
        RecyclerView list = page(3).getView().findViewById(R.id.transactions_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Expected colours in row order: pending, then error, then success.
        int[] colours = {R.color.color_pending, R.color.color_error, R.color.color_success};
        // Laying the list out makes the view holders that findViewHolderForAdapterPosition
        // returns.
        laidOut(list);
        for (int i = 0; i < 3; i++) {
            TextView badge = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.status_badge);
            assertEquals(main.getColor(colours[i]), badge.getCurrentTextColor());
        }
        assertEquals("Net banking", rowText(list, 0, R.id.status_name));
        assertEquals("₹1300.00", rowText(list, 0, R.id.status_amount));
    }

    private RecyclerView rechargeList() throws Exception {
        return page(0).getView().findViewById(R.id.recycler_view);
    }

    private org.json.JSONObject lastOrder() throws Exception {
        org.json.JSONArray orders = server.list("payment_requests");
        // The order made last is the last one in the server's list.
        return orders.getJSONObject(orders.length() - 1);
    }

    /** Picks the plan in the sheet that is open and confirms the payment. */
    private void choosePlan(int position) throws Exception {
        Fragment recharge = billing.getChildFragmentManager().findFragmentByTag("f0");
        // The plan sheet is a child of the recharge page found by its tag; its root view is the
        // plan list itself.
        waitFor(() -> recharge.getChildFragmentManager().findFragmentByTag("Select Plan") != null);
        RecyclerView plans = (RecyclerView) recharge.getChildFragmentManager().findFragmentByTag("Select Plan").getView();
        tapItem(plans, position);
        // A tapped plan first asks for confirmation; the positive button starts the payment.
        waitFor(() -> dialogTitle().equals("Confirm!"));
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void rechargeOfADueDeviceIsPaidOnlyWhenThePaymentIsReal() throws Exception {
        openBilling("asha@menon.example", "fleet123");
        // A look at the other payments first; the recharge page stays alive meanwhile.
        page(1);
        // rechargeList moves back to page 0, which was kept alive while page 1 showed.
        RecyclerView list = rechargeList();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("KL-39 EF 9012", rowText(list, 0, R.id.title_text));
        assertEquals("KL-01 IJ 7890", rowText(list, 1, R.id.title_text));
        // Kept to check that a failed verification leaves the expiry alone and a real payment
        // extends it.
        long expiry = server.find("assets", "dev", 5003).getLong("expiry");

        tapItem(list, 0);
        choosePlan(1);
        // The first outcome is Payment Failed!, yet the order is already stored with its amount
        // and device.
        waitFor(() -> dialogTitle().equals("Payment Failed!"));
        org.json.JSONObject order = lastOrder();
        assertEquals(650.0, order.getDouble("amount"), 0);
        assertEquals("[5003]", order.getJSONArray("devices").toString());

        // A signature that does not match the order fails verification, and the expiry stays as it
        // was.
        Checkout.completeLastPaymentForTest("pay_made_up", "0123abcd");
        waitFor(() -> dialogTitle().equals("Error!"));
        assertEquals("Payment verification failed", dialogMessage());
        assertEquals(expiry, server.find("assets", "dev", 5003).getLong("expiry"));

        // signPayment gives the signature that matches this order and payment id, so this
        // completion is verified.
        Checkout.completeLastPaymentForTest("pay_1", Billing.signPayment(order.getString("order_id"), "pay_1"));
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogMessage().startsWith("Payment of Rs. 650.00 received"));
        // Plan 1 adds 90 days: the expiry grows by 90 times 86,400,000 ms.
        assertEquals(expiry + 90 * DateUtils.DAY_IN_MILLIS, server.find("assets", "dev", 5003).getLong("expiry"));
        confirm();
        // The recharged device leaves the due list after the reload, so one row remains.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && !loading());
        assertEquals("KL-01 IJ 7890", rowText(list, 0, R.id.title_text));
    }

    @Test
    public void severalDevicesAreRechargedTogether() throws Exception {
        openBilling("asha@menon.example", "fleet123");
        // Back from the last tab, the recharge page is made anew and then the other payments' let go.
        page(1);
        page(2);
        page(3);
        // rechargeList moves back to page 0, made anew after the pager moved on.
        RecyclerView list = rechargeList();
        View fab = billing.getChildFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.fab);
        // The long press alone leaves nothing chosen for the fab, which answers with the error
        // below.
        longPressItem(list, 0);
        fab.performClick();
        waitFor(() -> dialogTitle().equals("Error!"));
        assertEquals("Select at least one asset to recharge", dialogMessage());
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Tapping rows 0 and 1 chooses both devices for one payment.
        tapItem(list, 0);
        tapItem(list, 1);
        fab.performClick();
        choosePlan(0);
        waitFor(() -> dialogTitle().equals("Payment Failed!"));
        // Plan 0 for the two devices comes to 500 in all.
        assertEquals(500.0, lastOrder().getDouble("amount"), 0);
        // The devices are listed in row order.
        assertEquals("[5003,5007]", lastOrder().getJSONArray("devices").toString());
    }

    @Test
    public void otherPaymentNeedsFiftyAndThenMeetsCheckout() throws Exception {
        openBilling("asha@menon.example", "fleet123");
        // Back from the last tab, the other-payments page is made anew and then the recharge page let go.
        page(2);
        page(3);
        // Back from the last tab, the other-payments page is made anew before its fields are
        // filled.
        View payments = page(1).getView();
        ((EditText) payments.findViewById(R.id.input_pay_amount)).setText("45");
        // 45 is under the fifty the test name sets as least, so no order reaches the server.
        payments.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> dialogTitle().equals("Error!"));
        assertEquals(0, server.list("payment_requests").length());

        ((EditText) payments.findViewById(R.id.input_pay_amount)).setText("500");
        ((EditText) payments.findViewById(R.id.input_description)).setText("Advance for March");
        // tab_2 picks the payment kind that puts "Advance: " before the description.
        payments.findViewById(R.id.tab_2).performClick();
        payments.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> dialogTitle().equals("Payment Failed!"));
        assertEquals("Payment not completed", dialogMessage());
        assertEquals("Advance: Advance for March", lastOrder().getString("description"));
        assertEquals(500.0, lastOrder().getDouble("amount"), 0);
        // The order stays in the created status until a payment for it is verified.
        assertEquals("created", lastOrder().getString("status"));

        // Back on the page after a look at RECHARGE, a real payment is verified as this one.
        page(0);
        // Leaving for page 0 and coming back may rebuild this page; the payment completed next
        // must still be matched to the stored order.
        page(1);
        Checkout.completeLastPaymentForTest("pay_2", Billing.signPayment(lastOrder().getString("order_id"), "pay_2"));
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogMessage().equals("Payment of Rs. 500.00 received"));
        // Only the verified payment sets the order's status to paid.
        assertEquals("paid", lastOrder().getString("status"));
    }
}
