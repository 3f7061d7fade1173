/*
 * Builds a grid of buttons from a JSON array stored in the app's private file arraydata.obj.
 * getjson reads the whole file, decodes it as GB2312 and parses it, then creates one Button per
 * element, labelled with its "typename" and tagged with its index. MyAdapter then hands those
 * prebuilt buttons to the GridView, so getjson has to run before setAdapter.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

public class TheMoreActivity extends Activity {
	private JSONArray arraydata;
	
	private ArrayList<Button> butlist=new ArrayList<Button>();
	
	private GridView mygridview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// 主布局	
		setContentView(R.layout.moreinfo);
		mygridview=(GridView)findViewById(R.id.myGridView1);
		getjson();
		mygridview.setAdapter(new MyAdapter(TheMoreActivity.this,butlist));		
	}
	
   

	private void getjson(){
		FileInputStream fin = null;
		try {
		    fileList();
		    // Any failure to open, read or parse the file returns early, leaving butlist empty and
		    // the grid blank; the finally block still closes the stream.
		    fin = openFileInput("arraydata" + ".obj");        
		    // The buffer is sized from available() and filled by a single read call.
		    int lenght = fin.available();      
		    byte [] buffer = new byte[lenght];
		    fin.read(buffer);
		    
		    String result = EncodingUtils.getString(buffer, "GB2312");    
			arraydata=new JSONArray(result);		    
		} catch (Exception e) {
			return;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
				}
			}
		}
		try {
			Button button;
			View.OnClickListener aa= new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id=(Integer) v.getTag();
				}
			};
			// If an element lacks "typename", the catch ends the loop and the buttons built before
			// it stay in the list.
			for (int i = 0; i < arraydata.length(); i++) {
							
				button=(Button) LayoutInflater.from(this).inflate(R.layout.but_more_list, null);			
				button.setText(arraydata.getJSONObject(i).getString("typename"));
				// The tag stores the element's index, which is what the shared listener reads
				// back.
				button.setTag(i);

				butlist.add(button);
				
				button.setOnClickListener(aa);    
			}			
		} catch (Exception e) {
		}
	}
	
	
	class MyAdapter extends BaseAdapter
	{
		private ArrayList<Button> butlist;
		
		private Context context;
		
		MyAdapter(Context context,ArrayList<Button> butlist){
					
			this.context=context;
			
			this.butlist=butlist;
		}
		
		public int getCount() {
			
			return butlist.size();
		}
		
		public Object getItem(int item) {
			
			// Returns the position itself, not the Button at that position.
			return item;
		}
		
		public long getItemId(int id) {
			
			return id;
		}
			
		//创建View方法
		public View getView(int position, View convertView, ViewGroup parent) {
								
			// convertView is ignored, and each position always gets the same Button instance that
			// was built in getjson.
			return butlist.get(position);	
		    
		}
		
		
		class ViewHolder {
			
			Button adapterbut;
		} 
	}
}
