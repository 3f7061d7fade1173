package com.elbefen.hhgnews.datacontent;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * ContentTab字段
 * 
 */
public class MsgSendContent implements Serializable {

	/**
	 * Fixed at 1. An incompatible field change needs a new value, or old serialized objects will
	 * fail or load wrongly.
	 */
	private static final long serialVersionUID = 1L;

	private long id; // 保存时的唯一ID
	
	private String fromid;

	/**
	 * 群发的用户数组
	 */
	private transient JSONArray address;

	/**
	 * 发送信息名字
	 */
	private String name;

	/**
	 * 信息类型
	 */
	private String msgtype;

	/**
	 * 发送方式 展示信息 发送邮件、短信等
	 */
	private int sendtype;

	/**
	 * 发送时间
	 */
	private long time;
	
	/**
	 * 发送内容
	 */
	private String content;
	
	/**
	 * 发送回复项
	 */
	private String retype;
	
	/**
	 * 联系人电话簿联系人组JSON
	 */
	private String sendgroup;
	
	/**
	 * 联系人电话簿上一页
	 */
	private String facepath;
	
	/**
	 * 附件uuid
	 */
	private String encode;
	
	/**
	 * 是否有附件
	 */
	private int filehas;
	
	/**
	 * 附件大小
	 */
	private int filesize;
	
	/**
	 * 是否已读(满意度参数)
	 */
	private int isread;
	
	/**
	 * 其他信息(只做为发满意度回复包的参数使用)
	 */
	private String mlother;
	
	/**
	 * 构造函数
	 * @param id
	 * @param fromid
	 * @param sendtype
	 * @param msgtype
	 * @param time
	 * @param address
	 * @param name
	 * @param sendgroup
	 * @param facepath
	 * @param retype
	 * @param content
	 * @param isread
	 */
	public MsgSendContent(long id, String fromid,int sendtype, String msgtype,long time, JSONArray address,String name,String retype,String sendgroup,String content,int filehas,int filesize,String facepath,String encode,int isread,String mlother) {
		// The real argument order is id, fromid, sendtype, msgtype, time, address, name, retype,
		// sendgroup, content, filehas, filesize, facepath, encode, isread, mlother. Neighbouring
		// Strings and ints can be swapped without a compile error, so match callers against this
		// list.
		this.id = id;
		this.fromid = fromid;
		this.address = address;
		this.name = name;
		this.msgtype = msgtype;
		this.sendtype = sendtype;
		this.time = time;
		this.content = content;
		this.filehas = filehas;
		this.filesize = filesize;
		this.retype = retype;
		this.sendgroup = sendgroup;
		this.facepath = facepath;
		this.encode = encode;
		this.isread = isread;
		this.mlother = mlother;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the msgtype
	 */
	public String getMsgtype() {
		return msgtype;
	}

	/**
	 * @param msgtype
	 *            the msgtype to set
	 */
	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	/**
	 * @return the sendtype
	 */
	public int getSendtype() {
		return sendtype;
	}

	/**
	 * @param sendtype
	 *            the sendtype to set
	 */
	public void setSendtype(int sendtype) {
		this.sendtype = sendtype;
	}

	
	/**
	 * @return the encode
	 */
	public String getEncode() {
		return encode;
	}

	/**
	 * @param encode the encode to set
	 */
	public void setEncode(String encode) {
		this.encode = encode;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the fromid
	 */
	public String getFromid() {
		return fromid;
	}

	/**
	 * @param fromid the fromid to set
	 */
	public void setFromid(String fromid) {
		this.fromid = fromid;
	}

	/**
	 * @return the filehas
	 */
	public int getFilehas() {
		return filehas;
	}

	/**
	 * @param filehas the filehas to set
	 */
	public void setFilehas(int filehas) {
		this.filehas = filehas;
	}
	
	/**
	 * @return the filesize
	 */
	public int getFilesize() {
		return filesize;
	}

	/**
	 * @param filesize the filesize to set
	 */
	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}


	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the sendgroup
	 */
	public String getSendgroup() {
		return sendgroup;
	}
	
	/**
	 * @return the facepath
	 */
	public String getFacepath() {
		return facepath;
	}

	/**
	 * @param facepath the facepath to set
	 */
	public void setFacepath(String facepath) {
		this.facepath = facepath;
	}

	/**
	 * @param sendgroup the sendgroup to set
	 */
	public void setSendgroup(String sendgroup) {
		this.sendgroup = sendgroup;
	}


	
	/**
	 * @return the address
	 */
	public JSONArray getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(JSONArray address) {
		this.address = address;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * @return the retype
	 */
	public String getRetype() {
		return retype;
	}

	/**
	 * @param retype the retype to set
	 */
	public void setRetype(String retype) {
		this.retype = retype;
	}

	/**
	 * @return the isread
	 */
	public int getIsread() {
		return isread;
	}

	/**
	 * @param isread the isread to set
	 */
	public void setIsread(int isread) {
		this.isread = isread;
	}

	/**
	 * @return the mlother
	 */
	public String getmlOther() {
		return mlother;
	}

	/**
	 * @param mlother the mlother to set
	 */
	public void setmlOther(String mlother) {
		this.mlother = mlother;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(address == null ? null : address.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String json;
		try {
			json = (String) in.readObject();
		} catch (OptionalDataException e) {
			json = null;
		}
		try {
			address = json == null ? null : new JSONArray(json);
		} catch (JSONException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
	
}
