package com.dalvotor.yellowpages.listener;

/**
 * 下拉刷新、上拉加载监听回调
 */
public interface OnRefreshListener {

    /**
     * 上拉加载
     */
    void onLoadingMore();

    /**
     * 下拉刷新
     */
    void onDownPullRefresh();

}
