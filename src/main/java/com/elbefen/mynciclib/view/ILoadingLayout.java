/*
 * Sets the labels of a loading indicator for the pull, release, refreshing and last-updated
 * states, plus its drawable and text typeface.
 */
package com.elbefen.mynciclib.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
    void setLastUpdatedLabel(CharSequence lastUpdatedLabel);

	void setLoadingDrawable(Drawable d);

	void setTextTypeface(Typeface tf);

}
