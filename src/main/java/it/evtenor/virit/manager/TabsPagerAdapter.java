/*
 * Supplies the two App Manager tabs: position 0 builds a new running apps list and position 1 a
 * new installed apps list.
 */
package it.evtenor.virit.manager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Generate the Fragments for managing App Manager Activity Tabs
 *
 */

public class TabsPagerAdapter extends FragmentPagerAdapter {

    protected static final int FRAGMENT_ID_RUNNING = 0;
    protected static final int FRAGMENT_ID_INSTALLED = 1;
    private static final int NUM_MAN_TABS = 2;


    public TabsPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int index)
    {
        switch (index)
        {
            case FRAGMENT_ID_RUNNING:
                return new RunningAppsFragment();

            case FRAGMENT_ID_INSTALLED:
                return new InstalledAppsFragment();
        }

        // Only reached for positions other than 0 and 1, which getCount never exposes.
        return null;
    }

    @Override
    public int getCount()
    {
        return(NUM_MAN_TABS);
    }
}
