package com.elbefen.hhgnews.newslist;

/**
 * 网页信息
 */
public class WebDataContent {
	//数据
	public String url="";//网址
	public String data="";//数据
	public String encodetype="";//编码方法
	
	/**
	 * Holder for the final URL, the body text and the charset name used to decode it.
	 */
	public WebDataContent(String url,String data ,String encodetype)
	{
		this.url=url;
		this.data=data;
		this.encodetype=encodetype;
	}
}
