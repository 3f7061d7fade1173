/*
 * Lets the user pick a role from the list cached in rolelist.inf and hands the choice back by
 * broadcast. The list always starts with a built-in "所有职位" entry with id -1, followed by each
 * readable object of the cached array. Tapping an entry sends its id and name with action
 * contactsgrouppage, which ContactsGroupPage's receiver turns into ContactsPage.roleid and its
 * search label, and then this page closes.
 */
package com.elbefen.hhgnews.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsGroupSearchPage extends Activity
{
     // ----------控件参数define
	private ListView listView = null; //结果列表
	private TextView cgsearchcancel = null;
	 
	// ----------普通参数define
	private List<JSONObject> listData = null;
	private listViewAdapter adapter = null;
	private Context context = null;
	private JSONArray rolelist = null;
	  
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.contactsgroupsearchpage); 
        ApplicationApp.lastpage = "ContactsGroupSearchPage"; 
        
        // getViewId must come first because init sets the adapter on listView.
        getViewId(); 
        init(); 
        addListener(); // response listener
	}
	
	   private void init()
		{ 
	        context=this;
	        listData = new ArrayList<JSONObject>();
	         
	        // Built-in entry meaning all roles; id -1 passes through the same broadcast as a real
	        // role.
	        try
	        {
	        	JSONObject allObject = new JSONObject();
	        	allObject.put("name", "所有职位");
	        	allObject.put("id",-1);
	        	listData.add(allObject);
	        }
	        catch (JSONException e1)
	        {
				e1.printStackTrace();
			}
	        
            // On any read or parse failure the page shows a toast and calls finish. finish only
            // marks the activity to close, so init goes on and builds the adapter with just the
            // built-in entry.
            InputStream is = null;
            try
            {
            	  is = this.openFileInput("rolelist.inf");  // 读取职位信息
                  ObjectInputStream in = new ObjectInputStream(is); 
                  rolelist = new JSONArray((String) in.readObject()); 
                  in.close(); 
            }
            catch (Exception e)
            {
            	ApplicationApp.toastShow("请下拉刷新数据！");
            	this.finish();
            }
            finally
            {
            	if (is != null)
            	{
            		try
            		{
            			is.close();
            		}
            		catch (Exception e)
            		{
            			e.printStackTrace();
            		}
            	}
            }
     
            if(rolelist !=null)
      	    {
            	// Entries that are not objects are skipped, and the rest keep their order after
            	// the built-in entry.
            	for (int i=0;i<rolelist.length();i++)
            	 {
            		try
					{
						listData.add(rolelist.getJSONObject(i));
					}
            		catch (JSONException e)
					{
						e.printStackTrace(); 
					} 
            	 }	
            }  
            
            adapter = new listViewAdapter(context, listData);
            listView.setAdapter(adapter);
		}  

	   private void addListener()
		{ 
		   listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
				{	
					try
					{
						// Shares the app-wide 500 ms tap throttle in ApplicationApp.clickTime with
						// the other pages.
						if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500L)
						{
						     ApplicationApp.clickTime = System.currentTimeMillis();

							 Bundle bundle = new Bundle();//声明bundle打包对象，用于跳转数据交换
							 // The id is read with getInt and widened to long, and the receiver
							 // reads it back with getLong("id").
							 bundle.putLong("id", listData.get(position).getInt("id"));
							 bundle.putString("name", listData.get(position).getString("name"));
							 
				 			 Intent intent=new Intent();
				 			 intent.setPackage(context.getPackageName());
				 			 intent.setAction("android.intent.action.contactsgrouppage");
				 	         intent.putExtras(bundle); //将intent与对象绑定在一起
				 	         context.sendBroadcast(intent); 
				 	         
				 	         // Closes only after the broadcast is sent, and only when the tap
				 	         // passed the throttle and both fields were read.
				 	         finish();//关闭当前页面
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace(); 
					}  
				}	        	
	        });
		
		   cgsearchcancel.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v)
			{ 
				finish();
			}
		}); 
		   
		}

	 
	   private void getViewId()
		{
		   listView= (ListView) findViewById(R.id.cgsearchlistView);
		   cgsearchcancel = (TextView)findViewById(R.id.cgsearchcancel);
		}
 

	 	      /**
	 	       * Adapter over the JSON objects. getItem returns null, so row data is read from
	 	       * listData by position.
	 	       */
	 	      class listViewAdapter extends BaseAdapter
		{
			// 用来获取整个父类对象 页面   
			private Context context;
			// 显示信息数据来源
			private List<JSONObject> listData;

			public List<JSONObject> getListData()
			{
				return listData;
			}

			public void setListData(List<JSONObject> listData)
			{
				this.listData = listData;
			}

			public listViewAdapter(Context context, List<JSONObject> listData)
			{
				this.context = context;
				this.listData = listData;
			}

			// 获取消息列表长度
			@Override
			public int getCount()
			{ 
				return listData.size();
			}

			@Override
			public Object getItem(int position)
			{
				return null;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				try
				{
					ViewHolder viewHolder = null;
					// Inflates a row only when no recycled view is given, and keeps its name field
					// in a ViewHolder tag for reuse.
					if (view == null)
					{
						viewHolder = new ViewHolder();
						view = LayoutInflater.from(context).inflate(R.layout.contactsgroupsearchitem, null);
						viewHolder.searchname = (TextView) view.findViewById(R.id.searchname);
						view.setTag(viewHolder);
					}
					else
					{
						viewHolder = (ViewHolder) view.getTag();
					}
					viewHolder.searchname.setText(listData.get(position).getString("name"));
				}
				catch (Exception e)
				{  
					e.printStackTrace(); 
				}  
				return view;
			} 
			
			class ViewHolder
			{
				 TextView searchname;//职位名称
			} 	
		}
		

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{ 
		super.onResume();
	}
  

	@Override
	protected void onDestroy()
	{ 
		super.onDestroy();
	}

}
