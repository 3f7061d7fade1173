package com.elbefen.hhgnews.datacontent;

/**
 * Pairs a ContactsGroupContent with an integer sort key. The group is kept by reference, not
 * copied.
 */
public class ContactsSortContent {

	private int sort = -1;
	
	private ContactsGroupContent datacon = null;
	
	public ContactsSortContent(int sort,ContactsGroupContent datacon){
		this.sort = sort;
		this.datacon = datacon;
	}

	/**
	 * @return the sort
	 */
	public int getSort() {
		return sort;
	}

	/**
	 * @param sort the sort to set
	 */
	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * @return the datacon
	 */
	public ContactsGroupContent getDatacon() {
		return datacon;
	}

	/**
	 * @param datacon the datacon to set
	 */
	public void setDatacon(ContactsGroupContent datacon) {
		this.datacon = datacon;
	}
	
}
