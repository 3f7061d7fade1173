/*
 * Supplies a pager with a fixed list of fragments: each page position returns the fragment at that
 * index, and the page count is the list size.
 */
package com.elbefen.hhgnews;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FragmentAdapter extends FragmentPagerAdapter {  
    List<MyFragment> viewData = new ArrayList<MyFragment>();  
    JSONArray ipaddress;  
    public FragmentAdapter(FragmentManager manager, List<MyFragment> list) {  
        super(manager);     

        // The constructor keeps the caller's list itself, so later changes to that list show up in
        // getItem and getCount.
        viewData=list; 
    }  
    @Override  
    public Fragment getItem(int position){  
        return viewData.get(position);  
    } 
    @Override  
    public int getCount() { 
    	 

         return viewData.size(); 

    } 

}
