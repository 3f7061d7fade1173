/*
 * Fetches one URL by HTTP POST on a background thread, then acts on the response body on the UI
 * thread according to category. doInBackground calls getCookieHtmlData, which takes the charset
 * from the Content-Type header (gb2312 otherwise), reads the whole body on status 200 and wraps it
 * in a WebDataContent. Category 1 parses a JSON array, saves it as arraydata.obj when it has more
 * than three entries and broadcasts "loadtrue" or "loadfalse". Category 2 saves a JSON object
 * holding "webslider" and "list" arrays in a file per module. Category 3 only parses "list" into a
 * field.
 */
package com.elbefen.hhgnews.newslist;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.DLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建所有的网页加载
 */
public class MyWebDataTask extends AsyncTask<Void, Void, List<String>> {
    HttpURLConnection httpConn;
    Context context;
    String loadUrl;
    boolean isupdate; //是否这次更新
    JSONArray datalist;//侧滑列表
    JSONArray dataweblist;//主页列表
    JSONObject data;//包含以上两个列表信息
    JSONArray datatitle;//导航栏
    /**
     * Any other value makes onPostExecute do nothing besides the super call.
     */
    int category = 0; //1更新导航栏 2更新主页 3更新全部数据
    String moduleName = "";
    JSONObject updata;//更新数据
    private WebDataContent webData;// 网页信息

    public MyWebDataTask(Context context, String loadurl, Boolean isupdate_s, int category, String moduleName) {
        this.context = context;
        this.loadUrl = loadurl;
        this.isupdate = isupdate_s;
        this.category = category;
        this.moduleName = moduleName;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        try {
            Log.e("tag", "WebDataTask doInBackground");
            if (loadUrl != null && loadUrl.length() > 0) {
                // getCookieHtmlData returns null on failure, so webData stays null and
                // onPostExecute takes its failure branch.
                webData = getCookieHtmlData(loadUrl);// 获取网页内容
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is always null; the data reaches onPostExecute through the webData field,
        // which AsyncTask reads only after doInBackground returns.
        return null;
    }

    @Override
    protected void onPostExecute(final List<String> betlist) {
        try {
            if (webData != null) {
                if (category == 1) {//更新导航栏

                    try {
                        datatitle = new JSONArray(webData.data);
                        DLog.e("down","导航栏下载成功");
                        // Example: an array of 3 entries is not saved and no broadcast is sent. A
                        // failed save also sends none; only a parse or other exception sends
                        // "loadfalse".
                        if (datatitle.length() > 3) {//保存导航栏
                            SaveForFile save = new SaveForFile();
                            // SaveForFile stores the text as GB2312, the charset its openfile uses
                            // to read it back.
                            boolean result = save.savefile(context, webData.data, "arraydata.obj");
                            if (result) {//数据保存成功
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.downloaddata");//action与接收器相同
                                intent.putExtra("action", "loadtrue");
                                context.sendBroadcast(intent);//发送广播
                                DLog.e("down","导航栏保存本地成功！");
                            }else{
                                DLog.e("down","导航栏保存失败！");

                            }
                        }else{
                            DLog.e("down","导航栏下载成功但是没有内容");
                        }
                    } catch (Exception e) {//解析或保存导航栏失败
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.downloaddata");//action与接收器相同
                        intent.putExtra("action", "loadfalse");
                        context.sendBroadcast(intent);//发送广播


                        DLog.e("down"," 保存导航栏异常！");

                    }


                } else if (category == 2) {//更新主页信息
                    // A body that is not an object, or one without the "webslider" or "list"
                    // array, throws to the outer catch, so nothing is saved and nothing is
                    // broadcast.
                    data = new JSONObject(webData.data);
                    datalist = data.getJSONArray("webslider");
                    dataweblist = data.getJSONArray("list");
                    if (data != null) {
                        SaveForFile save = new SaveForFile();
                        // The file name embeds the string DataDispose.getStringMD5 returns for
                        // moduleName, so each module keeps its own cached copy.
                        save.savefile(context, webData.data, "mainwebdata" + DataDispose.getStringMD5(moduleName) + ".obj");
                    }
                } else if (category == 3) {//更新全部数据
                    // For category 3 the parsed list stays only in fields; nothing is saved or
                    // broadcast.
                    updata = new JSONObject(webData.data);
                    dataweblist = updata.getJSONArray("list");
                    if (dataweblist.length() > 1) {
                    }
                }

            } else {
                // Only category 1 reports a failed download; the other categories end silently.
                if (category == 1) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.downloaddata");//action与接收器相同
                    intent.putExtra("action", "loadfalse");
                    context.sendBroadcast(intent);//发送广播
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }


        super.onPostExecute(betlist);
    }

    /***
     * 得到网页数据
     *
     * @return 网页信息，失败时为null
     */
    @SuppressWarnings("resource")
    private WebDataContent getCookieHtmlData(String geturladdress) {
        if (geturladdress == null) {
            return null;
        }
        try {
            URL url = new URL(geturladdress);
            httpConn = (HttpURLConnection) url.openConnection();
            // Output is enabled and the method is POST, but no request body is written.
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setUseCaches(true);
            httpConn.setRequestMethod("POST");

            String contenttype = "gb2312";
            try {
                // Takes the value after "charset=", up to any ';' and without quotes, e.g.
                // "text/html; charset=utf-8" gives
                // "utf-8". A null header throws, and that, an empty header or no charset all fall
                // back to gb2312.
                contenttype = httpConn.getContentType().toLowerCase();
                if (contenttype.length() == 0) {
                    contenttype = "gb2312";
                } else {
                    int pos = contenttype.indexOf("charset=");
                    if (pos != -1) {
                        contenttype = contenttype.substring(pos + 8);
                        int end = contenttype.indexOf(';');
                        if (end != -1) {
                            contenttype = contenttype.substring(0, end);
                        }
                        contenttype = contenttype.trim().replace("\"", "").replace("'", "");
                    } else {
                        contenttype = "gb2312";
                    }
                }
            } catch (Exception eee) {
                contenttype = "gb2312";
            }

            // getContentType above has already sent the request and read the headers, so this
            // reuses that response. If the connection failed there, the error returns here and the
            // outer catch gives null.
            int responseCode = httpConn.getResponseCode();
            // Taken from the connection after the response, lower-cased, and kept as the url of
            // the result.
            String httpUrl = httpConn.getURL().toString().toLowerCase();
            if (HttpURLConnection.HTTP_OK == responseCode) {// 连接成功
                // 以下是读取返回数据
                StringBuffer sb = new StringBuffer();
                String readLine = new String();
                InputStream ins = httpConn.getInputStream();
                // An unknown charset name from the header throws here, so the whole fetch returns
                // null.
                InputStreamReader isar = new InputStreamReader(ins, contenttype);
                BufferedReader responseReader = new BufferedReader(isar);// 获到返回数据
                try {
                    while ((readLine = responseReader.readLine()) != null) {
                        // readLine drops line terminators, so CRLF bodies come back with LF only
                        // and a final newline is always added.
                        sb.append(readLine).append("\n");
                    }
                } finally {
                    // Closing the reader also closes the response stream, even when a read fails.
                    responseReader.close();
                }
                WebDataContent webContent = new WebDataContent(httpUrl,
                        sb.toString(), contenttype);
                return webContent;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on every path, including the return of the result above, so the connection is
            // always released.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        // Reached for any status other than 200 and after any exception.
        return null;
    }


}
