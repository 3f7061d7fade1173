/*
 * Shows a web page inside a SwipeRefreshLayout built in code: a WebView is inflated from a layout,
 * added as the layout's only child, and the layout becomes the content view. Pulling down loads a
 * second page and clears the refreshing state after five seconds, while pulling up only clears it
 * after one second. Both delays are posted through Handlers created on the UI thread, so
 * setRefreshing runs on that thread.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.webkit.WebView;

import com.elbefen.mynciclib.view.SwipeRefreshLayout;

public class TestMainActivity extends Activity {
    private Context context = null ;
    private SwipeRefreshLayout mSwipeLayout;
    private WebView webview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         context = this;
        mSwipeLayout = new SwipeRefreshLayout(context);
        // Inflated with no parent, so the cast holds only if the root view of testactivity_main is
        // a WebView.
        webview = (WebView) LayoutInflater.from(context).inflate(R.layout.testactivity_main, null);
        mSwipeLayout.addView(webview);
        setContentView( mSwipeLayout);
        webview.loadUrl("http://www.baidu.com"); 

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                      @Override
                      public void onRefresh() {

                          // The indicator is not tied to the page finishing; it is stopped after a
                          // fixed 5000 ms.
                          webview.loadUrl("http://www.eoeandroid.com/forum-93-1.html"); 
                          ( new Handler() ).postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  mSwipeLayout.setRefreshing( false );
                              }
                          }, 5000);
                      }
                  });
        
        
        mSwipeLayout.setOnRefreshUpListener( new SwipeRefreshLayout.OnRefreshUpListener(){

			// Nothing is loaded on pull-up; the indicator is just cleared after 1000 ms.
			@Override
			public void onRefreshUp() {
				( new Handler() ).postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                mSwipeLayout.setRefreshing( false );
		            }
		        }, 1000);
			}
        	
        	
        } );
        // Four Android color resource ids are passed in as the indicator's color scheme.
        mSwipeLayout.setColorScheme( android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }
    
}
