/*
 * Callback pair for a scroll state, reported while scrolling and when it stops.
 */
package com.dalvotor.yellowpages.listener;

public interface OnScrollStateChangedListener {
    void onScrollIng(int state);

    void onScrollStoped(int state);
}
