/*
 * Main screen that hosts three tab fragments in main_content, switched by the bottom RadioGroup.
 * onCheckedChanged maps the checked id to an index. showTab then either adds that tab's fragment
 * on first use, tagged from TAGS, or shows it, and hides the others. onCreate and onNewIntent both
 * pass the intent to handleIntent, which may jump to the home tab or open a version dialog whose
 * confirm button starts VersionUpdateService.
 */
package com.dalvotor.yellowpages.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.dalvotor.yellowpages.BaseActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.VersionEntity;
import com.dalvotor.yellowpages.fragment.ClientFragment;
import com.dalvotor.yellowpages.fragment.PersonalCenterFragment;
import com.dalvotor.yellowpages.fragment.TwoPanelsFragment;
import com.dalvotor.yellowpages.manager.VersionUpdateManager;
import com.dalvotor.yellowpages.service.VersionUpdateService;
import com.dalvotor.yellowpages.utils.AlarmUtil;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.view.VersionUpdateDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 主页：底部三个标签（首页、客户、个人中心），fragment用show/hide切换以保留各自状态；右上角进入搜索
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener {
	/**各标签fragment的tag，与底部标签顺序一致*/
	private static final String[] TAGS = { "home", "client", "personal" };

	@ViewInject(R.id.main_rg_tab)
	private RadioGroup mRgTab;
	@ViewInject(R.id.main_iv_search)
	private ImageView mIvSearch;

	/**已创建的标签fragment，未打开过的为null*/
	private Fragment[] mFragments = new Fragment[TAGS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 恢复时取回FragmentManager保存的fragment，避免重复添加
		for (int i = 0; i < TAGS.length; i++) {
			mFragments[i] = getSupportFragmentManager().findFragmentByTag(TAGS[i]);
		}
		mRgTab.setOnCheckedChangeListener(this);
		mIvSearch.setOnClickListener(this);
		// The listener is set before this call so that the check reaches onCheckedChanged and
		// shows the home tab.
		mRgTab.check(R.id.main_tab_home);

		// 自动检查版本，并定时启动数据、提醒服务
		new VersionUpdateManager(mContext).checkVersion();
		AlarmUtil.addDataAlarm(mContext);
		AlarmUtil.resetAlarm(mContext);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent, which is the one handleIntent edits.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 处理登录、注册、选城市、缴费、激活及推送带来的参数
	 * @param intent intent
	 */
	private void handleIntent(Intent intent) {
		// Either flag forces the home tab; without them the current tab stays.
		if (intent.getBooleanExtra("to_home_page", false)
				|| intent.getBooleanExtra("new_account", false)) {
			mRgTab.check(R.id.main_tab_home);
		}
		VersionEntity version = (VersionEntity) intent.getSerializableExtra("version_update");
		if (version != null) {
			// 只提示一次，重建时不再弹出
			intent.removeExtra("version_update");
			showUpdateDialog(version);
		}
	}

	/**
	 * 弹出推送来的新版本，确认后下载
	 * @param version 版本信息
	 */
	private void showUpdateDialog(final VersionEntity version) {
		String remark = version.getRemark();
		final VersionUpdateDialog dialog = new VersionUpdateDialog(mContext);
		dialog.setTitle("发现新版本");
		// Each "|" in the remark becomes a line break, so "a|b" shows as two lines; a null or
		// empty remark leaves only the heading.
		dialog.setContent("更新内容：\n" + (StringUtil.isEmpty(remark) ? "" : remark.replace("|", "\n")));
		dialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If CommonMethodUtil.isServiceWorked reports VersionUpdateService by class name,
				// only a toast is shown and no second download is started; the dialog closes
				// either way.
				if (CommonMethodUtil.isServiceWorked(VersionUpdateService.class.getName())) {
					showToast("正在下载中···");
				} else {
					Intent intent = new Intent(mContext, VersionUpdateService.class);
					intent.putExtra("url", version.getUrl());
					intent.putExtra("version_name", version.getVersion());
					startService(intent);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.main_tab_home:
			showTab(0);
			break;
		case R.id.main_tab_client:
			showTab(1);
			break;
		case R.id.main_tab_personal:
			showTab(2);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示第index个标签，首次显示时创建，其余隐藏
	 * @param index 标签序号
	 */
	private void showTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TAGS.length; i++) {
			if (i == index) {
				if (mFragments[i] == null) {
					// The index picks the fragment: 0 is TwoPanelsFragment, 1 is ClientFragment, 2
					// is PersonalCenterFragment. Example: the first switch from tab 0 to tab 2
					// hides fragment 0, skips the null slot 1 and adds a new fragment 2 tagged
					// "personal".
					mFragments[i] = i == 0 ? new TwoPanelsFragment()
							: i == 1 ? new ClientFragment() : new PersonalCenterFragment();
					ft.add(R.id.main_content, mFragments[i], TAGS[i]);
				} else {
					ft.show(mFragments[i]);
				}
			} else if (mFragments[i] != null) {
				ft.hide(mFragments[i]);
			}
		}
		// commitAllowingStateLoss lets the switch go through even after state has been saved, such
		// as when onNewIntent arrives with to_home_page; a change made then may be lost if the
		// activity is recreated.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_iv_search) {
			startActivity(new Intent(mContext, SearchActivity.class));
		}
	}
}
