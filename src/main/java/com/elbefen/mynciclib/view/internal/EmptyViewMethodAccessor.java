/*
 * Declares a public setter and an internal setter for the empty View.
 */
package com.elbefen.mynciclib.view.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
	
	public void setEmptyView(View emptyView);
	
	public void setEmptyViewInternal(View emptyView);
}
