/*
 * Runs a keyword search against the news server and lists the results page by page. A search tap
 * or pull-to-refresh empties the shared newslist, stops any running MyAsynTask and starts a new
 * one for page 1. The task posts to search.php off the main thread and decodes the body with the
 * charset from the response's Content-Type. Back on the main thread it appends the returned items
 * to newslist, stores pagecount in totalpage and advances pagenumber. Scrolling near the bottom
 * starts the next page while isLoading is false and pages remain; tapping a result opens one of
 * two detail activities.
 */
package com.elbefen.hhgnews.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.newslist.New_NewList_Adapter;
import com.elbefen.hhgnews.newslist.WebDataContent;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class Activity_Search extends Activity {
    private ImageView delete_search_iv;

    EditText search_view = null;
    private TextView  search;
    Context context;

    View center_search ;
    View tip_layout = null;
    View leftView = null;

    MyAsynTask myloadTask = null;
    /**
     * Number of result pages loaded so far; every request is for pagenumber + 1.
     */
    int pagenumber = 0;
    /**
     * Page count reported by the server. It stays 0 until a response arrives for the current
     * query, and while it is 0 the load-more check in onScroll cannot pass.
     */
    int totalpage = 0;
    String searchStr = "";
    /**
     * True from the moment a task is constructed until it finishes or is stopped; onScroll checks
     * it to avoid starting a second page load.
     */
    private boolean isLoading = false;
    private TextView  pagetext;

    /**
     * Collects every result item across pages for the current query; each search, refresh or clear
     * replaces it with a new empty array.
     */
    JSONArray newslist;
    private ListView mylistview;
    private SwipeRefreshLayout mSwipeRefresh;
    New_NewList_Adapter adapter ;

    public final int UPLOAD_NOTIDATACHANGE = 1;
    public final int UPLOAD_SETREFRESH_FALSE = 2;
    public final int UPLOAD_LOAD_ERROR = 3;
    public final int UPLOAD_LOAD_SUCCESS = 4;

    int index;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.text_hint_color, true);
        context = this;
        Init();
        addListener();
    }

    public void Init() {
        mylistview = (ListView) findViewById(R.id.mynewsmainlist);
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.uprefresh1);
        mSwipeRefresh.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light
        );
        mSwipeRefresh.setProgressBackgroundColor(R.color.swipe_background_color);
        // Sets the refresh spinner's end position 24dp below the top.
        mSwipeRefresh.setProgressViewOffset(false, 0, DataDispose.dip2px(context, 24));
        search_view = (EditText) findViewById(R.id.search_view) ;
        delete_search_iv = (ImageView) findViewById(R.id.delete_search_iv);
        delete_search_iv.setVisibility(View.GONE);
        center_search = findViewById(R.id.center_search);
        leftView = findViewById(R.id.leftView);
        search = (TextView) findViewById(R.id.search);
        pagetext = (TextView)findViewById(R.id.pagetext);
        tip_layout = findViewById(R.id.tip_layout);

        newslist = new JSONArray();
        JSONObject s = new JSONObject();
        try {
            s.put("list",newslist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Results flagged as web pages open in Activity_Web, with the server address put before
        // the relative url; other results open Activity_WebContent with the item's fields. Both
        // use request code 993.
        adapter = new New_NewList_Adapter(this, new New_NewList_Adapter.clicknews_item() {
            @Override
            public void clicknews(String url,String title, String click, String pubdate, String aid, String source, int item , boolean isweb , String imgpath , String imgurl) {
                if(isweb){
                    Intent intent = new Intent(context, Activity_Web.class);
                    Bundle bl = new Bundle();
                    bl.putString("url", "http://" + ApplicationApp.ipAdd + url);
                    bl.putString("title", title);
                    intent.putExtras(bl);
                    startActivityForResult(intent, 993);
                }else{
                    Intent intent = new Intent(context, Activity_WebContent.class);
                    Bundle bl = new Bundle();
                    bl.putString("url", url);
                    bl.putString("title", title);
                    bl.putString("click", click);
                    bl.putString("pubdate", pubdate);
                    bl.putString("aid", aid);
                    bl.putString("source", source);
                    bl.putInt("item", item);
                    intent.putExtras(bl);
                    startActivityForResult(intent, 993);
                }
            }
        });
        mylistview.setAdapter(adapter);
    }

    public void addListener(){
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed, so a query of only spaces counts as
                // empty.
                String query = search_view.getText().toString().trim();
                if (query.isEmpty()) {
                    Toast.makeText(context , "请输入搜索内容!" , Toast.LENGTH_SHORT).show();
                } else {
                    searchStr = query;
                    newslist = new JSONArray();
                    JSONObject ss = new JSONObject();
                    try {
                        ss.put("list" , newslist);
                        adapter.setDataweblist(ss);
                        adapter.notifyDataSetChanged();
                        Log.e("search onClick","数据条数="+adapter.getCount());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // stopLoad only sets a flag. The earlier request still completes, but its
                    // onPostExecute drops the result and leaves isLoading to the new task.
                    if(myloadTask != null){
                        myloadTask.stopLoad();
                        mSwipeRefresh.setRefreshing(false);
                    }
                    pagenumber = 0;
                    totalpage = 0;
                    // With pagenumber and totalpage both 0, this shows 0/0.
                    setCurrentPage(pagenumber);
                    // Constructing the task sets isLoading back to true after stopLoad cleared it.
                    myloadTask = new MyAsynTask(pagenumber+1, searchStr);
                    myloadTask.execute();
                }
            }
        });

        delete_search_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_view.setText("");
                clear("");
            }
        });

        search_view.addTextChangedListener(textWatcher);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reruns the last submitted query in searchStr, not the text now in the
                // search box. The spinner stays up until the task's handler message clears it.
                if(searchStr.length()>0){
                    newslist = new JSONArray();
                    JSONObject ss = new JSONObject();
                    try {
                        ss.put("list",newslist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.setDataweblist(ss);
                    adapter.notifyDataSetChanged();

                    if(myloadTask != null){
                        myloadTask.stopLoad();
                    }
                    pagenumber = 0;
                    totalpage = 0;
                    pagetext.setText("0/0");
                    myloadTask = new MyAsynTask(pagenumber+1, searchStr);
                    myloadTask.execute();
                }else{
                    Toast.makeText(context , "搜索内容为空!" , Toast.LENGTH_SHORT).show();
                    mSwipeRefresh.setRefreshing(false);
                }
            }
        });

        mylistview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try{
                    // Estimates the page at the bottom edge, assuming 20 items per page. The
                    // division is integer: first 25 plus 8 visible gives 33 / 20 = 1, which is
                    // page 2.
                    int curpage = (int) Math.floor((firstVisibleItem + visibleItemCount) / 20) + 1;
                    setCurrentPage(curpage);
                    // 滚动接近列表底部时加载下一页
                    if(!isLoading && (9 > totalItemCount - visibleItemCount - firstVisibleItem) && totalpage != 0 && totalpage > pagenumber && searchStr.length()>0) {
                        myloadTask = new MyAsynTask(pagenumber + 1, searchStr);
                        myloadTask.execute();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Search.this.finish();
            }
        });
    }

    /**
     * Clamps the shown page to totalpage, so page 3 of 2 is shown as 2/2.
     */
    private void setCurrentPage(int pos){
        if(pos <= totalpage){
            pagetext.setText(pos + "/" + totalpage);
        }else{
            pagetext.setText(totalpage + "/" + totalpage);
        }
    }

    /**
     * Only shows or hides the clear button as the box gains or loses text; the result list is not
     * touched here.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (search_view.getText().toString().length() > 0) {
                delete_search_iv.setVisibility(View.VISIBLE);
            } else {
                delete_search_iv.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Acts only for an empty newText and only while results are shown. It then resets paging,
     * stops the task, shows the tip layout again and empties the list.
     */
    public void clear(String newText){
        if(newText.isEmpty()){
            if(adapter.getCount()!=0){
                searchStr = "";
                pagenumber = 0;
                totalpage = 0;
                setCurrentPage(pagenumber);

                if(myloadTask != null) myloadTask.stopLoad();
                tip_layout.setVisibility(View.VISIBLE);
                mSwipeRefresh.setRefreshing(false);
                newslist = new JSONArray();
                JSONObject ss = new JSONObject();
                try {
                    ss.put("list", newslist);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.setDataweblist(ss);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there. Each what value maps to one UI step, such as notifying the adapter or hiding the
     * refresh spinner.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_NOTIDATACHANGE:
                    adapter.notifyDataSetChanged();
                    break;
                case UPLOAD_SETREFRESH_FALSE:
                    mSwipeRefresh.setRefreshing(false);
                    break;
                case UPLOAD_LOAD_ERROR:
                    Toast.makeText(context, "更新数据出错，请重试！", Toast.LENGTH_SHORT).show();
                    mSwipeRefresh.setRefreshing(false);
                    break;
                case UPLOAD_LOAD_SUCCESS:
                    Toast.makeText(context, "更新成功！", Toast.LENGTH_SHORT).show();
                    mSwipeRefresh.setRefreshing(false);
                    break;
            }
        }
    };

    /**
     * Handles one page request. The query and page are fixed at construction, so a later change to
     * the activity's searchStr does not affect a running task.
     */
    final class MyAsynTask extends AsyncTask<Void, Void, Void> {
        private WebDataContent webData ;
        private int loadpage = 0;
        private String searchStr = "";
        private boolean stopLoad = false;
        HttpURLConnection httpConn;

        public MyAsynTask(int page , String searchStr) {
            super();
            loadpage = page;
            this.searchStr = searchStr;
            isLoading = true;
        }

        /**
         * Does not cancel the network call. It only makes onPostExecute ignore the result and skip
         * resetting isLoading and the spinner.
         */
        public void stopLoad(){
            stopLoad = true;
            isLoading = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.e("", "开始下载");
            try {
                // The query is URL-encoded as UTF-8 before it goes into the title parameter.
                String searchContent = URLEncoder.encode(searchStr, "UTF-8");
                String loadurl = "http://" + ApplicationApp.ipAdd + "/cms/m/search.php?ajax&title="+searchContent+"&page="+loadpage;
                Log.e("tag", "MyAsynTask loadurl=" + loadurl);
                // Any exception leaves webData null, which onPostExecute handles like a failed
                // request.
                webData = getCookieHtmlData(loadurl);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, so it can touch newslist, the adapter and the views directly.
         */
        @Override
        protected void onPostExecute(Void result) {
            try{
                if(webData!=null && !stopLoad){
                    JSONObject updatewebdata = new JSONObject(webData.data);
                    try{
                        // If list or pagecount is missing, the inner catch shows the no-data
                        // toast. A body that is not JSON at all is only printed by the outer
                        // catch.
                        JSONArray listArray = updatewebdata.getJSONArray("list");
                        // totalpage is updated even when the page has no items.
                        totalpage = updatewebdata.getInt("pagecount");
                        if(loadpage==1 && listArray.length()==0)
                            Toast.makeText(context, "未查询到相关数据！" , Toast.LENGTH_SHORT).show();
                        for(int i=0;i<listArray.length();i++){
                            try {
                                // Items are appended to the shared array, so page 2 results follow
                                // page 1 results in the adapter.
                                newslist.put(listArray.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if(listArray.length() > 0) {
                            JSONObject ss = new JSONObject();
                            try {
                                ss.put("list", newslist);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            adapter.setDataweblist(ss);
                            Log.e("MyAsynTask onPostExecute","数据条数="+adapter.getCount());
                            // pagenumber only advances on a non-empty page, so an empty reply
                            // leaves the next request on the same page number.
                            pagenumber++;
                            tip_layout.setVisibility(View.INVISIBLE);
                        }
                        handler.sendEmptyMessage(UPLOAD_NOTIDATACHANGE);
                    }catch(Exception ex){
                        Toast.makeText(context, "未查询到相关数据！" , Toast.LENGTH_SHORT).show();
                    }
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

            // Also reached when webData is null, so a failed request still releases isLoading. A
            // stopped task skips this so it cannot clear the flag its replacement set.
            if (!stopLoad) {
                handler.sendEmptyMessage(UPLOAD_SETREFRESH_FALSE);
                isLoading = false;
            }
            super.onPostExecute(result);
        }

        /**
         * 获取网络异步数据
         */
        private WebDataContent getCookieHtmlData(String urladdress) {
            if(urladdress == null){
                return null;
            }else{
                try {
                    URL url = new URL(urladdress);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.setUseCaches(true);
                    // Sends a POST with no body; all parameters travel in the query string.
                    httpConn.setRequestMethod("POST");
                    String contenttype = "gb2312";
                    try {
                        // A null content type throws here and falls back to gb2312, as does a type
                        // without charset=.
                        contenttype = httpConn.getContentType().toLowerCase();
                        if (contenttype.length() == 0) contenttype = "gb2312";
                        else {
                            int pos = contenttype.indexOf("charset=");
                            // "text/html; charset=utf-8" gives "utf-8". Anything after a ';' and
                            // quotes are dropped.
                            if (pos != -1) contenttype = contenttype.substring(pos + 8).split(";")[0].trim().replace("\"", "");
                            else contenttype = "gb2312";
                        }
                    } catch (Exception ex) {
                        contenttype = "gb2312";
                    }
                    // Only HTTP 200 yields data; any other code returns null.
                    int responseCode = httpConn.getResponseCode();
                    String httpUrl = httpConn.getURL().toString().toLowerCase();
                    if (HttpURLConnection.HTTP_OK == responseCode)// 连接成功
                    {
                        // 当正确响应时处理数据
                        StringBuffer sb = new StringBuffer();
                        String readLine;
                        BufferedReader responseReader;
                        // 处理响应流，必须与服务器响应流输出的编码一致
                        InputStream ins = httpConn.getInputStream();
                        try {
                            // A charset name the platform does not know makes this constructor
                            // throw, which the outer catch turns into null.
                            InputStreamReader insr = new InputStreamReader(ins, contenttype);
                            responseReader = new BufferedReader(insr);
                            while ((readLine = responseReader.readLine()) != null) {
                                // Each line gets a \n appended, so CRLF endings come back as \n
                                // and the body ends with a newline.
                                sb.append(readLine).append("\n");
                            }
                            responseReader.close();
                        } finally {
                            ins.close();
                        }

                        // The url stored is the connection's URL in lowercase, kept with the body
                        // and the charset used.
                        return new WebDataContent(httpUrl, sb.toString(), contenttype);
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                } finally {
                    // Runs on every path, including the early null returns.
                    if (httpConn != null) httpConn.disconnect();
                }
            }
        }
    }

    /**
     * 填充界面ViewPage适配器
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        //界面列表
        private List<View> mListViews;

        /**
         * Keeps the given list itself; views are looked up by position modulo its size.
         */
        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)//销毁position位置的界面
        {
            // Removes the same wrapped view that instantiateItem added for this position.
            container.removeView(mListViews.get(position % mListViews.size()));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try{
                // Any exception from addView is ignored, and the view is still returned as the
                // page key.
                container.addView(mListViews.get(position % mListViews.size()));
            }catch (Exception ex){

            }
            return mListViews.get(position % mListViews.size());
        }

        @Override
        public int getCount() {
            // With two or more views the count is Integer.MAX_VALUE, so paging does not end.
            // Positions wrap by modulo: 3 views and position 7 give view 1. One view gives a count
            // of 1, and an empty list gives 0.
            return mListViews.size()>1?Integer.MAX_VALUE:mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object arg1) {
            // instantiateItem returns the view itself as the key, so identity comparison is
            // enough.
            return view == arg1;
        }

    }
}
