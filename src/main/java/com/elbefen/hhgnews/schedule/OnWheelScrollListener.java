/*
 * Callbacks a wheel reports when a scroll starts and when it finishes.
 */
package com.elbefen.hhgnews.schedule;

public interface OnWheelScrollListener {
       
    void onScrollingStarted(WheelView wheel);
    
    void onScrollingFinished(WheelView wheel);
}
