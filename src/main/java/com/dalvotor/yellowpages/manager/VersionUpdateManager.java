package com.dalvotor.yellowpages.manager;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.FileEntity;
import com.dalvotor.yellowpages.entity.VersionEntity;
import com.dalvotor.yellowpages.service.DataService;
import com.dalvotor.yellowpages.service.VersionUpdateService;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.dalvotor.yellowpages.view.VersionUpdateDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the latest app version, with the current city code. On success it starts
 * DataService with the returned data version, stores the company count and broadcasts it, and
 * shows an update dialog when the server version is newer. The dialog's confirm button starts
 * VersionUpdateService unless that service is already running. isShowProgress, set by the
 * two-argument constructor, controls both the loading dialog and the "already latest" toast.
 */
public class VersionUpdateManager {
    private Context mContext;
    private Boolean isShowProgress = false;
    /**
     * Created only by the two-argument constructor; with the one-argument constructor it stays
     * null.
     */
    private LoadingDialog mLoadingDialog;

    public VersionUpdateManager(Context mContext) {
        super();
        this.mContext = mContext;
    }

    public VersionUpdateManager(Context mContext, Boolean isShowProgress) {
        super();
        this.mContext = mContext;
        this.isShowProgress = isShowProgress;
        mLoadingDialog = new LoadingDialog(mContext);
    }

    public void checkVersion() {
        Map<String, String> map = new HashMap<String, String>();
        // The city code comes from DataManager, which may fill it from the first data city.
        map.put("detail", "1");
        map.put("localcity", DataManager.getInstance().getFirstDataCityCode());

        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>(

        ) {
            @Override
            public void onSuccessed(ResponseInfo<String> responseInfo) {
                // Null check needed because the one-argument constructor never creates the dialog.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                VersionEntity ve = new VersionEntity();
                Gson gson = new Gson();
                ve = gson.fromJson(responseInfo.result, VersionEntity.class);

                String oldVersion = CommonMethodUtil.getCurrentAppVersion(mContext);
                String newVersion = ve.getVersion();
                String url = ve.getUrl();
                String remark = ve.getRemark();
                MyLog.d("000", "url = " + url);

                // 启动数据服务
                Intent service = new Intent(mContext, DataService.class);
                // DataService is started on every successful check, whether or not a newer app
                // version exists.
                service.putExtra("version", ve.getDataVersion());
                mContext.startService(service);

                // Parts are compared as numbers, so "1.10" counts as newer than "1.9".
                if (CommonMethodUtil.compareVersion(newVersion, oldVersion) > 0) {
                    // 有新版本
                    MyLog.d("000", "有新版本");
                    // Stored before the dialog is shown, so it is kept even when the app is in the
                    // background and no dialog appears.
                    SharedPreferenceUtil.setSharedStringData(mContext, "sp_new_version", newVersion);
                    showUpdateDialog(newVersion, url, remark, ve.getFileInfo());
                } else {
                    // Silent checks (isShowProgress false) show nothing when the app is already
                    // current.
                    if (isShowProgress) {
                        ToastUtil.showToast(mContext, "当前为最新版本");
                    }
                }

                //保存最新版本企业数
                SharedPreferenceUtil.setSharedIntData(mContext, "sp_city_copany_count", ve.getAlltotal());
                //发送广播刷新企业数
                mContext.sendBroadcast(new Intent("com.dalvotor.yellowpages.company.total"));
            }

            @Override
            public void onFailed(HttpException exception, String reason) {
                ToastUtil.showToast(mContext, "获取版本信息失败");
            }
        };
        // The loading dialog is attached to the request only for progress-showing checks.
        if (isShowProgress) {
            callBack.setProgressDialog(mLoadingDialog);
        }
        HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.UPDATE_VERSION, map, callBack);
    }

    /**
     * 弹出更新对话框
     */
    private void showUpdateDialog(final String newVersion, final String url, String remark, FileEntity fileInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("更新内容：").append("\n");
        String[] content = null;
        // The remark is split on "|" and the parts are joined with newlines, e.g. "Fix A|Fix B"
        // gives the header line, then "Fix A", then "Fix B", with no trailing newline.
        if (!StringUtil.isEmpty(remark)) {
            // The bar is escaped because split takes a regular expression, in which a bare "|" is
            // alternation.
            content = remark.split("\\|");
        }
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                if (i == content.length - 1) {
                    sb.append(content[i]);
                } else {
                    sb.append(content[i]).append("\n");
                }
            }
        }
        final VersionUpdateDialog dialog = new VersionUpdateDialog(mContext);
        dialog.setTitle("发现新版本");
        dialog.setContent(sb.toString());
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running download service blocks a second start; the user gets a toast instead.
                if (CommonMethodUtil.isServiceWorked(VersionUpdateService.class.getName())) {
                    ToastUtil.showToast(mContext, "正在下载中···");
                } else {
                    Intent intent = new Intent(mContext, VersionUpdateService.class);
                    intent.putExtra("url", url);
                    intent.putExtra("version_name", newVersion);
                    mContext.startService(intent);
                }

                // Closes the dialog on both paths, download started or already running.
                dialog.dismiss();
            }
        });

        // When the app is in the background the dialog is never shown, and the next check has to
        // offer it again.
        if (!CommonMethodUtil.isBackground(mContext)) {
            dialog.show();
        }
    }
}
