/*
 * Shows one news article that the server sends as a JSON array of prefixed strings ("title:",
 * "source:", "pubdate:", "click:", "text:", "img:", "video:", "video_img") and builds native views
 * from it. onCreate builds the request URL from the "aid" extra and calls onLoadMore, which runs
 * MyAsyn; its onPostExecute stores the parsed array in wencontentdata and drives the Handler. On
 * success, message 1 hides the progress layout and posts 3, which runs addview to build the views,
 * and message 999 then shows them. A delayed message 2 acts as a 20-second timeout that loadfinish
 * cancels. Each video starts a message-4 loop that polls the orientation and switches between a
 * full-screen layout (6) and the normal layout (5) by hiding or showing every view in allview and
 * resizing the first video container.
 */
package com.elbefen.hhgnews.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.newslist.WebDataContent;
import com.elbefen.hhgnews.videoview.VideoViewZoomLayout;
import com.elbefen.mynciclib.dataget.DataInfServer;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 功能:新闻内容显示
 *
 */
public class Activity_WebContent extends Activity_Base_White {
    /**
     * Container that addview fills; it stays hidden while views are added and is shown by message
     * 999.
     */
    private LinearLayout webcontent;
    /**
     * Parsed response, set in onPostExecute before message 1 leads to addview; each element is a
     * string whose prefix picks its role.
     */
    private JSONArray wencontentdata;

    private String title_string = "";// 新闻标题
    private String source_string = "";// 新闻来源
    private String pubdate_string = "";// 新闻发布时间
    /**
     * Holds display text with the server's count already raised by one, not the raw number.
     */
    private String click_string = "";// 文章点击数
    private String url1;// 新闻内容的请求地址
    public final int UPLOAD_DATA1 = 1;
    public final int UPLOAD_DATA2 = 2;
    public final int UPLOAD_DATA3 = 3;
    public final int UPLOAD_DATA4 = 4;
    public final int UPLOAD_DATA5 = 5;
    public final int UPLOAD_DATA6 = 6;
    public final int UPLOAD_DATA8 = 8;
    public final int UPLOAD_DATA9 = 9;
    private String smsshare = "我正在使用“今日红花岗”关注遵义本地新闻，你也下载吧！";
    /**
     * Prepended by addview to every body paragraph as an indent.
     */
    private String space = "        ";// 用来控制显示新闻带空格
    /**
     * Default share text; addview replaces it with the first paragraph that is long enough.
     */
    private String sharetext = "请点击查看详情！";// 分享内容的文字
    /**
     * URL of the first image entry; the image callback compares against it to decide which bitmap
     * becomes shareimg.
     */
    private String sharepicurl;// 分享内容的图片URL
    private String shareurl;// 分享内容的内容页面URL
    /**
     * Null until the first image's download returns, so a share before that passes no bitmap.
     */
    private Bitmap shareimg;// 分享的内容图片
    private Context context;// 上下文
    /**
     * Used both in the body.php query and, parsed as a long, to mark the article as read.
     */
    private String aid;// 标识每一个新闻的唯一标识
    private RelativeLayout re_load;// 重新加载layout
    private RelativeLayout main_page;// 主页面Layout
    /**
     * Guard in onLoadMore that allows only one request at a time; cleared when a request starts
     * and set again only by a successful loadfinish or the reload button.
     */
    private boolean isLoadingFinish = true;// 记录当前数据的请求状态
    private RelativeLayout ProgressBar001;
    private TextView ProgressBartext001;
    /**
     * True while the landscape full-screen layout is applied, so the once-a-second orientation
     * poll only acts when the orientation actually changes.
     */
    private boolean setfullscreen = false;// 记录标题栏是否全屏需要隐藏
    private ArrayList<ImageView> contextimg = new ArrayList<ImageView>();
    /**
     * Every view addview adds except the video containers, so hiding this list in landscape leaves
     * only the videos on screen.
     */
    private ArrayList<View> allview = new ArrayList<View>();
    /**
     * Parallel to videobig: the player at index n sits inside the container at index n.
     */
    private ArrayList<VideoViewZoomLayout> videolist = new ArrayList<VideoViewZoomLayout>();// video播放集合
    private ArrayList<RelativeLayout> videobig = new ArrayList<RelativeLayout>();// 大RelativeLayout

    /**
     * Refers to the most recently created player.
     */
    VideoViewZoomLayout playvideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window format and the no-title feature are set before super.onCreate and setContentView,
        // because requestWindowFeature must run before content is added.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcontent);
        app_title_main.setBackgroundColor(Color.parseColor("#eb431d"));
        SystemBarTintManager.setSystemTitleColor(this, android.graphics.Color.parseColor("#eb431d"), true);
        context = Activity_WebContent.this;
        setRightViewIcon(R.drawable.share_white, 25, 25);
        titleline.setVisibility(View.GONE);
        // 下面是接收传过来的参数
        Intent intent = this.getIntent();
        if (intent.getExtras().getString("url").startsWith("http")) {// 带服务器地址
            shareurl = intent.getExtras().getString("url");
        } else {// 不带服务器地址
            shareurl = "http://" + ApplicationApp.ipAdd + "/"
                    + intent.getExtras().getString("url");
        }
        aid = intent.getExtras().getString("aid");
        // Article data always comes from this URL, for example aid "123" gives
        // ".../cms/m/body.php?ajax&aid=123".
        url1 = "http://" + ApplicationApp.ipAdd + "/cms/m/body.php?ajax&aid=" + aid;
        // The request starts before findvuid looks up the views. This is fine because results
        // arrive as Handler messages on the main thread after onCreate has returned.
        onLoadMore(url1);
        findvuid();
    }

    /**
     * Looks up the views, hides the reload and progress-text views, and wires the listeners. It
     * then marks the article read in the local database and broadcasts so other screens can
     * update. A non-numeric aid throws in parseLong, which is caught, and the broadcast is then
     * skipped.
     */
    private void findvuid() {
        main_page = (RelativeLayout) findViewById(R.id.main_page);
        re_load = (RelativeLayout) findViewById(R.id.re_load);
        re_load.setVisibility(View.GONE);
        ProgressBar001 = (RelativeLayout) findViewById(R.id.ProgressBar001);
        ProgressBartext001 = (TextView) findViewById(R.id.ProgressBartext001);
        ProgressBartext001.setVisibility(View.GONE);
        webcontent = (LinearLayout) findViewById(R.id.mywebcontent);
        listener();
        try {
            ApplicationApp.mamsDB.updateIsRead(Long.parseLong(aid));
            Intent bintent = new Intent("com.elbefen.hhgnews.setunread");
            sendBroadcast(bintent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void listener() {
        // Resets the guard so a retry works even though a failed load leaves it false; message 51
        // brings the main page back at once while the new request runs.
        re_load.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoadingFinish = true;
                onLoadMore(url1);
                handler.sendEmptyMessage(51);
            }
        });

        // First notifies DataInfServer of a share click with the account name, then hands the
        // title, share text, link, picture URL and bitmap to the share helper. What gets shared
        // depends on how far addview and the first image download have run.
        rightView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                /**
                 * 通知服务记录分享点击
                 */
                Intent service = new Intent(context, DataInfServer.class);
                Bundle b = new Bundle();
                b.putString("clicktype", "share");
                b.putString("tel", ApplicationApp.accountName);
                service.putExtras(b);
                context.startService(service);

                ApplicationApp.shareSDK.setShareContent(title_string, sharetext, title_string, shareurl, sharepicurl, shareimg, R.drawable.ic_launcher_share128x128);
                ApplicationApp.shareSDK.adddialog_share(Activity_WebContent.this, 5, title_string);

            }
        });

    }

    /**
     * 用来显示Toast消息
     *
     */
    private void showtoast(String toast1) {
        Toast.makeText(context,toast1,Toast.LENGTH_SHORT).show();
    }

    /**
     * Scans the installed packages one by one, comparing names without regard to case.
     */
    private boolean isAvilible(Context context, String packageName) {

        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

    /**
     * Removes the pending timeout in both cases. Success schedules message 1 after 500 ms and
     * reopens the guard. Failure only shows a toast and leaves isLoadingFinish false, so only the
     * reload button can start another request.
     */
    private void loadfinish(Boolean istrue) {
        handler.removeMessages(2);
        if (istrue) {
            handler.sendEmptyMessageDelayed(1, 500);
            isLoadingFinish = true;
        } else {
            showtoast("请求超时，请重新进入！");
        }
    }

    /**
     * Does nothing while a request is in flight; otherwise it arms the 20-second timeout (message
     * 2) before starting the task.
     */
    private void onLoadMore(String url) {
        if (isLoadingFinish) {
            isLoadingFinish = false;
            handler.sendEmptyMessageDelayed(2, 20000);
            MyAsyn ss = new MyAsyn(url);
            ss.execute();
        }
    }

    /**
     * Downloads on a background thread with getCookieHtmlData; parsing and all view work happen in
     * onPostExecute on the main thread.
     */
    final class MyAsyn extends AsyncTask<Void, Void, Void> {
        private String urladd;
        HttpURLConnection httpConn;
        private WebDataContent webData;

        public MyAsyn(String url) {
            Log.e("MyAsyn", "进入了构造方法!");
            this.urladd = url;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.e("doInBackground", "执行了：doInBackground!");
            webData = getCookieHtmlData(urladd);
            return null;
        }

        /**
         * doInBackground方法（）结束了之后进入此方法
         */
        @Override
        protected void onPostExecute(Void result) {
            // A null webData means a non-200 response or an exception during the download.
            if (webData != null) {
                try {
                    // Text that is not a JSON array throws and takes the failure path, which shows
                    // the reload layout. An empty array still counts as success, and addview then
                    // shows only a title line with empty strings.
                    wencontentdata = new JSONArray(webData.data);
                    if (wencontentdata.length() > 0) {
                        Log.e("", "数据获取成功");
                    }
                    loadfinish(true);
                    handler.sendEmptyMessage(51);
                } catch (final Exception e) {
                    Log.e("", "连接失败，请重新尝试！");
                    loadfinish(false);
                    handler.sendEmptyMessage(52);
                }
            } else {
                Log.e("", "连接失败，请重新尝试！");
                loadfinish(false);
                handler.sendEmptyMessage(52);
            }
            super.onPostExecute(result);
        }

        /**
         * Sends a POST with no body and decodes the reply using the charset from Content-Type; it
         * returns null on a null address, a non-200 status or any exception.
         */
        private WebDataContent getCookieHtmlData(String urladdress) {
            Log.e("getCookieHtmlData", "开始下载了!");
            WebDataContent webdata = null;
            if (urladdress == null)
                return null;
            try {
                URL url = new URL(urladdress);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setUseCaches(true);
                httpConn.setRequestMethod("POST");

                String strContentEncoding = "GB2312";

                try {
                    // A missing Content-Type makes toLowerCase throw, and the catch falls back to
                    // gb2312. Worked example: "text/html; charset=\"UTF-8\"" lowercases, the text
                    // after "charset=" is "\"utf-8\"", splitting on ";" keeps it whole, and
                    // removing the quotes gives "utf-8".
                    strContentEncoding = httpConn.getContentType().toLowerCase();
                    if (strContentEncoding.length() == 0) {
                        strContentEncoding = "gb2312";
                    } else {
                        int p = strContentEncoding.indexOf("charset=");
                        if (p != -1) {
                            strContentEncoding = strContentEncoding.substring(p + 8).split(";")[0].trim().replace("\"", "");
                        } else {
                            strContentEncoding = "gb2312";
                        }
                    }
                } catch (final Exception e) {
                    strContentEncoding = "gb2312";
                }

                // The response code and URL are read after the charset step; the lowercased URL is
                // stored in the returned WebDataContent.
                int responseCode = httpConn.getResponseCode();
                String httpUrl = httpConn.getURL().toString().toLowerCase();
                // Only HTTP 200 produces data; any other status leaves webdata null and the caller
                // treats it as a failure.
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    /* 得到输入流 */
                    StringBuffer sb = new StringBuffer();
                    InputStream ins = httpConn.getInputStream();
                    InputStreamReader insr = new InputStreamReader(ins, strContentEncoding);

                    BufferedReader responseReader = new BufferedReader(insr);
                    String readLine = null;

                    // readLine strips line endings, so the body is rebuilt with "\n" after every
                    // line, including the last one.
                    while ((readLine = responseReader.readLine()) != null)
                        sb.append(readLine).append("\n");
                    responseReader.close();
                    webdata = new WebDataContent(httpUrl, sb.toString(), strContentEncoding);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
                webdata = null;
            } finally {
                // Disconnects in every case, including after a failure.
                if (httpConn != null)
                    httpConn.disconnect();
            }
            return webdata;
        }
    }

    /**
     * Makes three passes over the array: the first handles the click count and the activity
     * result, the second extracts the header fields, and the third builds the body. For example,
     * "click:41" gives clicks 42 and the text "  点击:42". The count is written into this activity's
     * own intent, together with the "item" extra (0 if absent), and returned with result code 993.
     * If several click entries exist, the last one wins. A non-numeric count throws
     * NumberFormatException, which this catch does not handle, so it ends addview and the
     * handler's catch logs it.
     */
    private void addview() {
        for (int i = 0; i < wencontentdata.length(); i++) {
            try {
                if (wencontentdata.getString(i).startsWith("click:")) {
                    int clicks = new Integer(wencontentdata.getString(i).substring(6));
                    clicks = clicks + 1;
                    click_string = "  点击:" + clicks;
                    Intent intent = this.getIntent();
                    int item = intent.getExtras().getInt("item");
                    Bundle bl = new Bundle();
                    bl.putInt("item", item);
                    bl.putString("click", clicks + "");
                    intent.putExtras(bl);
                    // 设置返回数据
                    Activity_WebContent.this.setResult(993, intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }// click点击数

        // The container stays hidden until message 999, and its 100 dp bottom padding is removed
        // again only in full-screen mode.
        webcontent.setVisibility(View.GONE);
        webcontent.setPadding(0, 0, 0, DataDispose.dip2px(context, 100));
        webcontent.setGravity(Gravity.CENTER);
        // When a prefix appears more than once, the last entry wins; every exception in this pass
        // is silently swallowed.
        for (int i = 0; i < wencontentdata.length(); i++) {
            try {
                if (wencontentdata.getString(i).startsWith("title:")) {
                    title_string = wencontentdata.getString(i);
                    title_string = title_string.substring("title:".length());
                } else if (wencontentdata.getString(i).startsWith("source:")) {
                    source_string = wencontentdata.getString(i);
                    source_string = source_string.substring("source:".length());
                } else if (wencontentdata.getString(i).startsWith("pubdate:")) {
                    pubdate_string = wencontentdata.getString(i);
                    pubdate_string = pubdate_string.substring("pubdate:".length());
                } else if (wencontentdata.getString(i).startsWith("click:")) {
                    click_string = wencontentdata.getString(i);
                    click_string = click_string.substring("click:".length());
                    int clicks = new Integer(wencontentdata.getString(i).substring(6));
                    clicks = clicks + 1;
                    click_string = "  点击:" + clicks;
                }
            } catch (Exception e) {
            }
        }// 得到看看各个内容
        // Sets the title in the base class's header bar as well as in the article heading built
        // below.
        titletext.setText(title_string);

        // This local titleline hides the inherited field of the same name that onCreate set to
        // GONE.
        LinearLayout titleline = new LinearLayout(context);
        ImageView redtitle = new ImageView(context);
        TextView tt = new TextView(context);
        redtitle.setBackgroundColor(android.graphics.Color.parseColor("#eb431d"));
        // A 4 dp wide colour bar that fills the heading's height, to the left of the title text.
        redtitle.setLayoutParams(new ViewGroup.LayoutParams(DataDispose.dip2px(context, 4), ViewGroup.LayoutParams.MATCH_PARENT));

        tt.setPadding(DataDispose.dip2px(context, 10), 0, DataDispose.dip2px(context, 10), 0);
        tt.setText(title_string);
        // 设置行间距，第一个参数为添加行数，第二个参数是缩放
        tt.setLineSpacing(1, 1.2f);

        tt.setTextSize(24);
        tt.setTextColor(Color.parseColor("#333333"));
        titleline.setPadding(DataDispose.dip2px(context, 10), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 10),
                DataDispose.dip2px(context, 10));
        titleline.setOrientation(LinearLayout.HORIZONTAL);
        titleline.addView(redtitle);
        titleline.addView(tt);
        webcontent.addView(titleline);
        allview.add(titleline);

        // A right-aligned line showing the date, the source and the click count, in that order.
        LinearLayout infoline = new LinearLayout(context);
        TextView infoclick = new TextView(context);
        TextView infopubdate = new TextView(context);
        TextView source = new TextView(context);

        infoclick.setPadding(0, 0, DataDispose.dip2px(context, 10), 0);
        infoclick.setText(click_string);
        infoclick.setTextSize(10);
        infoclick.setTextColor(Color.parseColor("#b3afaf"));
        infoclick.setSingleLine(true);

        infopubdate.setPadding(0, 0, DataDispose.dip2px(context, 10), 0);
        infopubdate.setText(pubdate_string);
        infopubdate.setTextSize(10);
        infopubdate.setTextColor(Color.parseColor("#b3afaf"));
        infopubdate.setSingleLine(true);

        source.setPadding(0, 0, DataDispose.dip2px(context, 10), 0);
        source.setText(source_string);
        source.setTextSize(10);
        source.setTextColor(Color.parseColor("#b3afaf"));
        source.setSingleLine(true);

        infoline.setGravity(Gravity.RIGHT);
        infoline.setPadding(DataDispose.dip2px(context, 10), DataDispose.dip2px(context, 10), DataDispose.dip2px(context, 10),
                DataDispose.dip2px(context, 20));
        infoline.setOrientation(LinearLayout.HORIZONTAL);
        infoline.addView(infopubdate);
        infoline.addView(source);
        infoline.addView(infoclick);
        allview.add(infoline);
        webcontent.addView(infoline);
        /*
         * Linearlayout,infopubdate,source,infoclick
		 */
        int j = 0;
        int pic = 0;
        for (int i = 0; i < wencontentdata.length(); i++) {
            try {
                String tt1 = wencontentdata.getString(i);
                if (wencontentdata.getString(i).startsWith("text:")) {
                    TextView contenttxt = new TextView(context);
                    String s = wencontentdata.getString(i);
                    s = s.substring("text:".length());
                    // Paragraphs of one character or less are skipped. Any entry except the last
                    // becomes the share text if it is longer than 10 characters; the final entry
                    // needs more than 40. So a 20-character paragraph qualifies at index 0 but not
                    // as the last element.
                    if (i < wencontentdata.length() - 1) {
                        if (s.length() > 1) {

                            contenttxt.setPadding(DataDispose.dip2px(context, 10), 0, DataDispose.dip2px(context, 10), 0);
                            contenttxt.setText(space + s);// 添加字前空格
                            contenttxt.setTextSize(16);
                            contenttxt.setLineSpacing(1, 1.5f);
                            contenttxt.setTextColor(Color.parseColor("#666666"));
                            // 设置TextView为可选中
                            contenttxt.setTextIsSelectable(true);
                            webcontent.addView(contenttxt);
                            allview.add(contenttxt);

                            if (j == 0 && s.length() > 10) {
                                sharetext = s;
                                j = j + 1;
                            }
                        }
                    } else if (s.length() > 1) {
                        contenttxt.setPadding(DataDispose.dip2px(context, 10), 0, DataDispose.dip2px(context, 10), 0);
                        contenttxt.setText(space + s);// 添加字前空格
                        contenttxt.setTextSize(16);
                        contenttxt.setLineSpacing(1, 1.5f);// 设置行间距，第一个参数为添加行数，第二个参数是缩放
                        contenttxt.setTextColor(Color.parseColor("#666666"));
                        // 设置TextView为可选中
                        contenttxt.setTextIsSelectable(true);
                        webcontent.addView(contenttxt);

                        allview.add(contenttxt);

                        if (j == 0 && s.length() > 40) {
                            sharetext = s;
                            j = j + 1;
                        }
                    }
                } else if (wencontentdata.getString(i).startsWith("img:")) {
                    ImageView imgview = new ImageView(context);
                    String imgurl = "http://" + ApplicationApp.ipAdd
                            + wencontentdata.getString(i).substring("img:".length());
                    if (pic == 0 && imgurl.length() > 2) {
                        sharepicurl = imgurl;
                        pic = pic + 1;
                    }
                    Log.e("tag", "imgurl=" + imgurl);
                    // Collects every image URL in document order; each image's tag is its index
                    // here, so the preview opens the full list at the tapped image.
                    JSONimgurl.put(imgurl);

                    imgview.setScaleType(ImageView.ScaleType.FIT_XY);
                    // 设置的图片为初始化时的图片
                    imgview.setImageResource(R.drawable.error_image_big);
                    // The placeholder is sized 95% by 62% of the screen width; on a
                    // 1080-pixel-wide screen that is 1026 by 669.
                    imgview.setLayoutParams(new ViewGroup.LayoutParams((int) (getScreenSize(1) * 0.95),
                            (int) (getScreenSize(1) * 0.62)));

                    // A maximum width and height of 0 ask Volley not to scale the bitmap down;
                    // RGB_565 halves the memory per pixel compared with ARGB_8888.
                    ImageRequest imageRequest = new ImageRequest(imgurl,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    if (response != null) {
                                        // The cast holds because Volley delivers on the main
                                        // thread after this addview has returned, and by then
                                        // LinearLayout.addView has replaced the plain params with
                                        // LinearLayout ones. The height keeps the bitmap's aspect
                                        // ratio: an 800x600 bitmap gives a scale of 0.75, so a
                                        // width of 1026 leads to a height of 769.
                                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgview.getLayoutParams();
                                        lp.width = (int) (getScreenSize(1) * 0.95);
                                        float scale = (float) response.getHeight() / (float) response.getWidth();
                                        lp.height = (int) ((getScreenSize(1) * 0.95) * scale);
                                        lp.setMargins(0, 50, 0, 50);
                                        imgview.setLayoutParams(lp);
                                        imgview.setImageBitmap(response);
                                        // Only the bitmap of the first image becomes the share
                                        // picture, because sharepicurl holds the first image's
                                        // URL.
                                        if (sharepicurl.equals(imgurl)) {
                                            shareimg = response;
                                        }
                                    }
                                }
                            },
                            0,
                            0,
                            Bitmap.Config.RGB_565,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On failure the placeholder stays in place at its 95% by 62%
                                    // size.
                                    imgview.setImageResource(R.drawable.error_image_big);
                                }
                            });
                    ApplicationApp.mQueue.add(imageRequest);
                    imgview.setDrawingCacheEnabled(true);
                    contextimg.add(imgview);

                    webcontent.addView(imgview);
                    allview.add(imgview);
                    // The tag is the index of this URL in JSONimgurl, read back in the click
                    // listener.
                    imgview.setTag(JSONimgurl.length() - 1);
                    imgview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                Log.e("Text", "点击了图！！！");
                                Activity_ImgPreview.startPreview(Activity_WebContent.this,
                                        (Integer) v.getTag(), JSONimgurl.toString(), R.drawable.ic_launcher_share128x128);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("Text", "抛出异常了:" + e.getMessage());
                            }
                        }
                    });
                } else if (wencontentdata.getString(i).startsWith("video:")) {
                    // "video_img" entries do not start with "video:", so they build nothing
                    // themselves and only serve as covers. The container is 95% by 71% of the
                    // screen width, for example 1026 by 766 on a 1080-pixel-wide screen.
                    NetworkImageView imgview = new NetworkImageView(context);
                    ImageView butstart = new ImageView(context);
                    RelativeLayout vv = new RelativeLayout(context);

                    ViewGroup.LayoutParams ss = new ViewGroup.LayoutParams(
                            new ViewGroup.LayoutParams((int) (getScreenSize(1) * 0.95),
                                    (int) (getScreenSize(1) * 0.71)));
                    vv.setLayoutParams(ss);
                    vv.setBackgroundColor(Color.parseColor("#000000"));

                    // Equals the number of videos built so far, so the nth video looks for the nth
                    // "video_img" entry.
                    final int videoindex = videolist.size();
                    String url = "http://" + ApplicationApp.ipAdd + wencontentdata.getString(i).substring("video:".length());
                    int vimg = 0;
                    for (int m = 0; m < wencontentdata.length(); m++) {
                        // Each video uses the "video_img" entry of the same number as its cover.
                        if (wencontentdata.getString(m).startsWith("video_img") && vimg++ == videoindex) {
                            // If no matching cover entry exists, the cover view is still added but
                            // gets no image, no click listener and no start-button background.
                            String imgurl = "http://" + ApplicationApp.ipAdd
                                    + wencontentdata.getString(m).substring("video_img:".length());
                            // 设置的图片为初始化时的图片
                            imgview.setDefaultImageResId(R.drawable.error_image_big);
                            imgview.setErrorImageResId(R.drawable.error_image_big);
                            imgview.setImageUrl(imgurl, ApplicationApp.imageLoader);
                            imgview.setLayoutParams(new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            RelativeLayout.LayoutParams aa = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            butstart.setLayoutParams(aa);
                            butstart.setBackgroundResource(R.drawable.video_start);
                            imgview.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Calls click() on this video's controller only, and hides
                                    // this video's cover and start button.
                                    for (int k = 0; k < videolist.size(); k++) {
                                        if (k == videoindex)
                                            videolist.get(k).videoController.click();
                                        butstart.setVisibility(View.GONE);
                                        imgview.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }

                    playvideoView = new VideoViewZoomLayout(context);

                    playvideoView = (VideoViewZoomLayout) LayoutInflater.from(context)
                            .inflate(R.layout.videoview_player, null);
                    // The inflated player replaces the instance created on the line above.
                    playvideoView.setActivity(Activity_WebContent.this);

                    playvideoView.setLayoutParams(
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Children are stacked in the order added: the player at the bottom, the cover
                    // over it, and the start button centred on top.
                    vv.addView(playvideoView);
                    vv.addView(imgview);
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    vv.addView(butstart, rlp);

                    webcontent.addView(vv);
                    // 在视频播放窗口中设置播放地址
                    playvideoView.playVideo(url);
                    // The player's index in videolist equals videoindex, which the cover's click
                    // listener relies on.
                    videolist.add(playvideoView);

                    videobig.add(vv);
                    // Each video starts its own message-4 loop, so an article with two videos runs
                    // two polling chains at once.
                    handler.sendEmptyMessageDelayed(4, 400);
                    redtitle.setFocusable(true);
                }

                // 在每个内容块后加间隙
                if (wencontentdata.getString(i).startsWith("img:") || wencontentdata.getString(i).startsWith("video:")
                        || wencontentdata.getString(i).startsWith("text:")) {
                    View view1 = new View(context);
                    ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(0, DataDispose.dip2px(context, 8));
                    view1.setLayoutParams(params1);
                    webcontent.addView(view1);
                    allview.add(view1);
                }
                // 在视频播放窗口下加间隙
                if (wencontentdata.getString(i).startsWith("video:")) {
                    View view2 = new View(context);
                    ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(0, DataDispose.dip2px(context, 10));
                    view2.setLayoutParams(params2);
                    webcontent.addView(view2);
                    allview.add(view2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 延时显示内容布局
        handler.sendEmptyMessageDelayed(999, 100);

    }

    /**
     * Shared image list: filled in addview and passed as a JSON string to the preview screen.
     */
    final JSONArray JSONimgurl = new JSONArray();


    /**
     * Set by full() and read by onKeyDown, so Back leaves full screen before closing the activity.
     */
    private boolean isfullscreen = false;

    /**
     * Landscape posts message 6 and returns true; portrait posts 5 and returns false; any other
     * orientation posts nothing.
     */
    public boolean isScreenChange() {
        Configuration mConfiguration = getResources().getConfiguration();
        int ori = mConfiguration.orientation; // 获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            handler.sendEmptyMessage(6);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            handler.sendEmptyMessage(5);
            return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Kind 0 returns the display height and any other value the width, in pixels.
     */
    private int getScreenSize(int kind) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        return kind == 0 ? display.getHeight() : (kind == 1 ? display.getWidth() : display.getWidth());
    }

    /**
     * 1代表他加载完成时的消息
     * 2代表超时的消息
     * 3代表增加view的消息
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // Created on the main thread, so every message, including addview and the timeout, runs on
        // the UI thread.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        ProgressBar001.setVisibility(View.GONE);
                        // addview runs as a separate message after the progress layout has been
                        // hidden.
                        handler.sendEmptyMessage(3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        loadfinish(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        addview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        isScreenChange();
                        // Polls the orientation every second until onDestroy removes message 4.
                        handler.sendEmptyMessageDelayed(4, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 51:
                    re_load.setVisibility(View.GONE);
                    main_page.setVisibility(View.VISIBLE);
                    break;
                case 52:
                    re_load.setVisibility(View.VISIBLE);
                    main_page.setVisibility(View.GONE);
                    break;
                case 5:
                    // Only acts if full screen is on. It forces portrait orientation, restores the
                    // header bar and the first video's normal size, and shows every view in
                    // allview again.
                    if (setfullscreen) {
                        setfullscreen = !setfullscreen;
                        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        app_title_main.setVisibility(View.VISIBLE);
                        full(false);
                        for (int i = 0; i < allview.size(); i++) {
                            allview.get(i).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 6:
                    // Only acts if full screen is off; unlike case 5, it does not request an
                    // orientation and only reacts to a landscape rotation that has already
                    // happened.
                    if (!setfullscreen) {
                        setfullscreen = !setfullscreen ? true : false;
                        app_title_main.setVisibility(View.GONE);
                        full(true);
                        for (int i = 0; i < allview.size(); i++) {
                            allview.get(i).setVisibility(View.GONE);
                        }
                    }
                    break;
                case 999:
                    webcontent.setVisibility(View.VISIBLE);
                    break;
            }
        }

        ;
    };

    @Override
    protected void onDestroy() {
        // Removing messages 1 to 6 stops a pending addview, the timeout and the polling loop from
        // touching this activity after it is destroyed.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // onPause and onStop both pause every player, and onResume resumes each one.
        for (int i = 0; i < videolist.size(); i++) {
            videolist.get(i).videoController.onPause();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        for (int i = 0; i < videolist.size(); i++) {
            videolist.get(i).videoController.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        for (int i = 0; i < videolist.size(); i++) {
            videolist.get(i).videoController.onPause();
        }
        super.onPause();

    }

    /**
     * 点击视频全屏和退出全屏时的处理
     */
    private void full(boolean enable) {
        // Only the first video container is resized, whichever video is playing. Full screen makes
        // it as large as the display, for example 1920 by 1080 in landscape, and sets the window's
        // full-screen and no-limits flags.
        if (enable) {
            Log.e("", "全屏时的处理");
            webcontent.setPadding(0, 0, 0, 0);
            isfullscreen = true;

            videobig.get(0).setLayoutParams(
                    new LinearLayout.LayoutParams(getScreenSize(1), getScreenSize(0)));

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        } else {
            Log.e("", "非全屏时的处理");
            // Restores the 100 dp bottom padding, the container's 95% by 71% width-based size and
            // the normal window flags.
            webcontent.setPadding(0, 0, 0, DataDispose.dip2px(context, 100));
            isfullscreen = false;

            videobig.get(0).setLayoutParams(
                    new LinearLayout.LayoutParams((int) (getScreenSize(1) * 0.95),
                            (int) (getScreenSize(1) * 0.71)));

            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, Back posts message 5 to return to portrait and consumes the key;
        // otherwise it behaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isfullscreen) {
                handler.sendEmptyMessage(5);
                return true;
            } else
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
