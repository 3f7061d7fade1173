/*
 * Shows one news category as a paged, pull-to-refresh list topped by a looping banner of slides.
 * The category id and start page come in through the argument bundle. onCreateView first shows a
 * copy of page 1 saved in a file, then starts a background MyRunnable that fetches a page and
 * signals the shared handler. The handler runs view updates on its looper: it rebuilds the banner
 * and adapter when the first page arrives, appends later pages, and clears isloading when a load
 * ends. The worker writes pagenumber and loadData and the handler reads them, so pagenumber rising
 * to 2 is what marks a fresh first page. The banner advances itself through
 * HANDLER_HEAD_VIEW_SCROLL messages that resettime keeps re-posting 4 seconds apart.
 */
package com.elbefen.hhgnews.newslist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.activity.Activity_Web;
import com.elbefen.hhgnews.activity.Activity_WebContent;
import com.elbefen.hhgnews.adapter.ScrollViewPagerAdapter;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.lib.DoubleViewPager;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.lib.DLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class New_MyFragmentListView extends Fragment {
    /**
     * Message codes the handler switches on; the worker posts LOAD_SUCCESS and REFRESH_OVER, and
     * resettime posts HEAD_VIEW_SCROLL, so the four values must stay distinct.
     */
    public final int HANDLER_LOAD_SUCCESS = 123;
    public final int HANDLER_REFRESH_OVER = 124;
    public final int HANDLER_SHOW_TOAST = 125;
    public final int HANDLER_HEAD_VIEW_SCROLL = 126;

    JSONArray newslist;//存放新闻列表
    ArrayList<ImageView> dots;/* 存放点的list集合 */
    /**
     * Together with onTouchy, holds the ACTION_DOWN position in the banner; the touch listener
     * compares it with the UP/MOVE position to tell a tap from a swipe.
     */
    int onTouchx = 0;//第一次按下时的位置

    int onTouchy = 0;

    boolean loadouttime = false;//加载超时
    /**
     * Next page to request: 1 before the first success, raised by one after each loaded page, and
     * -1 once a later page brings no rows, which makes startLoad skip fetching.
     */
    int pagenumber = 1;//记录页数
    int thispage;//当前页编号
    JSONArray listData = null;//对应的listvie 载入的数据集
    SaveForFile save;//保存类 1-实例化之后 该类不可变
    String url = "";//对应的访问数据地址  1-实例化之后 该类不可变
    Context context;//所属的Activity
    JSONArray headListData = null;//保存headview的数据
    /**
     * Raw text of page 1 read from the cache file; the worker compares a fresh page-1 response
     * with it and rewrites the file only when the text differs.
     */
    String firstStrData = null;//保存最开始得到的数据
    /**
     * Text shown when a HANDLER_SHOW_TOAST message is handled.
     */
    String toastStr = "";
    public boolean isloading = false;//能够加载下一个page将自动设置为ture；当加载完毕后 变为false
    private String typeid;//分类 id
    private ListView mylistview;
    New_NewList_Adapter adapter;
    private ImageView no_content_img;//添加无内容时候的view
    private SwipeRefreshLayout mSwipeRefresh;//下拉刷新
    private View header;   //轮播图的HeaderView
    private DoubleViewPager viewpage; //轮播图的ViewPager
    private LinearLayout dot;
    private View footer;   //加载更多的FooterView
    private LinearLayout loading_ll;//正在加载
    private LinearLayout nonecontent;//没有数据
    private ArrayList<View> viewList;/* 存放vewpage的list集合 */
    public New_MyFragmentListView() {
        super();
        Log.e("tag", "New_MyFragmentListView");
    }
    /**
     * Packs typeid and page into the argument bundle so that onCreate can read them back, also
     * when the framework re-creates the fragment.
     */
    public static final New_MyFragmentListView newInstance(String typeid, int page)
    {
        New_MyFragmentListView myFragment = new New_MyFragmentListView();
        Bundle bl = new Bundle();
        bl.putString("typeid", typeid);
        bl.putInt("page", page);
        myFragment.setArguments(bl);
        Log.e("tag", "New_MyFragmentListView newInstance");
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //typeid typeid=0时访问不同的url
        super.onCreate(savedInstanceState);
        // A missing id becomes "". Empty or "0" selects one URL without paging; any other id gets
        // "&page=" appended, so the worker adds the number, e.g. typeid "5" and page 3 give
        // "...typeid=5&page=3".
        typeid = getArguments().getString("typeid", "");
        if (typeid.isEmpty() || typeid.equals("0")) {
            url = "http://" + ApplicationApp.ipAdd + "/cms/m/content.php?ajax&typeid=" + typeid;
        } else {
            url = "http://" + ApplicationApp.ipAdd + "/cms/m/content.php?ajax&typeid=" + typeid + "&page=";
        }
        thispage = getArguments().getInt("page", 1);
        listData = new JSONArray();
        save = new SaveForFile();
        Log.e("tag", "New_MyFragmentListView onCreate");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e("tag", "New_MyFragmentListView onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored here because init, setAdapter, the banner builders and the worker thread all use
        // this context.
        context = getActivity();
        Log.e("tag", "New_MyFragmentListView onCreateView");
        View view = inflater.inflate(R.layout.newsmianlist, container, false);
        no_content_img = (ImageView) view.findViewById(R.id.no_content_img);
        no_content_img.setVisibility(View.GONE);
        //获取ListView对象
        mylistview = (ListView) view.findViewById(R.id.mynewsmainlist);
        //下拉刷新
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.uprefresh1);
        mSwipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        mSwipeRefresh.setProgressBackgroundColor(R.color.swipe_background_color);
        // Draws the refresh spinner 24dp down from the top of the list.
        mSwipeRefresh.setProgressViewOffset(false, 0, DataDispose.dip2px(context, 24));
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets to page 1 even after the end (-1) was reached, so pulling down
                // can start paging again. A pull while a page is still loading is dropped.
                if (isloading) {
                    mSwipeRefresh.setRefreshing(false);
                    return;
                }
                pagenumber = 1;
                startLoad(pagenumber, "onRefresh");
            }
        });
        // init shows the cached page first. Then page 1 is requested from the network on every
        // view creation; pagenumber is reset so a re-created view starts from the top.
        init(); // 加载默认新闻列表
        isloading = true;
        pagenumber = 1;
        startLoad(pagenumber, "onCreateView");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("tag", "New_MyFragmentListView onStart");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 993 is the request code for both detail screens. When one returns the same code, the row
        // position and updated click text it sends back are passed to the adapter so that row
        // shows the new count.
        if (requestCode == 993 && resultCode == 993) {
            int item = data.getExtras().getInt("item");
            String click = data.getExtras().getString("click");
            adapter.setclicknum(item, click);
        }
    }

    @SuppressLint("InflateParams")
    private void init() {
        // The cache key is "mainwebdata" + typeid + MD5 of the URL, so each category has its own
        // file; the worker writes page-1 responses under the same key.
        firstStrData = save.openfile(context, "mainwebdata" + typeid + DataDispose.getStringMD5(url));
        try {
            // If there is no cached text or it does not parse, the exception skips the rest of
            // this block, and the list stays empty until the network load arrives.
            loadData = new JSONObject(firstStrData);
            headListData = loadData.getJSONArray("webslider");
            // Has to run before the visibility calls below, because it creates the footer that
            // holds loading_ll and nonecontent.
            initHeadViewPager(headListData); // 添加轮播图的VIew
            setAdapter(loadData); // 为ListView设置适配器
            // A category without paging shows the no-more-content footer at once; a paged category
            // shows the loading footer instead.
            if (typeid.isEmpty() || typeid.equals("0")) {
                loading_ll.setVisibility(View.GONE);
                nonecontent.setVisibility(View.VISIBLE);
            } else {
                loading_ll.setVisibility(View.VISIBLE);
                nonecontent.setVisibility(View.GONE);
            }
            if (adapter.getCount() == 0) {
                no_content_img.setVisibility(View.VISIBLE);
            } else {
                no_content_img.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called outside the try so that paging on scroll works even when no cached page could be
        // shown.
        listener(); // 设置滚动监听
    }

    /**
     * Replaces the adapter on each call, which drops any appended pages. Before opening a detail
     * screen, a row click calls setitemcolor with the row's aid and "1". Web rows open
     * Activity_Web with the host prefixed to the URL. Other rows open Activity_WebContent with the
     * URL as given and the row position, so onActivityResult can update that row.
     */
    public void setAdapter(JSONObject loadData) {
        adapter = new New_NewList_Adapter(context, new New_NewList_Adapter.clicknews_item()
        {
            @Override
            public void clicknews(String url, String title, String click, String pubdate, String aid, String source, int item, boolean isweb, String path, String imgurl) {
                if (isweb) {
                    adapter.setitemcolor(aid, "1");
                    Intent intent = new Intent(context, Activity_Web.class);
                    Bundle bl = new Bundle();
                    bl.putString("url", "http://" + ApplicationApp.ipAdd + url);
                    bl.putString("title", title);
                    bl.putString("imgpath", path);
                    bl.putString("imgurl", imgurl);
                    bl.putString("web_type", "web_content");
                    intent.putExtras(bl);
                    startActivityForResult(intent, 993);
                } else {
                    adapter.setitemcolor(aid, "1");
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
        adapter.setDataweblist(loadData);
        mylistview.setAdapter(adapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void listener() {
        mylistview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    // Fires when fewer than 9 items lie below the visible ones, e.g. total 30,
                    // visible 8, first 14 gives 30-8-14=8. Categories without paging never load
                    // more pages here.
                    if (!(typeid.isEmpty() || typeid.equals("0")) && totalItemCount - visibleItemCount - firstVisibleItem < 9) {
                        // 判断是否滚动到底部
                        if (!isloading) {
                            // A value above 1 means the first page has already loaded, and it also
                            // excludes -1, so neither the start of the list nor its end triggers a
                            // fetch here.
                            if (pagenumber > 1) {//-1表示没有更多
                                Log.e("tag", "setOnScrollListener  pagenumber=" + pagenumber);
                                startLoad(pagenumber, "setOnScrollListener");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * At the end (-1) no thread starts; REFRESH_OVER is still posted so the spinner stops and
     * isloading is cleared. Otherwise each call starts a new thread. onRefresh sets pagenumber to
     * 1 first, so a pull-down is never blocked by the end marker.
     */
    public void startLoad(int page, String tag) {
        if (pagenumber == -1) {
            handler.sendEmptyMessage(HANDLER_REFRESH_OVER);
        } else {
            isloading = true;
            new Thread(new MyRunnable(page, tag)).start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("tag", "New_MyFragmentListView onStop");
    }

    @Override
    public void onDestroy() {
        // Removes the pending banner step; each step re-posts the next one, so this ends the chain
        // once the fragment is destroyed.
        handler.removeMessages(HANDLER_HEAD_VIEW_SCROLL);
        super.onDestroy();
    }

    /**
     * Fetches one page off the main thread, stores the parsed result in loadData, raises
     * pagenumber, and signals the handler; it never touches views itself.
     */
    public class MyRunnable implements Runnable {
        int loadPage = 1;
        String tag = "";

        public MyRunnable(int page, String tag) {
            this.loadPage = page;
            this.tag = tag;
        }

        public void run() {
            try {
                // For categories without paging the URL is used as is and loadPage only shows up
                // in the log.
                if (typeid.isEmpty() || typeid.equals("0")) {
                    Log.e("tag", tag + "loadurl=" + url);
                } else {
                    Log.e("tag", tag + "loadurl=" + url + loadPage);
                }
                WebDataContent webData;
                if (typeid.isEmpty() || typeid.equals("0")) {
                    webData = HttpGetHtml.getCookieHtmlData(url);
                } else {
                    webData = HttpGetHtml.getCookieHtmlData(url + loadPage);
                }
                if (webData != null && webData.data != null) {
                    loadData = new JSONObject(webData.data);
                    if (loadPage == 1) {
                        // Only a page-1 response is written to the cache file, and only when it
                        // differs from the text read at start.
                        if (firstStrData == null || firstStrData.isEmpty() || !firstStrData.equals(webData.data)) {
                            save.savefile(context, webData.data, "mainwebdata" + typeid + DataDispose.getStringMD5(url));
                        }
                    }
                    // Raised before the message is sent, so the handler sees 2 after a first page,
                    // e.g. a refresh sets 1 and success gives 2; scrolling then loads page 2,
                    // which gives 3 and is appended.
                    pagenumber++;
                    handler.sendEmptyMessage(HANDLER_LOAD_SUCCESS);
                } else {
                    // When the request fails, page 1 falls back to the cached file so the list can
                    // still be rebuilt. A failed later page leaves pagenumber unchanged, so the
                    // next scroll asks for the same page again.
                    if (loadPage == 1) {
                        firstStrData = save.openfile(context, "mainwebdata" + typeid + DataDispose.getStringMD5(url));
                        loadData = new JSONObject(firstStrData);
                        pagenumber++;
                        handler.sendEmptyMessage(HANDLER_LOAD_SUCCESS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared (on the main thread, after the page is shown) and the spinner stopped on
            // every path, including exceptions, so a failed request never blocks later loads.
            handler.sendEmptyMessage(HANDLER_REFRESH_OVER);
        }
    }

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the fragment; view changes posted by the worker run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_LOAD_SUCCESS:
                    try {
                        if (pagenumber == 2) {//如果是第一页
                            // The first page replaces everything: the banner is rebuilt from
                            // "webslider" and a new adapter drops any pages appended before.
                            headListData = loadData.getJSONArray("webslider");//得到最新的headlist广告栏内容
                            initHeadViewPager(headListData);//初始化headviewpage视图
                            setAdapter(loadData);// 为ListView设置适配器
                            if (typeid.isEmpty() || typeid.equals("0")) {
                                loading_ll.setVisibility(View.GONE);
                                nonecontent.setVisibility(View.VISIBLE);
                            } else {
                                loading_ll.setVisibility(View.VISIBLE);
                                nonecontent.setVisibility(View.GONE);
                            }
                        } else {
                            // A later page that addDataweblist does not accept is taken as the
                            // end: the footer switches to no-more-content and -1 stops further
                            // paging until a refresh.
                            if (!adapter.addDataweblist(loadData)) {
                                loading_ll.setVisibility(View.GONE);
                                nonecontent.setVisibility(View.VISIBLE);
                                pagenumber = -1;
                            }
                        }
                        // The empty-list image is shown only when the first page has no rows, and
                        // it is hidden once a first page with rows or a later page loads.
                        if (pagenumber == 2) {
                            if (adapter.getCount() == 0) {
                                no_content_img.setVisibility(View.VISIBLE);
                            } else {
                                no_content_img.setVisibility(View.GONE);
                            }
                        } else {
                            no_content_img.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case HANDLER_REFRESH_OVER:
                    isloading = false;
                    mSwipeRefresh.setRefreshing(false);
                    break;
                case HANDLER_SHOW_TOAST: {
                    // context is set only in onCreateView, so a toast requested before that is
                    // logged instead of shown.
                    if (context != null) {
                        DataDispose.showToast(context, toastStr);
                    } else {
                        Log.e("tag", "DataDispose.showToast(context, toastStr);" + toastStr);
                    }
                }
                break;
                case HANDLER_HEAD_VIEW_SCROLL:
                    try {
                        // Moves the banner on by one slide and then reloads the image of the slide
                        // after that. The data index is read back from the tag set in
                        // initHeadViewPagerView, e.g. with 3 slides the position after 1073741824
                        // maps to viewList entry 1073741825 % 3 = 2.
                        if (headListData.length() > 0)
                            viewpage.setCurrentItem(viewpage.getCurrentItem() + 1);
                        int viewpos = (viewpage.getCurrentItem() + 1) % viewList.size();
                        ImageView top_title_pic = (ImageView) viewList.get(viewpos).findViewById(R.id.top_news_pic);
                        try {
                            int datapos = (Integer) top_title_pic.getTag();
                            ImageLoader.setImageView("http://" + ApplicationApp.ipAdd + headListData.getJSONObject(datapos).getString("litpic"), top_title_pic, ApplicationApp.savePath, ApplicationApp.news_memorycache);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {

                    }
                    // Runs after the try, so the 4-second cycle goes on even when a step above
                    // throws.
                    resettime();
                    break;
                default:
                    break;
            }
        }
    };
    public void initHeadViewPager(JSONArray list) {
        try {
            Log.e("tag", "initHeadViewPager" + list.toString());
            // The banner and dots are built only when there is slider data; without it the footer
            // is still built once. The old header and footer are removed first so repeated loads
            // do not stack them.
            if (headListData != null && headListData.length() > 0) {
                // Header and footer are removed before new ones are built, so the footer is added
                // after the new header.
                if (footer != null) mylistview.removeFooterView(footer);
                if (header != null) mylistview.removeHeaderView(header);
                // 1.listview add HeaderView and FooterView
                header = LayoutInflater.from(context).inflate(R.layout.newsheadview, null);
                viewpage = (DoubleViewPager) header.findViewById(R.id.guidePages);
                dot = (LinearLayout) header.findViewById(R.id.ll_point_group);
                mylistview.addHeaderView(header);

                // 2.添加点到Dot
                dot.removeAllViews();
                dots = new ArrayList<ImageView>();
                // One dot per slide, each 5dp square with 3dp side margins; only the first dot
                // starts red, matching the slide shown first.
                for (int i = 0; i < list.length(); i++) {
                    ImageView img = new ImageView(context);
                    if (i == 0) {
                        img.setBackgroundResource(R.drawable.dot_shape_red);
                    } else {
                        img.setBackgroundResource(R.drawable.dot_shape_white);
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DataDispose.dip2px(
                            context, 5), DataDispose.dip2px(context, 5));
                    params.setMargins(DataDispose.dip2px(context, 3),
                            DataDispose.dip2px(context, 11), DataDispose.dip2px(context, 3),
                            DataDispose.dip2px(context, 12));
                    img.setLayoutParams(params);
                    dots.add(img);
                    dot.addView(dots.get(i));
                    dot.setGravity(Gravity.CENTER);
                }
                footer = LayoutInflater.from(context).inflate(R.layout.newsfooterview, null);
                loading_ll = (LinearLayout) footer.findViewById(R.id.loading_ll);
                nonecontent = (LinearLayout) footer.findViewById(R.id.nonecontent);
                mylistview.addFooterView(footer);
                // Must exist before initHeadViewPagerView fills it and before the adapter is set;
                // the page-change and tap listeners read its size later.
                viewList = new ArrayList<View>();
                addHeadListener();
                initHeadViewPagerView(list);
                viewpage.setAdapter(new ScrollViewPagerAdapter(viewList));
                // Starts at a large index rounded down to a multiple of the slide count, so
                // position % size is 0 and the first slide shows, with room to swipe both ways;
                // e.g. 4 slides give 1073741823 - 3 = 1073741820.
                int index = 1073741823 - 1073741823 % viewList.size();
                viewpage.setCurrentItem(index);
                resettime();
            } else if (footer == null) {
                footer = LayoutInflater.from(context).inflate(R.layout.newsfooterview, null);
                loading_ll = (LinearLayout) footer.findViewById(R.id.loading_ll);
                nonecontent = (LinearLayout) footer.findViewById(R.id.nonecontent);
                mylistview.addFooterView(footer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    private void initHeadViewPagerView(JSONArray list) {
        // The one caller passes headListData as list, so the loop bound and the reads refer to the
        // same array.
        for (int i = 0; i < headListData.length(); i++) {
            //news_top_title
            View topview = LayoutInflater.from(context).inflate(R.layout.news_top_title, null);
            ImageView top_title_pic = (ImageView) topview.findViewById(R.id.top_news_pic);
            TextView top_title_text = (TextView) topview.findViewById(R.id.tv_image_description);
            ImageView top_video_img = (ImageView) topview.findViewById(R.id.top_video_img);
            //如果是video则显示图标
            try {
                top_video_img.setVisibility(View.GONE);
                // The play icon shows only when the slide's "video" field equals "video"; a
                // missing field gives "" and hides it.
                if (list.getJSONObject(i).optString("video").equals("video")) {
                    top_video_img.setVisibility(View.VISIBLE);
                } else {
                    top_video_img.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                top_title_text.setText(list.getJSONObject(i).getString("title"));
                top_title_text.setTextSize(DataDispose.dip2px(context, 5));
                // Right padding grows by 12dp per slide, e.g. 4 slides give 48dp.
                top_title_text.setPadding(0, 0, DataDispose.dip2px(context, list.length() * 12), 0);
                // Stores the data index in the tag, where the banner step in the handler reads it
                // back to reload this slide's image.
                top_title_pic.setTag(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placeholder shown until ImageLoader supplies the picture, and kept if the "litpic"
            // field is missing.
            top_title_pic.setImageResource(R.drawable.error_image_big);
            try {
                ImageLoader.setImageView("http://" + ApplicationApp.ipAdd + list.getJSONObject(i).getString("litpic"), top_title_pic, ApplicationApp.savePath, ApplicationApp.news_memorycache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            viewList.add(topview);
        }
    }

    /**
     * Written by init and by the worker thread, and read by the handler after LOAD_SUCCESS; it
     * always holds the most recently loaded page.
     */
    JSONObject loadData = null;

    /**
     * Wires the banner: touch tracking decides tap against swipe, a tap opens the slide, and a
     * page change moves the red dot and restarts the auto-advance timer.
     */
    public void addHeadListener() {

        viewpage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchx = (int) event.getX();
                        onTouchy = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Movement under 15px on both axes on release or cancel counts as a tap
                        // and is passed to the pager's own single-touch handling.
                        if (Math.abs(onTouchx - (int) event.getX()) < 15 && Math.abs(onTouchy - (int) event.getY()) < 15) {
                            viewpage.onSingleTouch();
                        }
                        // Re-enables pull-to-refresh, which a horizontal drag turned off below.
                        mSwipeRefresh.setEnabled(true);
                        onTouchx = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        DLog.e("", "Y:" + (int) event.getY());
                        DLog.e("", "X:" + (int) event.getX());
                        DLog.e("", "Touch:" + onTouchx);

                        // A horizontal drag of more than 30px turns off pull-to-refresh so that
                        // swiping the banner does not also start a refresh.
                        if (Math.abs(onTouchx - (int) event.getX()) > 30) {
                            mSwipeRefresh.setEnabled(false);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the pager, so swiping still works.
                return false;
            }
        });
        viewpage.setOnSingleTouchListener(new DoubleViewPager.OnSingleTouchListener() {//点击监听
            @Override
            public void onSingleTouch(int index) {
                DLog.e("tag", "index=" + index);
                // Taps within 2 seconds of the last recorded click time in
                // ApplicationApp.clickTime are ignored.
                if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 2000) {
                    ApplicationApp.clickTime = System.currentTimeMillis();
                    String url = "";
                    String title = "";
                    String click = "";
                    String pubdate = "";
                    String aid = "";
                    String source = "";
                    String linktype = "";
                    String litpic = "";
                    String imgpath = "";
                    // Turns the endless pager position into a slide index, e.g. 1073741821 % 4 =
                    // 1.
                    index = index % viewList.size();
                    DLog.e("onSingleTouch", index + "");
                    try {
                        // The image path is the cache folder plus the MD5 of the full picture URL
                        // with "1" appended, passed to Activity_Web as imgpath.
                        imgpath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5("http://" + ApplicationApp.ipAdd + headListData.getJSONObject(index).getString("litpic")) + "1";
                        linktype = headListData.getJSONObject(index).optString("linktype");
                        url = "http://" + ApplicationApp.ipAdd + headListData.getJSONObject(index).optString("url");
                        title = headListData.getJSONObject(index).optString("title");
                        click = headListData.getJSONObject(index).optString("click") + "";
                        pubdate = headListData.getJSONObject(index).optString("stime") + "";
                        aid = headListData.getJSONObject(index).getString("id");
                        source = headListData.getJSONObject(index).optString("source");
                        litpic = "http://" + ApplicationApp.ipAdd + headListData.getJSONObject(index).optString("litpic");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Slides with linktype "url" open Activity_Web with a result request; all
                    // others open Activity_WebContent with startActivity, so no result comes back
                    // for them.
                    if (linktype.equals("url")) {
                        adapter.setitemcolor(aid, "1");
                        Intent intent = new Intent(context, Activity_Web.class);
                        Bundle bl = new Bundle();
                        bl.putString("url", url);
                        bl.putString("title", title);
                        bl.putString("imgpath", imgpath);
                        bl.putString("imgurl", litpic);
                        bl.putString("web_type", "web_content");
                        intent.putExtras(bl);
                        startActivityForResult(intent, 993);
                    } else {
                        DLog.e("onSingleTouch", url);
                        Intent intent = new Intent(context, Activity_WebContent.class);
                        Bundle bl = new Bundle();
                        bl.putString("url", url);
                        bl.putString("title", title);
                        bl.putString("click", click);
                        bl.putString("pubdate", pubdate);
                        bl.putString("aid", aid);
                        bl.putString("source", source);
                        intent.putExtras(bl);
                        startActivity(intent);
                    }
                }
            }
        });
        viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                // Maps the endless position back to a slide and colours only the matching dot red;
                // resettime pushes the next automatic step 4 seconds past a manual swipe.
                int page = position % viewList.size();
                resettime();
                for (int i = 0; i < dots.size(); i++) {
                    if (i == page % dots.size()) {

                        dots.get(i).setBackgroundResource(R.drawable.dot_shape_red);
                    } else {
                        dots.get(i).setBackgroundResource(R.drawable.dot_shape_white);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Removing before posting keeps at most one banner step pending, and every call restarts the
     * 4-second wait.
     */
    private void resettime() {
        handler.removeMessages(HANDLER_HEAD_VIEW_SCROLL);
        handler.sendEmptyMessageDelayed(HANDLER_HEAD_VIEW_SCROLL, 4000);
    }

    /**
     * After detaching, Fragment's private mChildFragmentManager field is set to null through
     * reflection. A missing field or denied access is rethrown as a RuntimeException; any other
     * Exception or Error is only logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {//捕获系统异常
            e.printStackTrace();
        }
    }
}
