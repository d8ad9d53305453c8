package com.dalvotor.yellowpages.listener;

/**
 * ListView Item的侧滑监听
 */
public interface OnListViewSlideListener {
    /**
     * 向左侧滑
     */
    public static final int STATE_SLIDE2LEFT = 0;
    /**
     * 向右侧滑
     */
    public static final int STATE_SLIDE2RIGHT = 1;
    /**
     * 侧滑复原
     */
    public static final int STATE_CLOSE = 2;

    /**
     * @param state :可取值为STATE_SLIDE2LEFT、STATE_SLIDE2RIGHT、STATE_CLOSE
     * @param position :列表项位置
     */
    void onSlide(int state, int position);

}
