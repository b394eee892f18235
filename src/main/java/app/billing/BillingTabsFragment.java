/*
 * Shows a billing screen as a tab strip over a ViewPager2 whose four pages and titles come from
 * one of two parallel array pairs, picked by the config's levelTwo flag. onViewCreated reads the
 * config from TrackerState and shows or hides the tab row by a separate flag, isKindTwo. It then
 * attaches a TabPagerAdapter and links the TabLayout to the pager through a TabLayoutMediator. The
 * adapter builds each page reflectively from the chosen class array, and titleAt gives the label
 * at the same index, so the arrays in a pair must keep the same order and length.
 */
package app.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jallalin.gps.common.fragments.billing.DueBillsFragment;
import com.jallalin.gps.common.fragments.billing.OtherPaymentsFragment;
import com.jallalin.gps.common.fragments.billing.RechargeFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.R;
import app.core.StatusInfo;
import app.core.TrackerState;

public class BillingTabsFragment extends Fragment {

    /**
     * Titles and classes pair by index: with levelTwo false, position 0 is DueBillsFragment
     * labelled "DUE BILLS"; with it true, position 2 is BillsFragment labelled "INVOICES".
     */
    private static final String[] dueTabTitles = { "DUE BILLS", "OTHER PAYMENTS", "BILLS", "TRANSACTIONS" };

    private static final Class[] dueTabFragments = { DueBillsFragment.class, OtherPaymentsFragment.class, BillsFragment.class, TransactionsFragment.class };

    private static final String[] rechargeTabTitles = { "RECHARGE", "OTHER PAYMENTS", "INVOICES", "TRANSACTIONS" };

    private static final Class[] rechargeTabFragments = { RechargeFragment.class, OtherPaymentsFragment.class, BillsFragment.class, TransactionsFragment.class };

    /**
     * The signed-in customer's config, read when the view is created. titleAt and the adapter use
     * it.
     */
    private StatusInfo settings;

    private String titleAt(final int position) {
        // No null check is needed here: with no config the adapter reports zero pages, so the
        // mediator creates no tabs and never calls this.
        return (settings.levelTwo ? rechargeTabTitles : dueTabTitles)[position];
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items others put in the menu so this screen shows none; this callback runs only
        // because onCreateView calls setHasOptionsMenu(true).
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_billing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View layoutTabs = view.findViewById(R.id.layout_tabs);
        settings = TrackerState.getInstance().getConfig();
        layoutTabs.setVisibility(settings != null && settings.isKindTwo ? View.VISIBLE : View.GONE);

        final ViewPager2 viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPagerAdapter(this));

        // Link TabLayout to ViewPager
        final TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull final TabLayout.Tab tab, final int position) {
                tab.setText(titleAt(position));
            }
        }).attach();
    }

    private class TabPagerAdapter extends FragmentStateAdapter {

        public TabPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(final int position) {
            try {
                if (settings != null) {
                    // Each page class is instantiated through its no-argument constructor; if that
                    // throws, or there is no config, a blank Fragment fills the slot so the pager
                    // still has a page at that position.
                    return (Fragment) (settings.levelTwo ? rechargeTabFragments[position] : dueTabFragments[position]).newInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new Fragment();
        }

        @Override
        public int getItemCount() {
            if (settings != null) {
                return settings.levelTwo ? rechargeTabFragments.length : dueTabFragments.length;
            }
            return 0;
        }
    }

}
