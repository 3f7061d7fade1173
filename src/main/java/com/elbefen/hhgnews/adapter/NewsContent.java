/*
 * Holds one pushed news item as read from storage; only its read flag can change after
 * construction.
 */
package com.elbefen.hhgnews.adapter;

/**
 * 推送新闻 (one row of the hhgNews table)
 */
public class NewsContent {

	private long newsid;

	private String title;

	private String description;

	/**
	 * Push time as a number, unlike pubdate, which is kept as text.
	 */
	private long pushtime;

	private String imgurl;

	private String click;

	private String pubdate;

	private String url;

	private String source;

	/**
	 * -1 unread, 1 read
	 */
	private int isread;

	private String other;

	public NewsContent(long newsid, String title, String description, long pushtime, String imgurl, String click, String pubdate, String url,
			String source, int isread, String other) {
		this.newsid = newsid;
		this.title = title;
		this.description = description;
		this.pushtime = pushtime;
		this.imgurl = imgurl;
		this.click = click;
		this.pubdate = pubdate;
		this.url = url;
		this.source = source;
		this.isread = isread;
		this.other = other;
	}

	public long getNewsid() {
		return newsid;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getPushtime() {
		return pushtime;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getClick() {
		return click;
	}

	public String getPubdate() {
		return pubdate;
	}

	public String getUrl() {
		return url;
	}

	public String getSource() {
		return source;
	}

	public int getIsread() {
		return isread;
	}

	/**
	 * The only setter; it changes this object alone, and nothing in this class writes the value
	 * back to the table.
	 */
	public void setIsread(int isread) {
		this.isread = isread;
	}

	public String getOther() {
		return other;
	}
}
