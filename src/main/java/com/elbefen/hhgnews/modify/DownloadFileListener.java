/*
 * Progress callback base; downLoadNotify receives the current count and does nothing unless
 * overridden.
 */
package com.elbefen.hhgnews.modify;

public abstract class DownloadFileListener {
	
	public void downLoadNotify(long currentNumber) {
		
	};

}
