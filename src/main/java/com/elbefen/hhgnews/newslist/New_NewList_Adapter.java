/*
 * Flattens a news feed JSON object into a list of typed rows and binds each row to one of four
 * list item layouts: section headers, large-image items, standard items and side-by-side pairs of
 * small items. setDataweblist or addDataweblist build listData, and getItemViewType and getView
 * read each row's "type" key to pick and fill a layout. Taps on an item are forwarded with the
 * item's fields to the clicknews_item callback given to the constructor. The shared
 * ApplicationApp.clickLink map records opened item ids: getView greys titles whose id maps to "1",
 * setitemcolor writes and persists entries, and setclicknum rewrites a row's click count, relying
 * on lastSmallKey to know which half of a pair was tapped.
 */
package com.elbefen.hhgnews.newslist;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  功能：新闻列表ListView的适配器
 *
 */

public class New_NewList_Adapter extends BaseAdapter {
    /**
     * Source object from the most recent setDataweblist call; addDataweblist works on its own
     * argument and does not update this field.
     */
    JSONObject dataweblist = new JSONObject();
    /**
     * Flattened rows shown by the list, one JSON object per position; getCount, getItemViewType,
     * getView and every click listener index into it by position, so its order is the on-screen
     * order.
     */
    JSONArray listData = new JSONArray();
    private Context context;
    /**
     * Receiver of item taps, set once in the constructor and called from each click listener built
     * in getView.
     */
    clicknews_item clicknews_item;
    // Half of a small pair ("small1" or "small2") that was tapped most recently.
    private String lastSmallKey = "small1";
    /**
     * View type ids returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount() - 1, that is 0..3, because ListView uses them to keep separate pools of
     * recycled views.
     */
    private static final int TYPE_type = 0;
    private static final int TYPE_big = 1;
    private static final int TYPE_normal = 2;
    private static final int TYPE_small = 3;

    /**
     * Starts with an empty list, so getCount returns 0 until data is loaded.
     */
    public New_NewList_Adapter(Context context, New_NewList_Adapter.clicknews_item click) {
        this.context = context;
        this.clicknews_item = click;
        listData = new JSONArray();
    }

    /**
     * Stores a new click count into the row at position item and redraws the list. For a paired
     * row the count goes into the half named by lastSmallKey, which the small-item listeners set
     * just before firing the callback, so calling this after such a tap updates the half that was
     * opened. An out-of-range item raises JSONException, which is printed, and the list is still
     * refreshed.
     */
    public void setclicknum(int item, String num) {
        try {
            JSONObject row = listData.getJSONObject(item);
            if ("small".equals(row.optString("type"))) {
                row = row.getJSONObject(lastSmallKey);
            }
            // Concatenating with an empty string keeps the value a string, matching how getView
            // reads it back with getString.
            row.put("click", num + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Records value for item id in the shared ApplicationApp.clickLink map, writes the whole map
     * as text to the file clicklink.obj, then reads that file back and replaces the map with the
     * parsed copy.
     */
    public void setitemcolor(String id, String value) {
        try {
            // A value of "1" is what getView checks to draw the title grey (#a5a5a5); any other
            // value, or no entry, leaves it dark (#333333).
            ApplicationApp.clickLink.put(id, value);
            JSONObject clickLinkJson = ApplicationApp.clickLink;
            SaveForFile savejson = new SaveForFile();
            savejson.savefile(context, clickLinkJson.toString(), "clicklink.obj");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If reading or parsing the saved file fails, the exception is dropped and the in-memory
        // map, which already holds the new entry, stays in use.
        try {
            SaveForFile openjson = new SaveForFile();
            String savedJson = openjson.openfile(context, "clicklink.obj");
            ApplicationApp.clickLink =new JSONObject(savedJson);
        } catch (Exception e) {
        }
        // Redraw so title colours pick up the changed entry.
        notifyDataSetChanged();
    }

    /**
     * Replaces all rows: listData is cleared before the new object is flattened, whereas
     * addDataweblist called alone appends after the existing rows. Returns whatever addDataweblist
     * returns.
     */
    public boolean setDataweblist(JSONObject dataweblist) {
        this.dataweblist = dataweblist;
        listData = new JSONArray();
        return addDataweblist(dataweblist);
    }

    //    加载列表
    public boolean addDataweblist(JSONObject dataweblist) {
        try {
            int l = 0;
            // l ends up as a flag: 1 only when "body" exists and is non-empty; a missing key or
            // non-array value throws and leaves 0, which selects the flat branch below.
            try {
                l = dataweblist.getJSONArray("body").length();
                if (l > 0) {
                    l = 1;
                } else {
                    l = 0;
                }
            } catch (Exception e) {
                l = 0;
            }

            if (l == 1) {
                JSONArray bodyarr = dataweblist.getJSONArray("body");

                // Each section adds a header row followed by its items. Small items are paired in
                // order: the first is held in smallonject and the next small joins it in a new row
                // of type "small". Non-small items are added as they come, so one between two
                // smalls lands before their pair. Example: list types small, big, small, small
                // give rows header, big, pair of items 0 and 2, then item 3 alone.
                for (int i = 0; i < bodyarr.length(); i++) {
                    try {
                        // Pending first half of a pair; it is reset for each section, so smalls
                        // never pair across sections.
                        JSONObject smallonject = null;
                        String name = "";
                        JSONObject typename = new JSONObject();
                        // A header row is added even when the section has no name, with name left
                        // empty; getView then hides its text.
                        try {
                            name = bodyarr.getJSONObject(i).getString("name");
                            typename.put("type", "type_name");
                            typename.put("name", name);
                            listData.put(typename);
                        } catch (Exception e) {
                            typename.put("type", "type_name");
                            typename.put("name", name);
                            listData.put(typename);
                        }
                        for (int j = 0; j < bodyarr.getJSONObject(i).getJSONArray("list").length(); j++) {

                            // Only items whose type is exactly "small" are paired; an item without
                            // a type throws and ends this section's loop through the catch below,
                            // keeping the rows already added.
                            if (bodyarr.getJSONObject(i).getJSONArray("list").getJSONObject(j).getString("type").equals("small") && smallonject == null) {
                                smallonject = bodyarr.getJSONObject(i).getJSONArray("list").getJSONObject(j);
                            } else if (bodyarr.getJSONObject(i).getJSONArray("list").getJSONObject(j).getString("type").equals("small") && smallonject != null) {
                                JSONObject smallonject2 = bodyarr.getJSONObject(i).getJSONArray("list").getJSONObject(j);
                                JSONObject smallonject3 = new JSONObject();
                                smallonject3.put("small1", smallonject);
                                smallonject3.put("small2", smallonject2);
                                smallonject3.put("type", "small");
                                // The pair row is only added once its second half arrives, which
                                // keeps small1 before small2 in source order.
                                listData.put(smallonject3);
                                smallonject = null;
                            } else {
                                listData.put(bodyarr.getJSONObject(i).getJSONArray("list").getJSONObject(j));
                            }
                        }
                        // An unpaired small at the end of a section is retyped to "normal" in the
                        // source object itself, so it gets the single-item layout; in the example
                        // above, item 3 ends up here.
                        if(smallonject!=null){
                            smallonject.put("type","normal");
                            listData.put(smallonject);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notifyDataSetChanged();
                // The result depends on the number of sections, not on how many rows were actually
                // added.
                if (bodyarr.length() > 0) {
                    return true;
                }
            } else {
                // Flat branch: every item is retyped to "normal" in the caller's own objects, so
                // all render with the standard layout. A missing "list" key throws to the outer
                // catch and the method returns false.
                JSONArray listarr = dataweblist.getJSONArray("list");
                for (int i = 0; i < listarr.length(); i++) {
                    listarr.getJSONObject(i).put("type", "normal");
                    listData.put(listarr.getJSONObject(i));
                }
                notifyDataSetChanged();
                if (listarr.length() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Rows added before the failure stay in listData and are still shown after this
            // refresh.
            notifyDataSetChanged();
            return false;
        }
        // Reached when the chosen array was empty; the list still refreshes and false tells the
        // caller nothing was loaded.
        notifyDataSetChanged();
        return false;
    }

    /**
     * Row count is the length of listData; a null list gives 0.
     */
    public int getCount() {

        if (listData != null && listData.length() >= 1) {
            return listData.length();
        } else {
            return 0;
        }
    }

    /**
     * Returns the position itself as an Integer rather than the row object; callers in this class
     * read rows from listData directly.
     */
    public Object getItem(int position) {

        return position;
    }

    public long getItemId(int position) {

        return position;
    }
    //通过判断显示类型，来指定每种item特定的类型数，important
    @Override
    public int getItemViewType(int pos) {
        int result = TYPE_type;
        try {
            if (listData.getJSONObject(pos).getString("type").equals("type_name")) {
                result = TYPE_type;
            } else if (listData.getJSONObject(pos).getString("type").equals("big")) {
                result = TYPE_big;
            } else if (listData.getJSONObject(pos).getString("type").equals("normal")) {
                result = TYPE_normal;
            } else if (listData.getJSONObject(pos).getString("type").equals("small")) {
                result = TYPE_small;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * 效率提升的核心，使用ViewHolder降低View的层级，减少反复的inflate*/

    class ViewHolder_type {
        LinearLayout newslist_item_type;
        TextView item_type_name;
    }

    class ViewHolder_big {
        LinearLayout newslist_item_big;
        TextView item_big_title;
        TextView item_big_date;
        ImageView item_big_img;
        TextView item_big_click;
        ImageView item_big_video;
        RelativeLayout item_img_big_layout;
    }
    class ViewHolder_normal {
        LinearLayout newslist_item_normal;
        TextView item_normal_title;
        TextView item_normal_date;
        ImageView item_normal_img;
        TextView item_normal_click;
        ImageView item_normal_video;
        RelativeLayout item_img_normal_layout;
    }

    /**
     * Covers both halves of a pair row: the small1 fields show the first item, the small2 fields
     * the second, and newslist_item_small1 and newslist_item_small2 are the separate tap targets.
     */
    class ViewHolder_small {
        LinearLayout newslist_item_small;
        LinearLayout newslist_item_small1;
        LinearLayout newslist_item_small2;
        TextView item_small1_title;
        TextView item_small1_date;
        TextView item_small2_title;
        TextView item_small2_date;
        ImageView item_small1_img;
        ImageView item_small2_img;
        TextView item_small1_click;
        TextView item_small2_click;
        ImageView item_small1_video;
        ImageView item_small2_video;
        RelativeLayout item_img_small1_layout;
        RelativeLayout item_img_small2_layout;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct ids getItemViewType can return, TYPE_type through
        // TYPE_small; a smaller count would let ListView hand getView a reused view built for
        // another layout.
        return 4;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder_type viewHolder_type = null;
        ViewHolder_big viewHolder_big = null;
        ViewHolder_normal viewHolder_normal = null;
        ViewHolder_small viewHolder_small = null;
        int type = getItemViewType(position);

        if (view == null) {
            viewHolder_type = new ViewHolder_type();
            viewHolder_big = new ViewHolder_big();
            viewHolder_normal = new ViewHolder_normal();
            viewHolder_small = new ViewHolder_small();
            LayoutInflater mLayoutInflater = LayoutInflater.from(context);
            switch (type) {
                case TYPE_type:
                    view = mLayoutInflater.inflate(R.layout.newslist_item_type, null);
                    viewHolder_type.newslist_item_type = (LinearLayout) view.findViewById(R.id.newslist_item_type);
                    viewHolder_type.item_type_name = (TextView) view.findViewById(R.id.item_type_name);
                    view.setTag(viewHolder_type);
                    break;
                case TYPE_big:
                    view = mLayoutInflater.inflate(R.layout.newslist_item_big_imgt_textb, null);
                    viewHolder_big.newslist_item_big = (LinearLayout) view.findViewById(R.id.newslist_item_big);
                    viewHolder_big.item_big_title = (TextView) view.findViewById(R.id.item_big_title);
                    viewHolder_big.item_big_date = (TextView) view.findViewById(R.id.item_big_date);
                    viewHolder_big.item_big_img = (ImageView) view.findViewById(R.id.item_big_img);
                    viewHolder_big.item_big_click = (TextView) view.findViewById(R.id.item_big_click);
                    viewHolder_big.item_big_video = (ImageView) view.findViewById(R.id.item_big_video);
                    viewHolder_big.item_img_big_layout = (RelativeLayout) view.findViewById(R.id.item_img_big_layout);

                    view.setTag(viewHolder_big);
                    break;
                case TYPE_normal:
                    view = mLayoutInflater.inflate(R.layout.newslist_item_normal_imgl_textr, null);
                    viewHolder_normal.newslist_item_normal = (LinearLayout) view.findViewById(R.id.newslist_item_normal);
                    viewHolder_normal.item_normal_title = (TextView) view.findViewById(R.id.item_normal_title);
                    viewHolder_normal.item_normal_date = (TextView) view.findViewById(R.id.item_normal_date);
                    viewHolder_normal.item_normal_img = (ImageView) view.findViewById(R.id.item_normal_img);
                    viewHolder_normal.item_normal_click = (TextView) view.findViewById(R.id.item_normal_click);
                    viewHolder_normal.item_normal_video = (ImageView) view.findViewById(R.id.item_normal_video);
                    viewHolder_normal.item_img_normal_layout = (RelativeLayout) view.findViewById(R.id.item_img_normal_layout);

                    view.setTag(viewHolder_normal);
                    break;
                case TYPE_small:
                    view = mLayoutInflater.inflate(R.layout.newslist_item_small_imgl_imgr, null);
                    viewHolder_small.newslist_item_small = (LinearLayout) view.findViewById(R.id.newslist_item_small);
                    viewHolder_small.newslist_item_small1 = (LinearLayout) view.findViewById(R.id.item_small_news1);
                    viewHolder_small.newslist_item_small2 = (LinearLayout) view.findViewById(R.id.item_small_news2);
                    viewHolder_small.item_small1_title = (TextView) view.findViewById(R.id.item_small1_title);
                    viewHolder_small.item_small1_date = (TextView) view.findViewById(R.id.item_small1_date);
                    viewHolder_small.item_small2_title = (TextView) view.findViewById(R.id.item_small2_title);
                    viewHolder_small.item_small2_date = (TextView) view.findViewById(R.id.item_small2_date);
                    viewHolder_small.item_small1_img = (ImageView) view.findViewById(R.id.item_small1_img);
                    viewHolder_small.item_small2_img = (ImageView) view.findViewById(R.id.item_small2_img);
                    viewHolder_small.item_small1_click = (TextView) view.findViewById(R.id.item_small1_click);
                    viewHolder_small.item_small2_click = (TextView) view.findViewById(R.id.item_small2_click);
                    viewHolder_small.item_small1_video = (ImageView) view.findViewById(R.id.item_small1_video);
                    viewHolder_small.item_small2_video = (ImageView) view.findViewById(R.id.item_small2_video);
                    viewHolder_small.item_img_small1_layout = (RelativeLayout) view.findViewById(R.id.item_img_small1_layout);
                    viewHolder_small.item_img_small2_layout = (RelativeLayout) view.findViewById(R.id.item_img_small2_layout);

                    view.setTag(viewHolder_small);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_type:
                    viewHolder_type = (ViewHolder_type) view.getTag();
                    break;
                case TYPE_big:
                    viewHolder_big = (ViewHolder_big) view.getTag();
                    break;
                case TYPE_normal:
                    viewHolder_normal = (ViewHolder_normal) view.getTag();
                    break;
                case TYPE_small:
                    viewHolder_small = (ViewHolder_small) view.getTag();
                    break;
            }
        }

        // One try covers all binding, so a missing key stops filling this row at that point, the
        // error is printed, and the partly filled view is still returned.
        try {
            if (listData.getJSONObject(position).getString("type").equals("type_name")) {

                // Unnamed sections hide the header text so the row shows no empty label.
                if (listData.getJSONObject(position).getString("name").isEmpty()) {
                    viewHolder_type.item_type_name.setVisibility(View.GONE);
                } else {
                    viewHolder_type.item_type_name.setVisibility(View.VISIBLE);
                }
                viewHolder_type.item_type_name.setText(listData.getJSONObject(position).getString("name"));

            } else if (listData.getJSONObject(position).getString("type").equals("big")) {
                Log.e("", "有大图的！" + position);
                viewHolder_big.item_big_title.setText(listData.getJSONObject(position).getString("title"));
                viewHolder_big.item_big_date.setText(listData.getJSONObject(position).getString("stime"));
                viewHolder_big.item_big_click.setText(listData.getJSONObject(position).getString("click"));
                // Resetting to the placeholder first means a reused view shows it, rather than the
                // previous row's picture, until ImageLoader sets this row's image.
                viewHolder_big.item_big_img.setImageResource(R.drawable.error_image_big);

                try {
                    // optString yields an empty string for an id not in clickLink, so unopened
                    // items get the dark colour; the normal and small branches use getString
                    // instead, whose exception for a missing id reaches the catch with the same
                    // dark result.
                    if (ApplicationApp.clickLink.optString(listData.getJSONObject(position).getString("id")).equals("1")) {
                        viewHolder_big.item_big_title.setTextColor(Color.parseColor("#a5a5a5"));
                    } else {
                        viewHolder_big.item_big_title.setTextColor(Color.parseColor("#333333"));
                    }
                } catch (Exception e) {
                    viewHolder_big.item_big_title.setTextColor(Color.parseColor("#333333"));
                }

                ImageLoader.setImageView("http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getString("litpic"), viewHolder_big.item_big_img, ApplicationApp.savePath, ApplicationApp.news_memorycache);
                // The listener captures position and reads listData only when tapped, so it uses
                // whatever row sits at that position at tap time, for example after setDataweblist
                // has replaced the data.
                viewHolder_big.newslist_item_big.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If any of url, title, click, stime, id or source is missing, the outer
                        // catch drops the tap silently and the callback is not called.
                        try {
                            String url = listData.getJSONObject(position).getString("url");
                            String title = listData.getJSONObject(position).getString("title");
                            String click = listData.getJSONObject(position).getString("click");
                            String pubdate = listData.getJSONObject(position).getString("stime");
                            String aid = listData.getJSONObject(position).getString("id");
                            String source = listData.getJSONObject(position).getString("source");

                            String imgpath = "";
                            String imgurl = "";
                            // For an item with a picture, imgpath is savePath + "/img/imgcache/" +
                            // the MD5 of litpic with the character 1 appended (string
                            // concatenation, not addition); an empty litpic leaves both imgpath
                            // and imgurl empty.
                            if (listData.getJSONObject(position).getString("litpic").length() > 0) {
                                imgpath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5(listData.getJSONObject(position).getString("litpic")) + 1;
                                imgurl = "http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getString("litpic");
                            }

                            try {
                                // isexter is true only when linktype is exactly "url"; a missing
                                // linktype throws, and the catch still opens the item with false.
                                if (listData.getJSONObject(position).getString("linktype").equals("url")) {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, true, imgpath, imgurl);
                                } else {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                }
                            } catch (Exception e) {
                                clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } else if (listData.getJSONObject(position).getString("type").equals("normal")) {
                viewHolder_normal.item_normal_title.setText(listData.getJSONObject(position).getString("title"));
                viewHolder_normal.item_normal_date.setText(listData.getJSONObject(position).getString("stime"));
                viewHolder_normal.item_normal_click.setText(listData.getJSONObject(position).getString("click"));
                try {
                    if (ApplicationApp.clickLink.getString(listData.getJSONObject(position).getString("id")).equals("1")) {
                        viewHolder_normal.item_normal_title.setTextColor(Color.parseColor("#a5a5a5"));
                    } else {
                        viewHolder_normal.item_normal_title.setTextColor(Color.parseColor("#333333"));
                    }
                } catch (Exception e) {
                    viewHolder_normal.item_normal_title.setTextColor(Color.parseColor("#333333"));
                }

                viewHolder_normal.item_normal_img.setImageResource(R.drawable.error_image_big);

                // Items without a picture hide both the image and its container; the else path
                // sets both visible again, which a reused view needs after showing an item without
                // a picture.
                if (listData.getJSONObject(position).getString("litpic").length() <= 0) {
                    viewHolder_normal.item_normal_img.setVisibility(View.GONE);
                    viewHolder_normal.item_img_normal_layout.setVisibility(View.GONE);
                } else {
                    viewHolder_normal.item_img_normal_layout.setVisibility(View.VISIBLE);
                    ImageLoader.setImageView("http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getString("litpic"), viewHolder_normal.item_normal_img, ApplicationApp.savePath, ApplicationApp.news_memorycache);
                    viewHolder_normal.item_normal_img.setVisibility(View.VISIBLE);
                }
                // Same tap handling as the large-image item, reading the same keys from this row.
                viewHolder_normal.newslist_item_normal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String url = listData.getJSONObject(position).getString("url");
                            String title = listData.getJSONObject(position).getString("title");
                            String click = listData.getJSONObject(position).getString("click");
                            String pubdate = listData.getJSONObject(position).getString("stime");
                            String aid = listData.getJSONObject(position).getString("id");
                            String source = listData.getJSONObject(position).getString("source");
                            String imgpath = "";
                            String imgurl = "";
                            if (listData.getJSONObject(position).getString("litpic").length() > 0) {
                                imgpath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5(listData.getJSONObject(position).getString("litpic")) + 1;
                                imgurl = "http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getString("litpic");
                            }
                            try {
                                if (listData.getJSONObject(position).getString("linktype").equals("url")) {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, true, imgpath, imgurl);
                                } else {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                }
                            } catch (Exception e) {
                                clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }
                });

            } else if (listData.getJSONObject(position).getString("type").equals("small")) {
                // Both halves are read from the nested small1 and small2 objects; a pair row built
                // by addDataweblist always has both, since it is created only when the second
                // small arrives.
                viewHolder_small.item_small1_title.setText(listData.getJSONObject(position).getJSONObject("small1").getString("title"));
                viewHolder_small.item_small1_date.setText(listData.getJSONObject(position).getJSONObject("small1").getString("stime"));
                viewHolder_small.item_small1_click.setText(listData.getJSONObject(position).getJSONObject("small1").getString("click"));

                try {
                    if (ApplicationApp.clickLink.getString(listData.getJSONObject(position).getJSONObject("small1").getString("id")).equals("1")) {
                        viewHolder_small.item_small1_title.setTextColor(Color.parseColor("#a5a5a5"));
                    } else {
                        viewHolder_small.item_small1_title.setTextColor(Color.parseColor("#333333"));
                    }
                } catch (Exception e) {
                    viewHolder_small.item_small1_title.setTextColor(Color.parseColor("#333333"));
                }

                viewHolder_small.item_small1_img.setImageResource(R.drawable.error_image_big);

                viewHolder_small.item_small2_title.setText(listData.getJSONObject(position).getJSONObject("small2").getString("title"));
                viewHolder_small.item_small2_date.setText(listData.getJSONObject(position).getJSONObject("small2").getString("stime"));
                viewHolder_small.item_small2_click.setText(listData.getJSONObject(position).getJSONObject("small2").getString("click"));

                viewHolder_small.item_small2_img.setImageResource(R.drawable.error_image_big);

                try {
                    if (ApplicationApp.clickLink.getString(listData.getJSONObject(position).getJSONObject("small2").getString("id")).equals("1")) {
                        viewHolder_small.item_small2_title.setTextColor(Color.parseColor("#a5a5a5"));
                    } else {
                        viewHolder_small.item_small2_title.setTextColor(Color.parseColor("#333333"));
                    }
                } catch (Exception e) {
                    viewHolder_small.item_small2_title.setTextColor(Color.parseColor("#333333"));
                }
                // Unlike the standard layout, both pair halves always request an image, with no
                // check for an empty litpic.
                ImageLoader.setImageView("http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getJSONObject("small1").getString("litpic"), viewHolder_small.item_small1_img, ApplicationApp.savePath, ApplicationApp.news_memorycache);
                ImageLoader.setImageView("http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getJSONObject("small2").getString("litpic"), viewHolder_small.item_small2_img, ApplicationApp.savePath, ApplicationApp.news_memorycache);
                viewHolder_small.newslist_item_small1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Remembers this half for setclicknum; the callback receives the pair
                            // row's position, which is the same for both halves, so this key is
                            // what tells them apart.
                            lastSmallKey = "small1";
                            String url = listData.getJSONObject(position).getJSONObject("small1").getString("url");
                            String title = listData.getJSONObject(position).getJSONObject("small1").getString("title");
                            String click = listData.getJSONObject(position).getJSONObject("small1").getString("click");
                            String pubdate = listData.getJSONObject(position).getJSONObject("small1").getString("stime");
                            String aid = listData.getJSONObject(position).getJSONObject("small1").getString("id");
                            String source = listData.getJSONObject(position).getJSONObject("small1").getString("source");
                            String imgpath = "";
                            String imgurl = "";
                            if (listData.getJSONObject(position).getJSONObject("small1").getString("litpic").length() > 0) {
                                imgpath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5(listData.getJSONObject(position).getJSONObject("small1").getString("litpic")) + 1;
                                imgurl = "http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getJSONObject("small1").getString("litpic");
                            }
                            try {
                                if (listData.getJSONObject(position).getJSONObject("small1").getString("linktype").equals("url")) {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, true, imgpath, imgurl);
                                } else {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                }
                            } catch (Exception e) {
                                clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                viewHolder_small.newslist_item_small2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Same as the first half, but records small2 and reads every field
                            // from the second nested object.
                            lastSmallKey = "small2";
                            String url = listData.getJSONObject(position).getJSONObject("small2").getString("url");
                            String title = listData.getJSONObject(position).getJSONObject("small2").getString("title");
                            String click = listData.getJSONObject(position).getJSONObject("small2").getString("click");
                            String pubdate = listData.getJSONObject(position).getJSONObject("small2").getString("stime");
                            String aid = listData.getJSONObject(position).getJSONObject("small2").getString("id");
                            String source = listData.getJSONObject(position).getJSONObject("small2").getString("source");
                            String imgpath = "";
                            String imgurl = "";
                            if (listData.getJSONObject(position).getJSONObject("small2").getString("litpic").length() > 0) {
                                imgpath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5(listData.getJSONObject(position).getJSONObject("small2").getString("litpic")) + 1;
                                imgurl = "http://" + ApplicationApp.ipAdd + listData.getJSONObject(position).getJSONObject("small2").getString("litpic");
                            }
                            try {
                                if (listData.getJSONObject(position).getJSONObject("small2").getString("linktype").equals("url")) {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, true, imgpath, imgurl);
                                } else {
                                    clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                }
                            } catch (Exception e) {
                                clicknews_item.clicknews(url, title, click, pubdate, aid, source, position, false, imgpath, imgurl);
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    //        开启新闻的回调
    public interface clicknews_item {
        void clicknews(String url, String title, String click, String date, String id, String source, int clickitem, boolean isexter, String imgpath, String imgurl);
    }
}
