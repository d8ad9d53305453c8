package com.dalvotor.yellowpages.listener;

/**
 * Empty default bodies let a dialog caller override only the callbacks it needs.
 */
public abstract class OnDialogCallBackListener {
    /**
     * 添加备注回调
     *
     * @param content :
     * @param isCheck :
     */
    public void onDiaCallBackAddRemark(String content, boolean isCheck) {

    }

    /**
     * 定时是否不再提醒
     *
     * @param isCheck :
     */
    public void onDiaCallBackAddRemarkIsCheck(boolean isCheck) {

    }


    /**
     * 添加链接
     *
     * @param name :
     * @param tel :
     */
    public void onDiaCallBackAddLink(String name, String tel) {

    }


}
