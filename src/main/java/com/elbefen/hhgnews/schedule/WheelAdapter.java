/*
 * Gives a wheel its item count, each item string by index, and a maximum length.
 */
package com.elbefen.hhgnews.schedule;

public interface WheelAdapter {
    
    int getItemsCount();
 
    String getItem(int index);
    
    int getMaximumLength();
}
