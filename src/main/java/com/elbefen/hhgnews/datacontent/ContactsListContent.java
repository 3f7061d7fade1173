/*
 * Holds one contact's fields in memory; the constructor sets all of them except online, which
 * starts false and changes only through setOnline. id has no setter, so it stays fixed, while the
 * other fields can be edited in place. getLetter derives the A-Z index key from the stored pinyin
 * text, and getAllLetter returns that text unchanged.
 */
package com.elbefen.hhgnews.datacontent;

/**
 * One contact, as stored in the MsgUserInf table. letter holds the whole pinyin head of the
 * name; getLetter gives its first letter for the A-Z index ("?" when it is no letter).
 */
public class ContactsListContent {

	/**
	 * Contact id, set once by the constructor and never changed.
	 */
	private long id = 0;
	/**
	 * Whole pinyin text; setLetter can replace it, and it is null if a caller passes null.
	 */
	private String letter = "";
	private String phone = "";
	private String loginname = "";
	private String groupname = "";
	private long groupid = 0;
	private String rolename = "";
	private long roleid = 0;
	private String faceurl = "";
	private String sex = "";
	private String workphone = "";
	private String birthday = "";
	private String address = "";
	private String qq = "";
	private String email = "";
	private String remark = "";
	private String hash = "";
	private String isparty = "";
	/**
	 * Sort value; it is only stored here, and this class orders nothing by it.
	 */
	private int myorder = 0;
	private String other = "";
	/**
	 * Not a constructor argument, so every new contact starts offline until setOnline(true).
	 */
	private boolean online = false;

	public ContactsListContent(long id,String letter,String phone,String loginname,String groupname,long groupid,String rolename,long roleid,String faceurl,String sex,String workphone,String birthday,String address,String qq,String email,String remark,String hash,String isparty,int myorder,String other){
		this.id = id;
		this.letter = letter;
		this.phone = phone;
		this.loginname = loginname;
		this.groupname = groupname;
		this.groupid = groupid;
		this.rolename = rolename;
		this.roleid = roleid;
		this.faceurl = faceurl;
		this.sex = sex;
		this.workphone = workphone;
		this.birthday = birthday;
		this.address = address;
		this.qq = qq;
		this.email = email;
		this.remark = remark;
		this.hash = hash;
		this.isparty = isparty;
		this.myorder = myorder;
		this.other = other;
	}

	public long getId() {
		return id;
	}

	/**
	 * Example: "zhangsan" gives "Z", "li" gives "L", and "3abc" or "" give "?". Only the first
	 * character counts, and it is upper-cased before the range check, so lower-case pinyin still
	 * files under its letter.
	 */
	public String getLetter() {
		// A null or empty letter goes straight to "?".
		if (letter != null && letter.length() > 0) {
			String first = letter.substring(0, 1).toUpperCase();
			// A character outside A-Z after upper-casing, such as a digit or a Chinese character,
			// falls through to "?".
			if (first.charAt(0) >= 'A' && first.charAt(0) <= 'Z') {
				return first;
			}
		}
		return "?";
	}

	public String getAllLetter() {
		// Returns the stored text as it is, without the upper-casing or the "?" fallback of
		// getLetter.
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public long getGroupid() {
		return groupid;
	}

	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}

	public String getRolename() {
		return rolename;
	}

	public void setRolename(String rolename) {
		this.rolename = rolename;
	}

	public long getRoleid() {
		return roleid;
	}

	public void setRoleid(long roleid) {
		this.roleid = roleid;
	}

	public String getFaceurl() {
		return faceurl;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getWorkphone() {
		return workphone;
	}

	public void setWorkphone(String workphone) {
		this.workphone = workphone;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getIsparty() {
		return isparty;
	}

	public void setIsparty(String isparty) {
		this.isparty = isparty;
	}

	public int getMyorder() {
		return myorder;
	}

	public void setMyorder(int myorder) {
		this.myorder = myorder;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		// The only field outside the constructor's set; changing it touches nothing else.
		this.online = online;
	}
}
