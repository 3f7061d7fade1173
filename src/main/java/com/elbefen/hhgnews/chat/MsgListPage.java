/*
 * Shows the signed-in user's chat conversations as a pull-to-refresh list read from the local
 * MsgGroupList table, and lets the user open, delete, rename or mark them read. onCreate starts
 * the MamsServer service if it is not running, wires views and listeners, picks a face-download
 * mode, loads rows with querySQL and then fetches faces with getFace. querySQL fills listData and
 * the loadmsgface id set that getFace reads, so querySQL must run first. Pulling down runs
 * GetDataTask, which asks the server for the chat list, merges it into the database and reloads.
 * Background threads and the receiver update the screen by posting codes to the handler, whose
 * UPLOAD_DATA1 branch also broadcasts the total unread count.
 */
package com.elbefen.hhgnews.chat;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.datacontent.MsgListContent;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.InputCondimentDialog;
import com.elbefen.hhgnews.lib.PullToRefreshBase;
import com.elbefen.hhgnews.lib.PullToRefreshListView;
import com.elbefen.hhgnews.lib.ReturnBitmapAsyncImageLoader;
import com.elbefen.hhgnews.lib.RoundCornerImageView;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation rows are kept in listData and drawn by ListViewAdapter inside the inner ListView of
 * mPullRefreshListView.
 */
public class MsgListPage extends ListActivity {

    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;

    private LayoutInflater factory;
    /**
     * Sum of the unread counts over listData, recomputed on each UPLOAD_DATA1 and sent to the
     * first page by broadcast.
     */
    private int allcount = 0;

    private MyReceiver receiver;
    /**
     * Handler message codes: UPLOAD_DATA1 redraws and rebroadcasts the unread total, UPLOAD_DATA4
     * only redraws, and UPLOAD_DATA5 shows the delete-failed toast; handleMessage has no branch
     * for 2 or 3, so those reach the default case.
     */
    private final int UPLOAD_DATA1 = 1;
    private final int UPLOAD_DATA2 = 2;
    private final int UPLOAD_DATA3 = 3;
    private final int UPLOAD_DATA4 = 4;
    private final int UPLOAD_DATA5 = 5;

    /**
     * Face-download modes chosen by initGetFaceTime: LOAD_ALLFACE queues every member of every
     * conversation, LOAD_MSGFACE only members of unread conversations while on Wi-Fi, and
     * LOAD_NONEFACE queues nothing.
     */
    private final int LOAD_ALLFACE = 1;
    private final int LOAD_MSGFACE = 2;
    private final int LOAD_NONEFACE = 3;


    private Button msgsendBtn = null;
    private TextView empty = null;
    public List<MsgListContent> listData = null;
    private ListViewAdapter adapter = null;
    /**
     * Ids whose faces getFace should download. Each id is stored as both key and value, so a
     * person who is in several conversations is queued once; querySQL rebuilds it on each run.
     */
    private JSONObject loadmsgface = null;
    private int loadfacetype = 1;
    private String TAG = "mams";
    /**
     * Time of the last accepted row tap, used by the one-second tap guard in onItemClick.
     */
    private long clickTime = 0;
    private Context context = null;
    /**
     * Index of the chosen long-press menu item, read back from the item view's hint.
     */
    private int chooseId = 0;
    /**
     * Long-press menu labels: view conversation, delete conversation, rename conversation, mark
     * all as read, and cancel. The click handler acts on indexes 0 to 3, and index 4 only closes
     * the dialog.
     */
    final String[] mItems = {"查看会话", "删除会话", "修改会话名称", "全部标记为已读", "取消"};
    /**
     * Set in onDestroy so that querySQL and the face thread stop posting redraws to the handler.
     */
    private boolean isClose = false;
    /**
     * init overwrites this with the display width; the long-press dialog takes 90% of it and the
     * rename dialog receives it whole.
     */
    int dialogWidth = 480;
    /**
     * The latest long-press menu dialog; onItemClick checks whether it is showing before opening a
     * chat.
     */
    Dialog loadingDialog = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds the content, or
        // requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msglistpage);
        ApplicationApp.lastpage = "MsgListPage";
        context = this;
        isClose = false;
        //需要服务
        if (!CheckDispose.serverIsWorked(context, "com.elbefen.hhgnews.server.MamsServer")) {
            Intent mamsserver = new Intent(getBaseContext(),
                    MamsServer.class);
            mamsserver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getBaseContext().startService(mamsserver);
            ApplicationApp.Loge(TAG, "server onCreate!");
        }
        // The order matters. init creates the views, the list and the adapter that addListener
        // uses. initGetFaceTime sets loadfacetype, which querySQL reads while it fills
        // loadmsgface, and getFace then downloads the ids that querySQL collected.
        init();
        addListener();
        initGetFaceTime();
        querySQL();
        getFace();
    }

    /**
     * Finds the views and hooks pull-to-refresh to GetDataTask. It also records the screen width,
     * creates the empty list and its adapter, and registers MyReceiver for four broadcast actions;
     * onDestroy undoes that registration.
     */
    private void init() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.msglist);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new GetDataTask is made for each pull, because an AsyncTask instance can only
                // be executed once.
                new GetDataTask().execute();
            }
        });
        WindowManager wManager = getWindowManager();
        Display display = wManager.getDefaultDisplay();
        // The full display width in pixels; both dialogs size themselves from it.
        dialogWidth = display.getWidth();

        ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
        mPullRefreshListView.setBackToTopView(mTopImageView);
        // The adapter goes on this inner ListView, and addListener attaches every item listener to
        // this same view.
        actualListView = mPullRefreshListView.getRefreshableView();
        loadmsgface = new JSONObject();
        listData = new ArrayList<MsgListContent>();
        msgsendBtn = (Button) findViewById(R.id.sendmsg);
        empty = (TextView) findViewById(R.id.empty);
        factory = LayoutInflater.from(this);
        adapter = new ListViewAdapter(this);
        actualListView.setAdapter(adapter);
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.msglistpage");
        filter.addAction("android.intent.action.MY_RECEIVER");
        filter.addAction("android.intent.action.netchange");
        filter.addAction("android.intent.action.relogin");
        // Receives this page's own refresh, get and clear requests, send notices, and
        // network-change and relogin events; MyReceiver handles them.
        registerReceiver(receiver, filter);
    }


    /**
     * Attaches the long-press menu, the row tap that opens a chat, and the new-message button.
     */
    private void addListener() {

        actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           final int position, long arg3) {
                // Each long press also calls getOnLineData, as row taps, pulls and the network
                // broadcasts do.
                GetDataFunction.getOnLineData(context, null, "MsgListPage OnLongClickListener");

                View listView = factory.inflate(R.layout.choose_list, null);
                // A new dialog is built on every long press; the field keeps the latest one so
                // onItemClick can tell whether it is showing.
                loadingDialog = new Dialog(context, R.style.loading_dialog);
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(true);
                // For example, on a display 1080 pixels wide the menu is (int)(1080 * 0.9) = 972
                // pixels wide.
                loadingDialog.setContentView(listView, new LinearLayout.LayoutParams((int) (dialogWidth * 0.9), LinearLayout.LayoutParams.MATCH_PARENT));

                LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
                final TextView choose1 = new TextView(context);
                choose1.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
                choose1.setTextColor(Color.parseColor("#007aff"));
                choose1.setBackgroundResource(R.drawable.dialog_btn3);
                choose1.setGravity(Gravity.LEFT);
                choose1.setTextSize(19);
                try {
                    // Title row: a sendgroup array with more than two ids is shown as a group chat
                    // with its member count, so five ids give 群聊(5); two or fewer show the
                    // conversation name. If sendgroup is not valid JSON, the title text is cleared
                    // and neither the title nor its 2-pixel rule is added.
                    JSONArray tempArray = new JSONArray(listData.get(position).getSendgroup());
                    if (tempArray.length() > 2) {
                        choose1.setText("群聊(" + tempArray.length() + ")");
                    } else {
                        choose1.setText(listData.get(position).getName());
                    }
                    listLayout.addView(choose1);
                    ImageView line = new ImageView(context);
                    line.setBackgroundColor(Color.parseColor("#b2b2b2"));
                    ViewPager.LayoutParams para = new ViewPager.LayoutParams();
                    para.height = 2;
                    line.setLayoutParams(para);
                    listLayout.addView(line);

                } catch (JSONException e) {
                    choose1.setText("");
                    e.printStackTrace();
                    ApplicationApp.Loge(TAG, "MsgListPage listener JSONException exception e");
                }
                // One row is added per mItems entry. The first and last rows use dialog_btn and
                // the middle ones use dialog_btn2, and a 1-pixel rule follows every row except the
                // last.
                for (int i = 0; i < mItems.length; i++) {
                    final TextView choose = new TextView(context);
                    choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
                    choose.setTextColor(Color.parseColor("#454648"));
                    if (i == 0) {
                        choose.setBackgroundResource(R.drawable.dialog_btn);
                    } else if (i == mItems.length - 1) {
                        choose.setBackgroundResource(R.drawable.dialog_btn);
                    } else {
                        choose.setBackgroundResource(R.drawable.dialog_btn2);
                    }
                    choose.setGravity(Gravity.CENTER);
                    choose.setTextSize(17);
                    choose.setText(mItems[i]);
                    // The index is stored as the hint so the click handler can recover which item
                    // was pressed; because text is set, the hint is never displayed.
                    choose.setHint("" + i);
                    choose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The hint parses back to 0 to 4, and the dialog is dismissed before
                            // the chosen action runs. position is the long-pressed row, captured
                            // when the menu was built.
                            chooseId = Integer.valueOf(choose.getHint() + "");
                            loadingDialog.dismiss();
                            if (chooseId == 0) {//查看会话
                                Intent intent = new Intent();
                                intent.setClass(MsgListPage.this, MsgSendPage.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("sendgroup", listData.get(position).getSendgroup());
                                intent.putExtras(bundle);
                                MsgListPage.this.startActivity(intent);
                            } else if (chooseId == 1) {//删除会话
                                // The row leaves listData only when the database delete reports
                                // success. UPLOAD_DATA1 then redraws and rebroadcasts the unread
                                // total without the removed conversation; on failure UPLOAD_DATA5
                                // shows a toast instead.
                                if (ApplicationApp.mamsDB.deleteMsgGroup(listData.get(position).getSendgroup())) {
                                    listData.remove(position);
                                    handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
                                } else {
                                    handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
                                }
                                if (listData.size() == 0) {
                                    empty.setVisibility(View.VISIBLE);
                                } else {
                                    empty.setVisibility(View.GONE);
                                }
                            } else if (chooseId == 2) {//修改会话名称
                                // The rename dialog is given the full display width, and the typed
                                // text is read back through getPassword.
                                final InputCondimentDialog inputDialog = new InputCondimentDialog(context, dialogWidth, "修改会话名称", "请输入新会话名称", false, true);
                                inputDialog.getCancel().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        inputDialog.getDialog().dismiss();
                                    }
                                });
                                inputDialog.getSure().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String string = inputDialog.getPassword();
                                        // A null or empty name is refused with a toast, and the
                                        // dialog stays open.
                                        if (string == null || string.isEmpty()) {
                                            ApplicationApp.toastShow("会话名称不能为空!");
                                        } else {
                                            // The new name shows at once from listData. Writing
                                            // modify=1 makes later querySQL runs use groupname
                                            // instead of building the name from the members.
                                            listData.get(position).setName(string);
                                            handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
                                            // single quotes are doubled so the name stays inside the SQL literal
                                            ApplicationApp.mamsDB.execSQL("update MsgGroupList set groupname=" + "'" + inputDialog.getPassword().replace("'", "''") + "',modify=1 where id=" + listData.get(position).getId());
                                            inputDialog.getDialog().dismiss();
                                        }

                                    }
                                });
                            } else if (chooseId == 3) {//全部标记为已读
                                // The database work runs off the main thread, and the read flags
                                // in both MsgList and MsgGroupList are cleared inside one
                                // transaction.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            ApplicationApp.db.beginTransaction();
                                            ContentValues msglistValues = new ContentValues();
                                            msglistValues.put("isread", 0);
                                            ApplicationApp.db.update("MsgList", msglistValues, " isread!=0", null);
                                            ContentValues msggroupValues = new ContentValues();
                                            msggroupValues.put("unreadcount", 0);
                                            ApplicationApp.db.update("MsgGroupList", msggroupValues, " unreadcount!=0", null);

                                        } catch (Exception e) {

                                        } finally {
                                            ApplicationApp.db.setTransactionSuccessful();
                                            ApplicationApp.db.endTransaction();
                                        }

                                        // The in-memory counts are zeroed to match. UPLOAD_DATA1
                                        // then redraws through the handler and broadcasts an
                                        // unread total of 0, and the app's message notification is
                                        // cancelled.
                                        int size = listData.size();
                                        for (int i = 0; i < size; i++) {
                                            listData.get(i).setUnread(0);
                                        }
                                        handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
                                        ApplicationApp.nm.cancel(ApplicationApp.msgID);
                                    }
                                }).start();

                            }
                        }

                    });
                    listLayout.addView(choose);
                    if (i < mItems.length - 1) {
                        ImageView line = new ImageView(context);
                        line.setBackgroundColor(Color.parseColor("#b2b2b2"));
                        ViewPager.LayoutParams para = new ViewPager.LayoutParams();
                        para.height = 1;
                        line.setLayoutParams(para);
                        listLayout.addView(line);
                    }
                }
                loadingDialog.show();
                // Returning false leaves the long press unconsumed; the isShowing check in
                // onItemClick keeps a chat from opening while this menu is up.
                return false;
            }
        });

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                GetDataFunction.getOnLineData(context, null, "MsgListPage OnClickListener");
                // One-second guard: after a tap is accepted at time t, a tap at t + 600 ms fails
                // the 600 > 1000 test and is ignored, while a tap at t + 1200 ms opens a chat.
                if ((System.currentTimeMillis() - clickTime) > 1000) {
                    clickTime = System.currentTimeMillis();
                    if (loadingDialog == null || !loadingDialog.isShowing()) {
                        Intent intent = new Intent();
                        intent.setClass(MsgListPage.this, MsgSendPage.class);
                        Bundle bundle = new Bundle();
                        // MsgSendPage receives the conversation only as its sendgroup JSON string
                        // of member ids.
                        bundle.putString("sendgroup", listData.get(arg2).getSendgroup());
                        intent.putExtras(bundle);
                        MsgListPage.this.startActivity(intent);
                    }
                }
            }
        });
        msgsendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MsgListPage.this,
                        AddPersonPage.class);
                Bundle bundle = new Bundle();
                // A new conversation starts in the person picker with only the own id; its confirm
                // opens the chat with the chosen "sendgroup".
                bundle.putString("person", new JSONArray().put(ApplicationApp.selfId + "").toString());
                intent.putExtras(bundle);
                MsgListPage.this.startActivity(intent);
            }
        });
    }

    /**
     * Pull-to-refresh sync. doInBackground fetches the server chat list into the jsonArray field,
     * and onPostExecute, on the main thread, merges it into the database and reloads. The declared
     * result is always null.
     */
    private class GetDataTask extends AsyncTask<Void, Void, List<ContactsListContent>> {
        JSONArray jsonArray = null;

        @Override
        protected List<ContactsListContent> doInBackground(Void... params) {
            try {
                ApplicationApp.getonlinetime = 0;
                GetDataFunction.getOnLineData(context, null, "MsgListPage GetDataTask");
                // The request is a JSON array holding the command name, the URL-encoded own id and
                // the URL-encoded security code. It is sent after a "regzip " prefix, with 40000
                // passed as the timeout argument.
                JSONArray jsonsynchronization = new JSONArray();
                jsonsynchronization.put("get_chat_list");
                jsonsynchronization.put(URLEncoder.encode(ApplicationApp.selfId + "", "UTF-8"));
                jsonsynchronization.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
                // With an empty security code nothing is sent and jsonArray stays null, so
                // onPostExecute reports failure.
                if (!ApplicationApp.securitycode.isEmpty()) {
                    byte[] resultbyte = MamsSocket.GZIPReadLineSocket(context, null, "regzip " + jsonsynchronization.toString(), 40000);
                    // A null reply also leaves jsonArray null.
                    if (resultbyte != null) {
                        String result = DataDispose.decompressionByteToStringGZIP(resultbyte);
                        int checktype = CheckDispose.CheckStrReturn(result);
                        // A CheckStrReturn result of 0 marks a good reply: its first character is
                        // dropped and the rest is parsed as a JSON array. Any other code goes to
                        // errorReturn, and the refresh fails.
                        if (checktype == 0) {
                            jsonArray = new JSONArray(result.substring(1, result.length()));
                        } else {
                            jsonArray = null;
                            CheckDispose.errorReturn(checktype, context);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure here, including an unparsable reply, clears jsonArray, so the
                // refresh is reported as failed.
                jsonArray = null;
                ApplicationApp.Loge(TAG, "MsgListPage Synchronization exception e");
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<ContactsListContent> result) {
            try {
                if (jsonArray != null) {
                    // All group updates share one database transaction.
                    ApplicationApp.db.beginTransaction();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobject = jsonArray.getJSONObject(i);
                        // Each entry's "group" list is copied into a new array through getString,
                        // so numeric ids serialise as quoted strings; for example, [12,7] becomes
                        // ["12","7"].
                        JSONArray temp = jobject.getJSONArray("group");
                        JSONArray quaryJson = new JSONArray();
                        for (int j = 0; j < temp.length(); j++) {
                            quaryJson.put(temp.getString(j));
                        }
                        // The server time is scaled by 1000 into milliseconds, the unit the
                        // adapter passes to Date; 1500 becomes 1500000.
                        ApplicationApp.mamsDB.synchronizationMsgGroupId(quaryJson.toString(), jobject.getLong("time") * 1000);
                    }
                    ApplicationApp.db.setTransactionSuccessful();
                    ApplicationApp.db.endTransaction();
                    ApplicationApp.toastShow("获取会话成功");
                    // This network_ok broadcast also reaches this page's own receiver, which
                    // answers netchange with getOnLineData. After that, the list is reloaded and
                    // MamsServer is started again.
                    Intent intent1 = new Intent();
                    intent1.setAction("android.intent.action.netchange");
                    intent1.putExtra("action", "network_ok");
                    context.sendBroadcast(intent1);
                    querySQL();
                    Intent lbs = new Intent(context, MamsServer.class);
                    lbs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startService(lbs);
                } else {
                    ApplicationApp.toastShow("获取会话失败");
                }
            } catch (Exception e) {
                // On failure the open transaction is ended and a failure toast is shown; if that
                // itself throws, the original exception is printed.
                try {
                    ApplicationApp.db.setTransactionSuccessful();
                    ApplicationApp.db.endTransaction();
                    ApplicationApp.Loge(TAG, "MsgListPage Synchroniztion onpostExcute");
                    ApplicationApp.toastShow("获取会话失败");
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
            // The pull indicator is stopped whatever the outcome.
            mPullRefreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Set first, so threads still running see it and skip posting redraws to a finished page.
        isClose = true;
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Rebuilds listData from MsgGroupList for the current user, with unread conversations first
     * and then the newest, and refills loadmsgface according to loadfacetype. The class lock keeps
     * concurrent callers from interleaving the clear and the refill.
     */
    private void querySQL() {
        synchronized (MsgListPage.class) {
            listData.clear();
            loadmsgface = new JSONObject();
            // single quotes are doubled so the name stays inside the SQL literal
            String sqlString = "SELECT * from MsgGroupList  where username='" + String.valueOf(ApplicationApp.mamsname).replace("'", "''") + "'  order by unreadcount desc,lastmessagetime desc ";
            Cursor c = ApplicationApp.mamsDB.querySQL(sqlString);
            if (c.moveToFirst()) {
                do {
                    try {
                        // usergroupid is a JSON array of member ids, and nameStr starts as the
                        // member count, so three ids give (3人).
                        JSONArray tempJson = new JSONArray(c.getString(c.getColumnIndex("usergroupid")));
                        String nameStr = "(" + tempJson.length() + "人)";
                        String facePath = "";
                        // More than two members makes a group. A renamed group (modify 1) uses
                        // groupname. Otherwise the members' login names are appended with commas
                        // and the trailing comma is cut, giving for example (3人)a,b,c; the face
                        // path ends up as the faceurl of the last non-own member returned.
                        if (tempJson.length() > 2) {
                            if (c.getInt(c.getColumnIndex("modify")) == 1) {
                                nameStr = c.getString(c.getColumnIndex("groupname"));
                            } else {
                                Cursor cface = ApplicationApp.mamsDB.quaryUserInId(c.getString(c.getColumnIndex("usergroupid")), true);

                                if (cface.moveToFirst()) {
                                    do {
                                        nameStr += cface.getString(cface.getColumnIndex("loginname")) + ",";
                                        if (cface.getLong(cface.getColumnIndex("id")) != ApplicationApp.selfId) {
                                            facePath = cface.getString(cface.getColumnIndex("faceurl"));
                                        }
                                    } while (cface.moveToNext());
                                    nameStr = nameStr.substring(0, nameStr.length() - 1);
                                }
                                cface.close();
                            }
                        } else {
                            // Two or fewer members make a direct chat. The partner is the first id
                            // unless that is the own id, in which case it is the second. A one-id
                            // array makes getLong(1) throw, so that row is logged and skipped.
                            // Without a MsgUserInf row, the name stays as the member count and the
                            // face path stays empty.
                            long fid;
                            if (tempJson.getLong(0) != ApplicationApp.selfId) {
                                fid = tempJson.getLong(0);
                            } else {
                                fid = tempJson.getLong(1);
                            }
                            Cursor cface = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id=" + fid);
                            if (cface.moveToFirst()) {
                                facePath = cface.getString(cface.getColumnIndex("faceurl"));
                                if (c.getInt(c.getColumnIndex("modify")) == 1) {
                                    nameStr = c.getString(c.getColumnIndex("groupname"));
                                } else {
                                    nameStr = cface.getString(cface.getColumnIndex("loginname"));
                                }
                            }
                            cface.close();
                        }

                        listData.add(new MsgListContent(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("messagetype")), c.getLong(c.getColumnIndex("lastmessagetime")), nameStr, c.getString(c.getColumnIndex("usergroupid")), c.getString(c.getColumnIndex("lastmessage")), facePath, c.getInt(c.getColumnIndex("messagecount")), c.getInt(c.getColumnIndex("unreadcount"))));
                        // LOAD_ALLFACE queues every member id. LOAD_MSGFACE queues ids only on
                        // Wi-Fi and only for rows with unread messages, skipping the own id and
                        // the fixed id 340. LOAD_NONEFACE queues none.
                        switch (loadfacetype) {
                            case LOAD_ALLFACE:
                                for (int k = 0; k < tempJson.length(); k++) {
                                    loadmsgface.put(tempJson.getString(k), tempJson.getString(k));
                                }
                                break;
                            case LOAD_MSGFACE:
                                if (MamsServer.netType.toUpperCase().equals("WIFI") && c.getInt(c.getColumnIndex("unreadcount")) > 0) {
                                    for (int k = 0; k < tempJson.length(); k++) {
                                        if (!tempJson.getString(k).equals(ApplicationApp.selfId + "") && !tempJson.getString(k).equals("340")) {//不要自己的头像
                                            loadmsgface.put(tempJson.getString(k), tempJson.getString(k));
                                        }
                                    }
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        ApplicationApp.Loge(TAG, "MsgListpage s  jsonException");
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            // The empty label is shown only when no row was loaded.
            if (listData.size() == 0) {
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
            }
            c.close();
            if (!isClose) {
                handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
            }
        }
    }

    /**
     * Chooses loadfacetype from the last full and last partial download times stored in
     * preferences. A missing time reads as 0, so the first run does a full download.
     */
    private void initGetFaceTime() {
        long allfacetime = ApplicationApp.preferences.getLong("loadallfacetime", 0);
        long msgfacetime = ApplicationApp.preferences.getLong("loadmsgfacetime", 0);

        // The elapsed time is divided by three days (259200000 ms), and the integer quotient
        // reaches 1 only after three or more days; two days gives 172800000 / 259200000 = 0.
        // Math.abs also makes a stored time three or more days in the future count.
        if (Math.abs((System.currentTimeMillis() - allfacetime) / (1000 * 60 * 60 * 24 * 3)) >= 1) {
            loadfacetype = LOAD_ALLFACE;
        } else {
            // Otherwise a partial download is chosen only on Wi-Fi and only more than five minutes
            // (300000 ms) after the last one.
            if (MamsServer.netType.toUpperCase().equals("WIFI") && Math.abs(System.currentTimeMillis() - msgfacetime) > 1000 * 60 * 5) {
                loadfacetype = LOAD_MSGFACE;
            } else {
                loadfacetype = LOAD_NONEFACE;
            }
        }
    }

    /**
     * 获取头像
     */
    private void getFace() {
        // Nothing runs when querySQL queued no ids or when MamsServer reports the network as
        // unusable.
        if (loadmsgface != null && loadmsgface.length() > 0) {
            if (MamsServer.netUsable) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONArray faceArray = new JSONArray();
                            for (Iterator<?> iter = loadmsgface.keys(); iter.hasNext(); ) {
                                String key = iter.next().toString();
                                faceArray.put(key);
                            }
                            // After the download the matching timestamp is saved, which restarts
                            // the three-day or five-minute window in initGetFaceTime; UPLOAD_DATA4
                            // then redraws the rows so the new faces appear.
                            GetDataFunction.get_UserFace(context, faceArray);
                            if (loadfacetype == LOAD_ALLFACE) {
                                SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
                                editor.putLong("loadallfacetime", System.currentTimeMillis());
                                editor.commit();
                            } else if (loadfacetype == LOAD_MSGFACE) {
                                SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
                                editor.putLong("loadmsgfacetime", System.currentTimeMillis());
                                editor.commit();
                            } else {
                                return;
                            }
                            if (!isClose) {
                                handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            }
        }


    }

    /**
     * Draws the listData rows. getCount reads listData's size directly, so list changes become
     * visible when notifyDataSetChanged runs through the handler.
     */
    class ListViewAdapter extends BaseAdapter {

        private Context mContext;

        SimpleDateFormat formatter = null;

        public ListViewAdapter(Context context) {
            this.mContext = context;
            // Times are formatted in the Asia/Shanghai zone and cut to their first ten characters,
            // the yyyy-MM-dd date.
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from listData by position rather than through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Each inflated row keeps its child views in a ViewHolder tag, so findViewById runs
            // once per inflated view and recycled views reuse the lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.msg_list_items, null);
                viewHolder.msgName = (TextView) convertView.findViewById(R.id.msg_name);
                viewHolder.msgcontent = (TextView) convertView.findViewById(R.id.msg_content);
                viewHolder.msgTime = (TextView) convertView.findViewById(R.id.msg_date);
                viewHolder.msgType = (TextView) convertView.findViewById(R.id.msg_type);
                viewHolder.msgCount = (TextView) convertView.findViewById(R.id.msg_count);
                viewHolder.msgFace = (RoundCornerImageView) convertView.findViewById(R.id.msg_face);
                viewHolder.unreadtv = (TextView) convertView.findViewById(R.id.unreadtv);
                viewHolder.unreadLayout = (RelativeLayout) convertView.findViewById(R.id.unreadlayout);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The face view is tagged with its row position so the async image callback can find
            // the view still showing that row.
            viewHolder.msgFace.setTag(position);
            viewHolder.msgName.setText(listData.get(position).getName());
            viewHolder.msgcontent.setText(listData.get(position).getLastmessage());
            try {
                // A time of 0 shows no date, and a formatting failure also leaves the date blank.
                if (listData.get(position).getTime() == 0) {
                    viewHolder.msgTime.setText("");
                } else {
                    Date curDate = new Date(listData.get(position).getTime());
                    viewHolder.msgTime.setText(formatter.format(curDate).substring(0, 10));
                }
            } catch (Exception e) {
                viewHolder.msgTime.setText("");
            }

            viewHolder.msgType.setText("");
            // Type codes 0 to 5 map to labels, with 1, 4 and 5 all shown as 发件; any other code
            // leaves the label blank.
            if (listData.get(position).getType() == 0) {
                viewHolder.msgType.setText("收件");
            } else if (listData.get(position).getType() == 1) {
                viewHolder.msgType.setText("发件");
            } else if (listData.get(position).getType() == 2) {
                viewHolder.msgType.setText("草稿");
            } else if (listData.get(position).getType() == 3) {
                viewHolder.msgType.setText("正在发送中...");
            } else if (listData.get(position).getType() == 4 || listData.get(position).getType() == 5) {
                viewHolder.msgType.setText("发件");
            }
            // The unread badge is shown only for a positive count.
            if (listData.get(position).getUnread() > 0) {
                viewHolder.unreadtv.setText(listData.get(position).getUnread() + "");
                viewHolder.unreadLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadLayout.setVisibility(View.GONE);
            }
            viewHolder.msgCount.setText("(" + listData.get(position).getCount() + ")");

            try {
                JSONArray groupArray = new JSONArray(listData.get(position).getSendgroup());
                // Conversations with fewer than three members use a personal face cached on disk
                // at savePath + facepath + "1"; larger groups get the group icon.
                if (groupArray.length() < 3) {//联系人
                    File facefile = new File(ApplicationApp.savePath + listData.get(position).getFacepath() + "1");
                    // If the file is missing, the default face shows first. Then, when the network
                    // is usable, an async download from the server address to that file starts. A
                    // bitmap returned at once is used immediately, and a later result is applied
                    // only to the view still tagged with this position.
                    if (!facefile.exists()) {
                        viewHolder.msgFace.setImageResource(R.drawable.face_0);
                        if (MamsServer.netUsable) {
                            Bitmap cachedImage = null;
                            ReturnBitmapAsyncImageLoader asyncImageLoader = new ReturnBitmapAsyncImageLoader();
                            cachedImage = asyncImageLoader.loadBitmap("http://" + ApplicationApp.ipAdd + listData.get(position).getFacepath(), ApplicationApp.savePath + listData.get(position).getFacepath() + "1", new ReturnBitmapAsyncImageLoader.BitmapImageCallback() {
                                @Override
                                public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
                                    ImageView imageViewByTag = (ImageView) actualListView.findViewWithTag(position);
                                    if (imageViewByTag != null && imageDrawable != null) {
                                        imageViewByTag.setImageBitmap(imageDrawable);
                                    }
                                }
                            });
                            if (cachedImage != null) {
                                viewHolder.msgFace.setImageBitmap(cachedImage);
                            }
                        }
                    } else {
                        try {

                            // Decoded bitmaps are kept in the app memory cache under the file
                            // path, so a file is decoded only on a cache miss; an OutOfMemoryError
                            // falls back to the default face.
                            if (ApplicationApp.memoryCache.get(ApplicationApp.savePath + listData.get(position).getFacepath() + "1") == null) {
                                FileInputStream fips = new FileInputStream(facefile);
                                Bitmap bitmap;
                                try {
                                    bitmap = BitmapFactory.decodeStream(fips);
                                } finally {
                                    fips.close();
                                }
                                ApplicationApp.memoryCache.put(ApplicationApp.savePath + listData.get(position).getFacepath() + "1", bitmap);
                            }
                            viewHolder.msgFace.setImageBitmap(ApplicationApp.memoryCache.get(ApplicationApp.savePath + listData.get(position).getFacepath() + "1"));
                        } catch (FileNotFoundException e) {
                            ApplicationApp.Loge(TAG, "头像没有发现");
                            e.printStackTrace();
                        } catch (Exception e) {
                            ApplicationApp.Loge(TAG, "bitmap exception");
                        } catch (OutOfMemoryError e) {
                            viewHolder.msgFace.setImageResource(R.drawable.face_0);
                        }

                    }
                } else {
                    viewHolder.msgFace.setTag(position);
                    viewHolder.msgFace.setImageResource(R.drawable.group_head);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ApplicationApp.Loge(TAG, "MsgListPage UserFace get exception e ");
            }

            return convertView;
        }

        /**
         * Child views of one inflated row, stored in that row's tag.
         */
        class ViewHolder {
            TextView msgName;
            TextView msgcontent;
            TextView msgTime;
            TextView msgType;
            TextView msgCount;
            RoundCornerImageView msgFace;
            TextView unreadtv;
            RelativeLayout unreadLayout;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Built as a field while the activity is constructed on the main thread, so handleMessage runs
     * there. Background threads and the receiver post codes here to touch the adapter and send
     * broadcasts.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1:
                    adapter.notifyDataSetChanged();
                    // For example, unread counts of 2, 0 and 5 give an allcount of 7, sent in the
                    // firstpage broadcast's allcount extra.
                    allcount = 0;
                    for (int i = 0; i < listData.size(); i++) {
                        allcount += listData.get(i).getUnread();
                    }
                    Intent intent1 = new Intent();
                    intent1.setAction("android.intent.action.firstpage");
                    intent1.putExtra("allcount", allcount);
                    context.sendBroadcast(intent1);
                    break;
                case UPLOAD_DATA4:
                    adapter.notifyDataSetChanged();
                    break;
                case UPLOAD_DATA5:
                    ApplicationApp.toastShow("删除失败,你可以尝试清空消息!");
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Dispatches on the broadcast action. Any exception, such as one from an intent without
     * extras, is caught and logged.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("android.intent.action.msglistpage")) {
                    Bundle bundle = intent.getExtras();
                    // refresh reloads the rows. get also re-picks the face mode and fetches faces.
                    // clear empties the list without touching the database.
                    if (bundle.getString("action") != null && bundle.getString("action").equals("refresh")) {
                        querySQL();
                    } else if (bundle.getString("action") != null && bundle.getString("action").equals("get")) {
                        initGetFaceTime();
                        querySQL();
                        getFace();
                    } else if (bundle.getString("action") != null && bundle.getString("action").equals("clear")) {
                        listData.clear();
                        handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
                        if (listData.size() == 0) {
                            empty.setVisibility(View.VISIBLE);
                        } else {
                            empty.setVisibility(View.GONE);
                        }
                    }
                } else if (intent.getAction().equals("android.intent.action.MY_RECEIVER")) {
                    Bundle bundle = intent.getExtras();
                    // A send notice reloads the rows so the latest message appears.
                    if (bundle.getString("action") != null && bundle.getString("action").equals("send")) {
                        querySQL();
                    }
                } else if (intent.getAction().equals("android.intent.action.netchange") ||
                        intent.getAction().equals("android.intent.action.relogin")) {
                    // Network-change and relogin events only trigger getOnLineData.
                    GetDataFunction.getOnLineData(context, null, "MsgListPage MyReceiver " + intent.getAction());
                }

            } catch (Exception e) {
                ApplicationApp.Loge(TAG, "MsgListPage MyReceiver exception e");
            }
        }

    }

    @Override
    protected void onResume() {
        // Redraws on return so rows changed while the page was away show current values.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling the superclass handler, reporting each key
        // press as not handled here.
        return false;
    }

}
