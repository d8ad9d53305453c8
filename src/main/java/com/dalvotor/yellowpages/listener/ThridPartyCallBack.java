package com.dalvotor.yellowpages.listener;

/**
 * Empty default bodies let a caller override only the login overload or the share callback it
 * uses.
 */
public abstract class ThridPartyCallBack {
    /**
     * 登录回调1
     *
     * @param openid
     */
    public void loginCallBack(String openid) {

    }

    /**
     * 登录回调2
     *
     * @param openid
     * @param name
     * @param sex
     * @param headUrl
     */
    public void loginCallBack(String openid, String name, String sex, String headUrl) {

    }

    /**
     * 分享回调
     */
    public void doShareCallBack() {

    }

}
