package com.zalrelio.spottr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalrelio.spottr.LocationSpotActivity;
import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.util.SlidingTabLayout;

/**
 * Hosts two tabs in a ViewPager: position 0 for wifi spots and position 1 for location spots.
 */
public class MySpotsFragment extends Fragment {

    @InjectView(R.id.tabs) SlidingTabLayout tabs;
    @InjectView(R.id.pager) ViewPager pager;
    ViewPagerAdapter adapter;
    CharSequence Titles[];

    MainActivity context;
    private String TAG = "MySpotsFragment";
    int Numboftabs = 2;
    View v;

    /**
     * Same per-activity caching as the other fragments; the context is refreshed on every call.
     */
    public static MySpotsFragment get(MainActivity context) {
        if (context.myspotsFragment == null) {
            context.myspotsFragment = new MySpotsFragment();
        }
        context.myspotsFragment.context = context;
        return context.myspotsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_myspots, container, false);
        ButterKnife.inject(this, v);
        // A fragment the system recreated did not come through get(), so it takes its activity here.
        context = (MainActivity) getActivity();
        // Without this the fragment's "add spot" menu item is never asked for.
        setHasOptionsMenu(true);
        // Title order must match the getItem positions, and Numboftabs must not exceed the number
        // of titles or getPageTitle goes out of bounds.
        Titles = new CharSequence[]{context.getResources().getString(R.string.screen2_title), context.getResources().getString(R.string.screen3_title)};

        // The child fragment manager keeps the tab pages nested inside this fragment.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), Titles, Numboftabs);

        pager.setAdapter(adapter);

        tabs.setDistributeEvenly(true);

        // Every tab uses a white indicator.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }

        });

        tabs.setViewPager(pager);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The added item has no id, so onOptionsItemSelected recognises it by its title.
        MenuItem menuItem = menu.add(getResources().getString(R.string.action_addspot));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // matches treats the resource string as a regular expression and compares it with the
        // whole title.
        if (menuItem.getTitle().toString().matches(getResources().getString(R.string.action_addspot))) {

            Intent intent = new Intent(getActivity(), LocationSpotActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
        int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created


        // This is the constructor for the ViewPagerAdapter, it takes 3 arguments, FragmentManager,
        // the Titles and the Number of Tabs.
        public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
            super(fm);

            this.Titles = mTitles;
            this.NumbOfTabs = mNumbOfTabs;

        }

        @Override
        public void restoreState(Parcelable bundle, ClassLoader classLoader) {
            // do nothing
        }

        //This method return the Fragment for the every position in the View Pager
        @Override
        public Fragment getItem(int position) {

            if (position == 0) // if the position is 0 we are creating a wifi spots fragment
            {
                return MySpotsWifiFragment.get(context);
            } else {
                return MySpotsLocationFragment.get(context);
            }


        }

        // This method return the titles for the Tabs in the Tab Strip
        @Override
        public CharSequence getPageTitle(int position) {
            return Titles[position];

        }

        // This method return the Number of tabs for the tabs Strip
        @Override
        public int getCount() {
            return NumbOfTabs;
        }
    }


}
