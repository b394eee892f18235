/*
 * Builds up to eight tabs, chosen by flags in the TrackerState singleton, and shows one fragment
 * per tab in a ViewPager2 with swiping turned off. onCreateView fills the static tabTitles and
 * tabFragments arrays. onViewCreated then reads them through the pager adapter and the tab
 * mediator, so the arrays must be filled before the view is created; the framework calls
 * onCreateView first. The adapter is a static nested class, so it reaches the fragment classes
 * through the static getter rather than through instance fields.
 */
package app.assets2;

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

import app.core.TrackerState;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Arrays;

public class AssetTabsFragment extends Fragment {

    /**
     * Shared by every instance of this fragment, and each onCreateView overwrites both arrays.
     * Position i in tabTitles and position i in tabFragments always describe the same tab.
     */
    private static String[] tabTitles;
    private static Class[] tabFragments;

    private String getTabTitle(int position) {
        return tabTitles[position];
    }

    private static Class[] getTabFragments() {
        return tabFragments;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears every item already in the menu before the default handling, so no options items
        // show while this fragment is displayed.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu above would not be called for this fragment.
        setHasOptionsMenu(true);

        TrackerState trackerState = TrackerState.getInstance();
        int index = 0;
        // Eight slots cover the eight possible tabs, and index counts the filled ones. Example:
        // with only flag 32 set, the tabs are ASSET VALIDITY, POI and NEAREST FINDER, and index
        // ends at 3.
        String[] titles = new String[8];
        Class[] classes = new Class[8];

        if (trackerState.hasFlag(36)) {
            titles[index] = "ASSET INFO";
            classes[index] = AssetEditFragment.class;
            index++;
        }
        // ASSET VALIDITY and NEAREST FINDER are added without a flag check, so the list always
        // holds at least two tabs.
        titles[index] = "ASSET VALIDITY";
        classes[index] = AssetListFragment.class;
        index++;
        if (trackerState.hasFlag(32)) {
            titles[index] = "POI";
            classes[index] = PoiMapFragment.class;
            index++;
        }
        if (trackerState.hasFlag(19)) {
            titles[index] = "SHARE LOCATION";
            classes[index] = SharedLocationFragment.class;
            index++;
        }
        titles[index] = "NEAREST FINDER";
        classes[index] = DirectionsFragment.class;
        index++;
        if (trackerState.hasFlag(332)) {
            titles[index] = "ASSET GROUP";
            classes[index] = GroupFormFragment.class;
            index++;
        }
        if (trackerState.hasFlag(418)) {
            titles[index] = "MAINTENANCE";
            classes[index] = TaskFragment.class;
            index++;
        }
        if (trackerState.hasFlag(430)) {
            titles[index] = "DRIVERS";
            classes[index] = EmployeeListFragment.class;
            index++;
        }
        // Trims both arrays to the filled count, so getItemCount and tab positions never meet a
        // null entry.
        tabTitles = Arrays.copyOf(titles, index);
        tabFragments = Arrays.copyOf(classes, index);

        return inflater.inflate(R.layout.fragment_asset_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ViewPager2 viewPager2 = view.findViewById(R.id.view_pager);
        viewPager2.setAdapter(new TabsPagerAdapter(this));
        // Pages change only when a tab is selected, not by swiping.
        viewPager2.setUserInputEnabled(false);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // The two booleans tell the mediator to rebuild the tabs when the adapter changes and not
        // to animate the scroll when a tab is selected.
        new TabLayoutMediator(tabLayout, viewPager2, true, false,
            new TabLayoutMediator.TabConfigurationStrategy() {

                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    tab.setText(getTabTitle(position));
                }
            }
        ).attach();
    }

    private static class TabsPagerAdapter extends FragmentStateAdapter {

        public TabsPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            try {
                // Creates the class at this position through its no-argument constructor; a class
                // without an accessible one ends up in the catch.
                return (Fragment) getTabFragments()[position].newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On any failure a blank Fragment is shown, because createFragment must not return
            // null.
            return new Fragment();
        }

        @Override
        public int getItemCount() {
            return getTabFragments().length;
        }
    }
}
