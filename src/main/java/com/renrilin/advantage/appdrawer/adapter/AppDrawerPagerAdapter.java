/*
 * Supplies the two pages of the app drawer pager: page 0 is the grid of shown apps and page 1 is
 * the filter list. Each page gets the pager so its buttons can switch pages. The count is fixed at
 * two, and destroyItem does nothing, so pages that leave the offscreen range stay attached.
 */
package com.renrilin.advantage.appdrawer.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renrilin.advantage.appdrawer.fragment.AppDrawerFilterFragment;
import com.renrilin.advantage.appdrawer.fragment.AppDrawerFragment;
import com.renrilin.advantage.launcher.views.LockableViewPager;

/**
 * A pager adapter serving two Fragments {@link AppDrawerFragment} and {@link AppDrawerFilterFragment},
 * which are used for viewing apps settings.
 */
public class AppDrawerPagerAdapter extends FragmentPagerAdapter {

    private LockableViewPager pager;

    public AppDrawerPagerAdapter(Context context, FragmentManager fm, LockableViewPager pager) {
        super(fm);
        this.pager = pager;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 0:
                fragment = AppDrawerFragment.newInstance(i, pager);

                break;
            case 1:
                fragment = AppDrawerFilterFragment.newInstance(i, pager);
                break;
            // Never reached while getCount returns 2.
            default:
                fragment = AppDrawerFilterFragment.newInstance(i, pager);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Left empty, without calling super, so the fragment manager never detaches a page.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }


}
