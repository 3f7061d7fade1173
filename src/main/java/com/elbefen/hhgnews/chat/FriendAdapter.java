/*
 * Backs a checkable contact list in which each row shows a contact's group, name, role, online
 * state, an alphabet header and an avatar, and records ticked rows in a position-keyed boolean
 * map. Tapping the row or its checkbox toggles the selection, and a long press opens a dialog that
 * starts a one-to-one chat or opens the contact's detail page. getInf turns the current selection
 * into display names and JSON id arrays. The getters for those values read fields that stay null
 * until getInf has run, so it must be called first. Avatars come from a disk file, an in-memory
 * bitmap cache, or an async download when the network flag is set, and getPositionForSection maps
 * a letter to a row for an index bar.
 */
package com.elbefen.hhgnews.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.datacontent.SmartMemoryCache;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.lib.ReturnBitmapAsyncImageLoader;
import com.elbefen.hhgnews.modify.DetailInfPage;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendAdapter extends BaseAdapter implements SectionIndexer{
    /**
     * Read by getView, getInf and the section lookup by position, so selection keys and rows only
     * line up while this list keeps its order.
     */
    public List<ContactsListContent> listData = null;
    private Context context = null;
    /**
     * Keys are list positions 0..size-1, each seeded false, so size() equals the list length and
     * getInf can walk keys as indices.
     */
    private SparseBooleanArray isSelected;
    /**
     * Dialog labels whose index decides the action: 0 starts a chat, 1 opens the detail page, and
     * 2 only dismisses the dialog.
     */
    final String[] mItems = { "发起会话", "查看详细", "返回" };
    private String TAG = "mams";
    /**
     * This field and the JSON arrays below are filled only by getInf.
     */
    private StringBuilder showName = null;
    private JSONArray msgtoJson = null;
    private JSONArray msgtoGroupJson = null;
    private JSONArray msgShowName = null;
    private JSONArray msgFacePath = null;
    /**
     * Overwritten for each selected row, so it ends up holding the face URL of the last selected
     * contact in list order.
     */
    private String facePath = null;
    /**
     * Keyed by the local avatar file path, so each decoded bitmap is shared by every row bound to
     * the same face file.
     */
    private SmartMemoryCache memoryCache = null;
    /**
     * Lets the async avatar callback find the ImageView currently tagged with a position, even
     * after the row that started the load was recycled.
     */
    private ListView listView=null;
    public FriendAdapter(Context context, List<ContactsListContent> listData,ListView listView) {
        this.context = context;
        this.listData = listData;
        this.listView=listView;
        memoryCache = new SmartMemoryCache();
        isSelected = new SparseBooleanArray();
        // One false entry per row gives every position a defined state before the first bind.
        for(int i=0;i<listData.size();i++){
            isSelected.append(i, false);
        }
    }

    public List<ContactsListContent> getList(){
        return this.listData;
    }

    public String getShowName(){
        return this.showName.toString();
    }
    public String getShowNameJsonString(){
        return this.msgShowName.toString();
    }
    public String getMsgToJson(){
        return this.msgtoJson.toString();
    }
    public String getFacePath(){
        return this.facePath;
    }
    public String getMsgFacePathJson(){
        return this.msgFacePath.toString();
    }
    public String getMsgToGroupJson(){
        return this.msgtoGroupJson.toString();
    }
    /**
     * Replacing the list also rebuilds the selection map, so selections from the old list never
     * carry over to new positions.
     */
    public void setList(List<ContactsListContent> listData){
        this.listData = listData;
        isSelected = new SparseBooleanArray();
        ApplicationApp.Loge(TAG, "FriendAdapter listData.size="+listData.size());
        for(int i=0;i<listData.size();i++){
            isSelected.append(i, false);
        }
    }

    /**
     * Walks every selected position in order. It collects names and ids, then sorts the group ids
     * together with the own id into ascending string form. Example: selfId 7 and selected ids 12
     * and 3 give [7,12,3], which becomes ["3","7","12"].
     */
    public void getInf(){
        showName = new StringBuilder();
        msgtoJson = new JSONArray();
        msgtoGroupJson = new JSONArray();
        msgShowName = new JSONArray();
        msgFacePath = new JSONArray();

        // The own id goes first so the group key always includes the current user, and the later
        // sort puts it in its proper place.
        msgtoGroupJson.put(ApplicationApp.selfId);


        for(int i=0;i<isSelected.size();i++){
            if(isSelected.get(i)){
                showName.append(listData.get(i).getLoginname() + " ");
                msgShowName.put( listData.get(i).getLoginname());
                msgtoJson.put(""+listData.get(i).getId());
                msgtoGroupJson.put(listData.get(i).getId());
                facePath = listData.get(i).getFaceurl();
                msgFacePath.put(listData.get(i).getFaceurl());
            }
        }
        // An entry that cannot be read as a long stays 0 in the array, which then sorts first.
        long[] tempLong = new long[msgtoGroupJson.length()];
        for(int i=0;i<msgtoGroupJson.length();i++){
            try {
                tempLong[i] = msgtoGroupJson.getLong(i);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        // An exchange sort moves the smallest remaining value to index i by swapping with every
        // larger earlier value. Trace [7,12,3]: at i=0, 7>3 swaps to [3,12,7]; at i=1, 12>7 swaps
        // to [3,7,12].
        for(int i=0;i<msgtoGroupJson.length()-1;i++){
            for(int j=i;j<msgtoGroupJson.length();j++){
                if(tempLong[i] > tempLong[j]){
                    long temp = tempLong[j];
                    tempLong[j] = tempLong[i];
                    tempLong[i] = temp;
                }
            }
        }
        // Rebuilt as strings so the result matches the ascending string pair that the long-press
        // chat action sends as "sendgroup".
        msgtoGroupJson = new JSONArray();
        for(int i=0;i<tempLong.length;i++){
            msgtoGroupJson.put(""+tempLong[i]);
        }
    }

    public int getCount() {
        return listData.size();
    }

    /**
     * Returns no item, so callers must read rows through getList.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * The row id is simply the position.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds a recycled or newly inflated row. Listeners are re-attached on every bind so they
     * capture this position rather than the one the view last showed.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.friendlistitem, null);
            viewHolder.friendImg = (ImageView) view.findViewById(R.id.friendimg);
            viewHolder.friendGroupName = (TextView) view.findViewById(R.id.friendgroupname);
            viewHolder.friendName = (TextView) view.findViewById(R.id.friendname);
            viewHolder.friendRoleName = (TextView) view.findViewById(R.id.friendrolename);
            viewHolder.friendLetter = (TextView) view.findViewById(R.id.friendcatalog);
            viewHolder.friendmainlayout = (LinearLayout) view.findViewById(R.id.friendmainlayout);
            viewHolder.friendcheckBox = (CheckBox) view.findViewById(R.id.friendcheckBox);
            viewHolder.contactonline = (ImageView) view.findViewById(R.id.onlineimg);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The position tag lets listView.findViewWithTag locate the right image view when a
        // download finishes later.
        viewHolder.friendImg.setTag(position);
        // The checkbox carries its row layout so the checkbox listener can recolor the row without
        // another lookup.
        viewHolder.friendcheckBox.setTag(viewHolder.friendmainlayout);
        // Both states are set explicitly because a recycled view may still show the previous row's
        // check and background.
        if(!isSelected.get(position)){
            viewHolder.friendcheckBox.setChecked(false);
            viewHolder.friendmainlayout.setBackgroundResource(R.drawable.qa_btn_normal);
        }else if(isSelected.get(position)){
            viewHolder.friendcheckBox.setChecked(true);
            viewHolder.friendmainlayout.setBackgroundResource(R.drawable.qa_btn_pressed);
        }
        // A row tap flips the checkbox itself. SparseBooleanArray.append falls back to put for an
        // existing key, so it overwrites that position's state.
        viewHolder.friendmainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox box =(CheckBox)v.findViewById(R.id.friendcheckBox);
                if(box.isChecked()){
                    box.setChecked(false);
                    isSelected.append(position, false);
                    ((LinearLayout)v).setBackgroundResource(R.drawable.qa_btn_normal);
                }else{
                    box.setChecked(true);
                    isSelected.append(position, true);
                    ((LinearLayout)v).setBackgroundResource(R.drawable.qa_btn_pressed);
                }
            }
        });
        // By the time onClick runs, the checkbox has already toggled, so its new state is copied
        // into the map.
        viewHolder.friendcheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox)v).isChecked()){
                    isSelected.append(position,true);
                    ((LinearLayout)((CheckBox)v).getTag()).setBackgroundResource(R.drawable.qa_btn_pressed);
                }else{
                    isSelected.append(position,false);
                    ((LinearLayout)((CheckBox)v).getTag()).setBackgroundResource(R.drawable.qa_btn_normal);
                }
            }
        });
        // Builds the action dialog by hand: a title, a 2 px divider, then one entry per label with
        // a 1 px divider between entries.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LayoutInflater mInflater =LayoutInflater.from(context);
                View myview = mInflater.inflate(R.layout.choose_list, null);
                final Dialog loadingDialog = new Dialog(context,
                        R.style.loading_dialog);
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(true);
                // The width is 90% of the stored dialogWidth preference. With the default of 480
                // that gives 432 px.
                loadingDialog.setContentView(myview, new LinearLayout.LayoutParams((int)(ApplicationApp.preferences.getInt("dialogWidth",480)*0.9),
                        LinearLayout.LayoutParams.FILL_PARENT));
                LinearLayout listLayout = (LinearLayout)myview.findViewById(R.id.commit_theme_list);

                TextView choose1 = new TextView(context);
                choose1.setPadding(DataDispose.dip2px(context,20), DataDispose.dip2px(context,12), DataDispose.dip2px(context,20), DataDispose.dip2px(context,12)); // 设置内容位置
                choose1.setTextColor(Color.parseColor("#007aff"));
                choose1.setBackgroundResource(R.drawable.dialog_btn3);
                choose1.setGravity(Gravity.LEFT);
                choose1.setTextSize(19);
                choose1.setText("请选择");

                listLayout.addView(choose1);
                ImageView line = new ImageView(context);

                line.setBackgroundColor(Color.parseColor("#b2b2b2"));

                ViewPager.LayoutParams para = new ViewPager.LayoutParams();
                para.height = 2;
                line.setLayoutParams(para);
                listLayout.addView(line);
                for (int i = 0; i < mItems.length; i++) {
                    TextView choose = new TextView(context);
                    choose.setPadding(DataDispose.dip2px(context,20), DataDispose.dip2px(context,12), DataDispose.dip2px(context,20), DataDispose.dip2px(context,12)); // 设置内容位置
                    choose.setTextColor(Color.parseColor("#454648"));
                    // The first and last entries share one background and the middle ones use
                    // another.
                    if(i==0){
                        choose.setBackgroundResource(R.drawable.dialog_btn);
                    }else if(i==mItems.length-1){
                        choose.setBackgroundResource(R.drawable.dialog_btn);
                    }else{
                        choose.setBackgroundResource(R.drawable.dialog_btn2);
                    }
                    choose.setGravity(Gravity.CENTER);
                    choose.setTextSize(17);
                    choose.setText(mItems[i]);
                    // The hint stores the entry index as text so the shared click code can recover
                    // which label was tapped.
                    choose.setHint(""+i);
                    choose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int chooseId = Integer.valueOf( ""+choose.getHint());
                            loadingDialog.dismiss();
                            // Builds a two-id group in ascending order, as getInf does. For
                            // example, selfId 9 and contact 4 give ["4","9"], while "address"
                            // holds only the own id.
                            if(0 == chooseId){
                                Intent intent = new Intent();
                                intent.setClass(context,MsgSendPage.class);
                                Bundle bundle = new Bundle();
                                JSONArray addressjons = new JSONArray();
                                JSONArray groupjons = new JSONArray();
                                if (ApplicationApp.selfId > listData.get(position).getId()) {
                                    groupjons.put("" + listData.get(position).getId());
                                    groupjons.put("" + ApplicationApp.selfId);
                                } else {
                                    groupjons.put("" + ApplicationApp.selfId);
                                    groupjons.put("" + listData.get(position).getId());
                                }
                                addressjons.put("" + ApplicationApp.selfId);
                                bundle.putString("address",addressjons.toString());
                                bundle.putString("name",listData.get(position).getLoginname());
                                bundle.putString("sendgroup",groupjons.toString());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }else if(1== chooseId) {
                                Intent intent = new Intent();
                                intent.setClass(context,DetailInfPage.class);
                                Bundle bundle = new Bundle();
                                bundle.putLong("id",listData.get(position).getId());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        }
                    });
                    listLayout.addView(choose);
                    if (i < mItems.length - 1) {
                        ImageView line2 = new ImageView(context);
                        line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
                        ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
                        para2.height = 1;
                        line2.setLayoutParams(para2);
                        listLayout.addView(line2);
                    }
                }
                loadingDialog.show();
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
        ContactsListContent mContent =listData.get(position);
        // A letter header shows on the first row and wherever the letter differs from the row
        // above, so the list must be grouped by letter for one header per group.
        if (position == 0){
            viewHolder.friendLetter.setVisibility(View.VISIBLE);
            viewHolder.friendLetter.setText(mContent.getLetter());
        }else {
            String lastCatalog = listData.get(position-1).getLetter();
            if (mContent.getLetter().equals(lastCatalog)) {
                viewHolder.friendLetter.setVisibility(View.GONE);
            } else {
                viewHolder.friendLetter.setVisibility(View.VISIBLE);
                viewHolder.friendLetter.setText(mContent.getLetter());
            }
        }
        viewHolder.friendGroupName.setText(listData.get(position).getGroupname());
        viewHolder.friendName.setText(listData.get(position).getLoginname());
        viewHolder.friendRoleName.setText(listData.get(position).getRolename());
        if(listData.get(position).isOnline()) viewHolder.contactonline.setImageResource(R.drawable.online);
        else viewHolder.contactonline.setImageResource(R.drawable.offline);
        // Avatars are stored under savePath plus the face URL with "1" appended. The same string
        // is the download target and the memory-cache key.
        File facefile = new File(ApplicationApp.savePath+listData.get(position).getFaceurl()+"1");
        if(!facefile.exists()){
            // Without a cached file and without network, the image stays empty here.
            viewHolder.friendImg.setImageBitmap(null);
            if(MamsServer.netUsable){
                ReturnBitmapAsyncImageLoader asyncImageLoader = new ReturnBitmapAsyncImageLoader();
                Bitmap cachedImage = asyncImageLoader.loadBitmap("http://"+ApplicationApp.ipAdd+listData.get(position).getFaceurl(),
                        ApplicationApp.savePath+listData.get(position).getFaceurl()
                                +"1", new ReturnBitmapAsyncImageLoader.BitmapImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
                        // Looks the image view up by position at callback time, and sets nothing
                        // if that row has scrolled away or the bitmap is null.
                        ImageView imageViewByTag = (ImageView) listView.findViewWithTag(position);
                        if (imageViewByTag != null
                                && null != imageDrawable) {
                            imageViewByTag.setImageBitmap(imageDrawable);
                        }
                    }
                });
                // The loader may return a bitmap right away, in which case it is shown without
                // waiting for the callback.
                if (cachedImage != null) {
                    viewHolder.friendImg.setImageBitmap(cachedImage);
                }
            }
        }else{
            try{
                // The file is decoded only on a cache miss. Later binds reuse the cached bitmap.
                if(memoryCache.get(ApplicationApp.savePath+listData.get(position).getFaceurl()
                        +"1")==null){
                    FileInputStream fips = new FileInputStream(facefile);
                    Bitmap bitmap;
                    // The stream is closed in finally, so a failing decode does not leave the file
                    // open.
                    try{
                        bitmap= BitmapFactory.decodeStream(fips);
                    }finally{
                        fips.close();
                    }
                    memoryCache.put( ApplicationApp.savePath+listData.get(position).getFaceurl()
                            +"1",bitmap);
                }
                viewHolder.friendImg.setImageBitmap(memoryCache.get(ApplicationApp.savePath+listData.get(position).getFaceurl()
                        +"1"));
            }catch (Exception e){
                e.printStackTrace();
            }catch (OutOfMemoryError e2){
            }
        }
        return view;
    }

    /**
     * Every position reports section 0 and getSections returns null, so only the letter-to-row
     * lookup below carries meaning.
     */
    @Override
    public int getSectionForPosition(int arg0) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * '!' maps to row 0. Otherwise the result is one past the first row whose uppercased letter
     * starts with the section character, and -1 when no row matches. Example: letters A, A, B with
     * section 'B' match at i=2 and return 3. Each letter must be non-empty because charAt(0) is
     * read.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section == '!') {
            return 0;
        }
            for (int i = 0; i < getCount(); i++) {
                ContactsListContent mContent = listData.get(i);
                String l = mContent.getLetter();
                char firstChar = l.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i+1;
                }
            }
        return -1;

    }

    /**
     * Holds one row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        ImageView friendImg;
        TextView friendGroupName;
        TextView friendName;
        TextView friendRoleName;
        ImageView contactonline;//在线状态
        TextView friendLetter;//目录
        LinearLayout friendmainlayout;
        CheckBox friendcheckBox;
    }
}
