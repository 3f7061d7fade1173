/*
 * Shows the current account's stored notifications in a list, read from the local database thirty
 * rows at a time with the newest pushtime first. Init connects the adapter and scroll listener to
 * the shared listData and runs the first query. Each later page is loaded by onScroll when the top
 * row is visible; it appends to listData and advances the curPos offset. The isloadsql flag keeps
 * a query from starting while another one is running. On destroy the activity calls updateIsRead
 * on the database and then sends a setunread broadcast.
 */
package com.elbefen.hhgnews.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.adapter.NewsContent;
import com.elbefen.hhgnews.adapter.msgListViewAdapter;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

public class Activity_MSG extends Activity_Base implements AbsListView.OnScrollListener {
    public final int UPLOAD_DATA1 = 1;
    public final int UPLOAD_DATA3 = 3;
    public final int UPLOAD_DATA4 = 4;
    public final int UPLOAD_DATA5 = 5;
    private Context   context    = null;
    private ListView  msg_listview = null;
    private TextView notifi_tip_tv;

    private msgListViewAdapter adapter = null;

    /**
     * Row offset for the next query: the number of rows requested so far. It rises by 30 after
     * each query, whether or not that many rows came back.
     */
    private int curPos = 0;
    List<NewsContent> listData = null;
    private boolean isloadsql = false;
    private int curChoosePos = 0;

    /**
     * requestWindowFeature must run before setContentView, so it comes first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.text_hint_color, true);
        Init();
    }

    private void Init() {
        context = this;
        titletext.setText("通知");
        mainlayout.setBackgroundColor(Color.parseColor("#F6F6F6"));
        msg_listview = (ListView) findViewById(R.id.msg_listview);
        notifi_tip_tv = (TextView) findViewById(R.id.notifi_tip_tv);
        listData = new ArrayList<NewsContent>();
        adapter = new msgListViewAdapter(context, listData);
        msg_listview.setAdapter(adapter);
        msg_listview.setOnScrollListener(this);
        qureySQL();
    }

    private void qureySQL() {
        if(!isloadsql) {
            isloadsql = true;
            // Records how far the first visible row is from the end of the loaded list. For
            // example, 30 rows loaded with row 0 at the top gives 30.
            curChoosePos = listData.size() - msg_listview.getFirstVisiblePosition();
            // 单引号转义，避免账户名破坏SQL语句
            String safeAccount = String.valueOf(ApplicationApp.accountName).replace("'", "''");
            String sql = "select * from " + "hhgNews" + " where " + "username" + "=" + "'" + safeAccount + "'" + " order by " + "pushtime" + " desc limit +" + curPos + ",30";
            Cursor c = ApplicationApp.mamsDB.querySQL(sql);
            if (c.moveToFirst()) {
                do {
                    // A row that fails to convert is printed and skipped; the remaining rows are
                    // still added.
                    try {
                        NewsContent infoContent = new NewsContent(c.getLong(c.getColumnIndex("newsid")), c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("description")), c.getLong(c.getColumnIndex("pushtime")), c.getString(c.getColumnIndex("imgurl")), c.getString(c.getColumnIndex("click")), c.getString(c.getColumnIndex("pubdate")), c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("source")), c.getInt(c.getColumnIndex("isread")), c.getString(c.getColumnIndex("other")) );
                        listData.add(infoContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();
            curPos += 30;
            adapter.notifyDataSetChanged();
            if(listData.size() > 0) {
                notifi_tip_tv.setVisibility(View.GONE);
            } else {
                notifi_tip_tv.setVisibility(View.VISIBLE);
            }
            isloadsql = false;
            // Restores that distance after appending. With the example above and 60 rows now
            // loaded, the selection becomes row 30.
            msg_listview.setSelection(listData.size() - curChoosePos);
        }
    }

    /**
     * Only the back key (code 4) is handled; every other key returns false without reaching the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = false;
        if (keyCode == 4)// 点击的是返回键
        {
            finish();
            r = true;
        }
        return r;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0 && listData.size() != 0) {
            // Ends loading once the data runs out. With 60 requested and 45 loaded the gap is 15,
            // so one more query runs; if it returns nothing the gap becomes 45 and no further
            // query starts.
            if (curPos - listData.size() <= 30) {
                Log.e("tag", "onScroll curPos=" + curPos + " listdata.size=" + listData.size());
                qureySQL();
            }
        }
    }

    /**
     * The broadcast carries no extras, so receivers learn only that the setunread action happened.
     */
    @Override
    protected void onDestroy() {
        ApplicationApp.mamsDB.updateIsRead();
        Intent bintent = new Intent("com.elbefen.hhgnews.setunread");
        sendBroadcast(bintent);
        super.onDestroy();
    }

}
