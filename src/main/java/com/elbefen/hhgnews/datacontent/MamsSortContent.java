package com.elbefen.hhgnews.datacontent;

/**
 * Pairs a MamsContent with an integer sort key. The content is kept by reference, not copied.
 */
public class MamsSortContent {

	private int sort = -1;
	
	private MamsContent datacon = null;
	
	public MamsSortContent(int sort,MamsContent datacon){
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
	public MamsContent getDatacon() {
		return datacon;
	}

	/**
	 * @param datacon the datacon to set
	 */
	public void setDatacon(MamsContent datacon) {
		this.datacon = datacon;
	}
	
}
