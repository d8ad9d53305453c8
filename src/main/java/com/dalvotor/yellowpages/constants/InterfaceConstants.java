/*
 * Builds every server endpoint by appending a path to URL_ROOT, so all requests share one base
 * that a system property can change. The only address built at call time is getAlipayUrl, which
 * adds the city, the price figures and the stored token and device id as URL-encoded query
 * parameters. The helper root runs while the class loads, and encode runs on each payment call.
 */
package com.dalvotor.yellowpages.constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;

/**
 * 服务器接口地址。
 * The server root comes from the System property "yellowpages.server" (default
 * "http://localhost:8080/") and always ends with '/'. Every address is read once, when this class
 * is loaded.
 */
public class InterfaceConstants {

	/** 服务器根地址 */
	public static final String URL_ROOT = root(System.getProperty("yellowpages.server", "http://localhost:8080/"));

	// 账户
	public static final String LOGIN = URL_ROOT + "user/login";
	public static final String REGISTER = URL_ROOT + "user/register";
	public static final String LOGOUT = URL_ROOT + "user/logout";
	public static final String ALT_PASSWORD = URL_ROOT + "user/alt_password";
	/** 获取短信验证码（找回密码） */
	public static final String IDENTIFY_CODE = URL_ROOT + "user/identify_code";
	/** 用验证码重设密码 */
	public static final String GET_PASSWORD = URL_ROOT + "user/get_password";
	public static final String ALT_USER_INFO = URL_ROOT + "user/alt_info";
	public static final String GET_USER_BASE_INFO = URL_ROOT + "user/base_info";
	/** 激活码验证 */
	public static final String VERIFY_CODE = URL_ROOT + "user/verify_code";

	// 城市、行业、历史
	public static final String CITY_LIST = URL_ROOT + "city/list";
	public static final String ADD_SCAN_CITY = URL_ROOT + "city/add_scan";
	public static final String GET_INDUSTRIES = URL_ROOT + "industry/list";
	public static final String GET_HISTORY = URL_ROOT + "history/list";
	public static final String DEL_HISTORY = URL_ROOT + "history/del";

	// 企业
	public static final String GET_COMPANY_LIST = URL_ROOT + "company/list";
	public static final String COMPANY_NAME_SEARCH = URL_ROOT + "company/name_search";
	public static final String GET_COMPANT_DETAIL = URL_ROOT + "company/detail";

	// 客户（收藏、已联系、待联系）及对企业的操作
	public static final String GET_FAVRITE_LIST = URL_ROOT + "client/favorite_list";
	public static final String COMPANY_LINKED_LIST = URL_ROOT + "client/linked_list";
	public static final String COMPANY_TO_LINK_LIST = URL_ROOT + "client/to_link_list";
	public static final String OPERATE_USER_COLLECT = URL_ROOT + "client/collect";
	public static final String OPERATE_USER_MOBILE = URL_ROOT + "client/mobile";
	public static final String OPERATE_USER_REMARK = URL_ROOT + "client/remark";
	/** 报备（标记已联系） */
	public static final String REMARK_CALLED = URL_ROOT + "client/called";
	public static final String OPERATE_USER_REMIND = URL_ROOT + "client/remind";
	public static final String GET_REMIND = URL_ROOT + "client/remind_list";

	// 客服、反馈、版本
	public static final String GET_CHAT_LIST = URL_ROOT + "chat/list";
	public static final String SEND_CHAT = URL_ROOT + "chat/send";
	/** No query string: SuggestionActivity appends "?username=". */
	public static final String FEED_BACK = URL_ROOT + "feedback";
	public static final String UPDATE_VERSION = URL_ROOT + "version/update";

	/** 支付页面 */
	private static final String PAY_ALIPAY = URL_ROOT + "pay/alipay";

	/**
	 * 支付页面地址。
	 * The user is named by the stored token and device id, since the caller passes none.
	 */
	public static String getAlipayUrl(String cityCode, int price, int quantity, int total) {
		BaseApplication app = BaseApplication.getInstance();
		// Price, quantity and total go in as plain integers, and the string values are encoded.
		// Example: city "a b", price 10, quantity 2 and total 20 give PAY_ALIPAY +
		// "?city=a+b&price=10&quantity=2&total=20&token=…&imei=…". Token and imei are read from
		// shared preferences on every call, and each is "" when absent.
		return PAY_ALIPAY + "?city=" + encode(cityCode) + "&price=" + price + "&quantity=" + quantity
				+ "&total=" + total
				+ "&token=" + encode(SharedPreferenceUtil.getSharedStringData(app, "sp_user_token", ""))
				+ "&imei=" + encode(SharedPreferenceUtil.getSharedStringData(app, "sp_user_imei", ""));
	}

	private static String root(String url) {
		// Appends "/" only when it is missing, so "srv" becomes "srv/" and "srv/" stays as it is;
		// paths can then be joined without a separator.
		return url.endsWith("/") ? url : url + "/";
	}

	private static String encode(String value) {
		try {
			// Null becomes the empty string, and spaces become "+", as URLEncoder does for form
			// encoding.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this branch is not expected to run; if it did,
			// the parameter would be empty.
			return "";
		}
	}
}
