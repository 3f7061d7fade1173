/*
 * Supplies a ViewPager with pages from a list of Fragments. set_Data removes the old fragments
 * from the FragmentManager in one transaction, runs that transaction at once, then swaps in a copy
 * of the new list and notifies the pager. getItemPosition answers POSITION_NONE, so on that notice
 * the pager drops every cached page and asks getItem again.
 */
package com.elbefen.hhgnews.newslist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MainFragmentAdapter extends FragmentPagerAdapter {
    JSONArray ipaddress;
    /**
     * Starts empty, so the one-argument constructor gives getCount 0 until set_Data is called.
     */
    List<Fragment> viewData = new ArrayList<Fragment>();
    FragmentManager fm = null;

    /**
     * This constructor starts with no pages. set_Data on such an adapter replaces them as usual.
     */
    public MainFragmentAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    public MainFragmentAdapter(FragmentManager fm,List<? extends Fragment> fragmentsData) {
        super(fm);
        this.fm = fm;
        // Copies the caller's list, so later changes to it do not change the pages; a null list
        // gives no pages.
        viewData = new ArrayList<Fragment>();
        if (fragmentsData != null) {
            for (int i = 0; i < fragmentsData.size(); i++) {
                viewData.add(fragmentsData.get(i));
            }
        }
    }

    public void set_Data(List<? extends Fragment> fragmentsData) {
        try {
            //清除之前的fragment
            if (viewData != null) {
                FragmentTransaction isfd = fm.beginTransaction();
                for (Fragment f: viewData) {
                    isfd.remove(f);
                }
                isfd.commitAllowingStateLoss();
                // Runs the removals now, so they are finished before the pager asks for the new
                // items.
                fm.executePendingTransactions();
            }
            viewData = new ArrayList<Fragment>();
            // A null list throws here, after the old fragments are removed and viewData is
            // emptied; the catch skips notifyDataSetChanged.
            for (int i = 0; i < fragmentsData.size(); i++) {
                viewData.add(fragmentsData.get(i));
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Fragment getItem(int position) {
        return viewData.get(position);
    }

    @Override
    public int getCount() {
        return viewData.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged rebuilds all pages rather than
        // keeping cached ones.
        return POSITION_NONE;
    }
}
