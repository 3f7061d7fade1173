/*
 * Renders each list element as a row of up to three tappable icon tiles, each filled from the JSON
 * object of a MamsContent. getView inflates a row or reuses a recycled one through ViewHolder. It
 * shows the header text and divider only on row 0, then passes each non-null content slot to
 * disposeData. disposeData sets the tile label, starts an icon load from the server address held
 * in ApplicationApp, and attaches a click listener that opens Activity_Web through a proxy URL
 * when the tile's type is "2". The inner handler rebuilds the list whenever it receives message 1.
 */
package com.elbefen.hhgnews.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.activity.Activity_Web;
import com.elbefen.hhgnews.helper.ThreeMamsContent;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.view.RoundCornerImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListViewAdapter extends BaseAdapter {
    
    private Context context;
    private final int UPLOAD_DATA1 = 1;
    private final int UPLOAD_DATA2 = 2;
    /**
     * Holds the caller's list by reference, so getListData returns that same list and changes to
     * it show after notifyDataSetChanged.
     */
    private List<ThreeMamsContent> listData = null;
    
    public List<ThreeMamsContent> getListData() {
		return listData;
	}

    public AppListViewAdapter(Context context, List<ThreeMamsContent> listData){
        this.context = context;
        this.listData = listData;
    }
    
    @Override
    public int getCount() {
        // One row per list element; a null list makes this throw.
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id because getItem exposes no item.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        try{
	        ViewHolder viewHolder = null;
	        // The row is inflated and its views are looked up only when no recycled view is passed
	        // in; the holder is kept in the view's tag so later binds skip findViewById.
	        if (convertView == null) {
	            viewHolder = new ViewHolder();
	
	            convertView = LayoutInflater.from(context)
	                        .inflate(R.layout.mamsmainitem, null);
	            viewHolder.listtext = (TextView)convertView.findViewById(R.id.listtext);
	
	            viewHolder.itemlayout1 = (RelativeLayout)convertView.findViewById(R.id.itemlayout1);
	            viewHolder.mamsItemImage1 = (RoundCornerImageView)convertView.findViewById(R.id.mamsItemImage1);
	            viewHolder.mamsItemText1 = (TextView)convertView.findViewById(R.id.mamsItemText1);
	            
	            
	            viewHolder.itemlayout2 = (RelativeLayout)convertView.findViewById(R.id.itemlayout2);
	            viewHolder.mamsItemImage2 = (RoundCornerImageView)convertView.findViewById(R.id.mamsItemImage2);
	            viewHolder.mamsItemText2 = (TextView)convertView.findViewById(R.id.mamsItemText2);
	
	            viewHolder.itemlayout3 = (RelativeLayout)convertView.findViewById(R.id.itemlayout3);
	            viewHolder.mamsItemImage3 = (RoundCornerImageView)convertView.findViewById(R.id.mamsItemImage3);
	            viewHolder.mamsItemText3 = (TextView)convertView.findViewById(R.id.mamsItemText3);
	            
	            viewHolder.line1 =(ImageView) convertView.findViewById(R.id.fline1);
	            viewHolder.line2 = (ImageView)convertView.findViewById(R.id.fline2);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }

	        // only the first row shows the header text and line
	        if(position!=0){
	        	viewHolder.listtext.setVisibility(View.GONE);
	        	viewHolder.line1.setVisibility(View.GONE);
	        }else{
	        	viewHolder.listtext.setVisibility(View.VISIBLE);
	        	viewHolder.line1.setVisibility(View.VISIBLE);
	        }
	        
	        // Slots 2 and 3 are set INVISIBLE rather than GONE when empty, so they keep their
	        // layout space and the remaining tiles stay in place.
	        if(listData.get(position).getCon1()!=null){
	        	viewHolder.itemlayout1.setVisibility(View.VISIBLE);
	        	disposeData(viewHolder.itemlayout1,viewHolder.mamsItemImage1,viewHolder.mamsItemText1,listData.get(position).getCon1());
	        }
	        if(listData.get(position).getCon2()!=null){
	        	viewHolder.itemlayout2.setVisibility(View.VISIBLE);
	        	disposeData(viewHolder.itemlayout2,viewHolder.mamsItemImage2,viewHolder.mamsItemText2,listData.get(position).getCon2());
	        }else{
	        	viewHolder.itemlayout2.setVisibility(View.INVISIBLE);
	        }
	        if (listData.get(position).getCon3() != null){
	        	viewHolder.itemlayout3.setVisibility(View.VISIBLE);
	        	disposeData(viewHolder.itemlayout3,viewHolder.mamsItemImage3,viewHolder.mamsItemText3,listData.get(position).getCon3());
	        }else{
	        	viewHolder.itemlayout3.setVisibility(View.INVISIBLE);
	        }
	        
        }catch(Exception e){
        	// Any failure is only printed, and whatever convertView holds at that point is
        	// returned.
        	e.printStackTrace();
        }
        return convertView;
    }

	/**
	 * The icon hash is read in its own try, so a missing "iconhash" key leaves it as "" while the
	 * name and icon steps below still run.
	 */
	private void disposeData(RelativeLayout itemlayout,RoundCornerImageView image,TextView textview,final MamsContent con) {
		String imghash = "";
		try {
			imghash = con.getDatacon().getString("iconhash");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			textview.setText(con.getDatacon().getString("name"));
			ImageLoader.setHashImageView("http://" + ApplicationApp.ipAdd + con.getDatacon().getString("iconurl"), image, ApplicationApp.savePath,imghash);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Setting the listener on every bind replaces the one left on a recycled layout, so a tap
		// always acts on the content bound last.
		itemlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject jo = con.getDatacon();
					// Only tiles whose "type" is "2" open a page; any other type ignores the tap.
					if(jo.getString("type").equals("2")){
						String urlstring = "";
						String string = jo.getString("mams_action");
						try {
							// The action is URL-encoded because it becomes the value of the
							// trailing url= parameter, so "a b&c" becomes "a+b%26c" and cannot
							// split the query.
							urlstring = URLEncoder.encode(string,"UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						// The proxy address carries the user id, security code and clienttype=1,
						// and the encoded target is appended after url=.
						String url = "http://"+ApplicationApp.ipAdd+"/web/proxy.php?uid="+ApplicationApp.selfId+"&scode="+ApplicationApp.securitycode+"&clienttype=1&url=";
						Intent intent = new Intent();
						intent.setClass(context, Activity_Web.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", url+urlstring);
						// The tile's "name" also becomes the page title.
						bundle.putString("title", jo.getString("name"));
						intent.putExtras(bundle);
						context.startActivity(intent);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}  
	/**
	 * ViewHolder
	 */
	class ViewHolder{
		/**
		 * Header text shown only in row 0.
		 */
		public TextView listtext;
	    
	    /**
	     * Each tile is a container, an icon and a label, filled together by disposeData.
	     */
	    public RelativeLayout itemlayout1;
	    public RoundCornerImageView mamsItemImage1;
	    public TextView mamsItemText1;
	    
	    public RelativeLayout itemlayout2;
	    public RoundCornerImageView mamsItemImage2;
	    public TextView mamsItemText2;
	    
	    public RelativeLayout itemlayout3;
	    public RoundCornerImageView mamsItemImage3;
	    public TextView mamsItemText3;
	    
	    /**
	     * line1 is shown and hidden together with listtext.
	     */
	    public ImageView line1;
	    	public ImageView line2;
	}

	/**
	 * Created with no Looper argument, this handler runs on the thread that built the adapter; a
	 * message with what 1 refreshes the list and any other what is ignored.
	 */
	Handler handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch(msg.what){
	        case 1:
		        AppListViewAdapter.this.notifyDataSetChanged();
		        break;
	        }
	    }
	    
	};
}
