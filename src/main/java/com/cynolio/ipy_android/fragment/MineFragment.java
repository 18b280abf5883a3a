/*
 * Drives the "mine" tab: a header with the user's name, photo, score and real-name status; a fixed
 * grid of eight shortcut tiles; and rows for coupons, privacy policy, clearing the cache and
 * logging out. onCreateView looks up the views, and each onResume redraws them from the login
 * state held in OA. It asks the server for the score and the verification status when there is a
 * token, and rebuilds the grid list. Network answers are parsed and then applied to the views on
 * the UI thread. Logging out clears the stored credentials, redraws the logged-out look and
 * requests a temporary token.
 */
package com.cynolio.ipy_android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.GuideActivity;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.entity.WorkMoudle;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.view.CircleImageView;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment  extends Fragment implements View.OnClickListener{
	public static final String TAG = "MineFragment";
	private boolean isHidden = false;
	/**
	 * Set to the host activity in onCreateView; later used for toasts and for starting the login
	 * screen.
	 */
	public Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		// mContext must be set before the init calls, because the click and network handlers read
		// it.
		mContext = getActivity();
		// The header views must be looked up here, before onResume runs, since onResume and the
		// network callbacks write to them without null checks.
		initMyInfoView(view);
		initGridView(view);
		return view;
	}

	// 我的信息
	private LinearLayout myInfo;
	private LinearLayout scoreView;
	private TextView myScore;
	private TextView name;
	private CircleImageView photo;
	private TextView toLogin;
	private LinearLayout confirm;
	private LinearLayout hasConfirm;
	private LinearLayout needConfirm;
	private LinearLayout inConfirm;
	private LinearLayout logout;
	private LinearLayout myQuan;
	private LinearLayout yisizhengce;
	public void initMyInfoView(View view){
		myInfo = (LinearLayout) view.findViewById(R.id.my_info);
		// The header height follows the screen width at a fixed ratio, e.g. 1080 px wide gives
		// (int)(1080 / 1.88) = 574 px. The cast on the next line requires my_info to sit inside a
		// RelativeLayout.
		int height = (int) (getResources().getDisplayMetrics().widthPixels /1.88);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myInfo.getLayoutParams();
		params.height = height;
		myInfo.setLayoutParams(params);

		scoreView = (LinearLayout) view.findViewById(R.id.score);
		myScore = (TextView) view.findViewById(R.id.my_score);
		name = (TextView) view.findViewById(R.id.user_name);
		photo = (CircleImageView) view.findViewById(R.id.user_photo);
		toLogin =(TextView) view.findViewById(R.id.to_login);
		toLogin.setOnClickListener(this);
		confirm =(LinearLayout) view.findViewById(R.id.confirm);
		hasConfirm = (LinearLayout) view.findViewById(R.id.has_confirm);
		hasConfirm.setOnClickListener(this);
		needConfirm =(LinearLayout) view.findViewById(R.id.need_confirm);
		needConfirm.setOnClickListener(this);
		inConfirm  = (LinearLayout) view.findViewById(R.id.in_confirm);
		inConfirm .setOnClickListener(this);
		// clearCache is declared further down the class but is assigned here with the other rows.
		clearCache = (LinearLayout) view.findViewById(R.id.clear_cache);
		clearCache.setOnClickListener(this);
		logout = (LinearLayout) view.findViewById(R.id.logout);
		logout.setOnClickListener(this);
		myQuan = (LinearLayout) view.findViewById(R.id.my_youhuiquan);
		myQuan.setOnClickListener(this);
		yisizhengce= (LinearLayout) view.findViewById(R.id.yinsizhengce);
		yisizhengce.setOnClickListener(this);
	}

	// 更多功能grid view
	private GridView gridView;
	private ImageView workIcon;
	private TextView workText;
	/**
	 * Working list that getGridData clears and refills on every onResume; the adapter reads the
	 * snapshot in myGridList instead.
	 */
	final ArrayList<WorkMoudle> gridList  = new ArrayList<>();

	private void initGridView(View view){
		gridView = (GridView) view.findViewById(R.id.mine_grid_view);
		// Tile taps are registered, but the handler has no body, so taps have no effect.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		// The adapter is only built here; setGridData attaches it once the list is filled. Its
		// count and content come from myGridList, not gridList.
		grid_adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return myGridList.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				// Recycled item views are reused, and only the title and background icon are
				// rebound for the new position.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.mine_grid_items, null);
				}
				workText = (TextView) convertView.findViewById(R.id.work_text);
				workText.setText(myGridList.get(position).getTitle());
				workIcon = (ImageView) convertView.findViewById(R.id.work_icon);
				workIcon.setBackground(myGridList.get(position).getDrawable());
				return convertView;
			}
		};
	}
	private BaseAdapter grid_adapter;
	/**
	 * Snapshot of gridList, replaced in setGridData just before the adapter is set, so refilling
	 * gridList does not change the rows being shown.
	 */
	private ArrayList<WorkMoudle> myGridList = new ArrayList<>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	}

	private LinearLayout clearCache;
	@Override
	public void onClick(View v) {
		// has_confirm and in_confirm are also routed to this listener, but no case matches them,
		// so tapping them does nothing.
		switch (v.getId()) {
			case R.id.to_login:
				Intent intent = new Intent(mContext, NewLoginActivity.class);
				mContext.startActivity(intent);
				break;
			case R.id.my_youhuiquan:
				// The coupon page checks the token from CommonUtil, not the OA token that onResume
				// uses. An empty or missing token sends the user to login instead.
				String toke = CommonUtil.getRelUCToken();
				if (toke != null && !toke.equals("")) {
					Intent intent2 = new Intent(getActivity(), MoreActivity.class);
					intent2.putExtra("title", "我的优惠券");
					intent2.putExtra("from", "MineFragment");
					// MoreActivity picks its page from the "position" extra; the other extras set
					// its title, the caller and the bar colour.
					intent2.putExtra("position", MoreActivity.MY_QUAN_LIST);
					intent2.putExtra("barColor", R.color.colorPrimaryDark);
					startActivity(intent2);
				} else {
					Intent intent3 = new Intent(mContext, NewLoginActivity.class);
					mContext.startActivity(intent3);
				}
				break;
			case R.id.need_confirm:
				CommonUtil.toRealName(MainActivity.getActivity());
				break;
			case R.id.clear_cache:
				clearWebViewCache();
				break;
			case R.id.logout:
				logout();
				break;
			case R.id.yinsizhengce:
				Intent intent4 = new Intent(getActivity(), UrlForRealNameActivity.class);
				intent4.putExtra("wholeUrl", "http://app-host.example/privacy.html");
				intent4.putExtra("title", "隐私政策");
				startActivity(intent4);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The logged-in or logged-out look depends only on whether the OA user has a non-empty
		// token. logout() relies on this when it calls onResume after clearing the token.
		String toke = OA.getInstance().getOaUser().getUCToken();
		if (toke != null && !toke.equals("")) {
			getUserScore();
			String relStatus = OA.getInstance().getOaUser().getStatus();
			// A cached status of "1" (verified) is shown without a request. Any other value,
			// including null, asks the server again, because the status can still change.
			if (relStatus != null && relStatus.equals("1")) {
				setRealNameStatus(relStatus);
			} else {
				getRealNameStatus();
			}
		} else {
			// Logged-out look: default photo, a login prompt, and the score, name, verification
			// and logout rows hidden.
			photo.setImageResource(R.mipmap.default_photo);
			toLogin.setVisibility(View.VISIBLE);
			confirm .setVisibility(View.GONE);
			logout.setVisibility(View.GONE);
			scoreView.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
		}
		// The grid is rebuilt on every resume, whether or not a user is logged in.
		getGridData();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		isHidden = hidden;
	}

	private void getUserScore() {
		OkHttpUtils.get()
				.url(UrlUtil.getUserScore())
				.addHeader("token", OA.getInstance().getOaUser().getUCToken())
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Request request, Exception e) {
						Log.e(TAG, "获取分数 ：" + e.getMessage());
						Toast.makeText(mContext, "获取积分失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response) {
						Log.e(TAG, "获取分数成功");
						Log.e(TAG, " user score response = " + response);
						// checkToken returning true means the response was already dealt with
						// there, e.g. a token problem, so parsing stops.
						if (CommonUtil.checkToken(response, MainActivity.getActivity()))
							return;
						try {
							JSONObject jsonObject = new JSONObject(response);
							String isSucceed = jsonObject.get("isSucceed").toString();
							// isSucceed is compared as text, so a boolean false and the string
							// "false" both end here.
							if (isSucceed.equals("false")) {
								Toast.makeText(mContext, "获取积分失败", Toast.LENGTH_SHORT).show();
								return;
							}
							// The score, avatar URL and name are read from newPrimaryKeys.self. A
							// missing key throws JSONException, which is only printed, and the
							// header then stays as it was.
							JSONObject newPrimaryKeys = jsonObject.getJSONObject("newPrimaryKeys");
							JSONObject self = newPrimaryKeys.getJSONObject("self");
							final String score = self.getString("score");
							final String headPicUrl = self.getString("headPicUrl");
							final String userName = self.getString("userName");
							// Views change only on the UI thread, so the parsed values are posted
							// through MainActivity, and only while isAdded(): the answer can come
							// after the fragment has left, when Glide would get no context.
							MainActivity.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isAdded()) {
										setUserInfo(userName, headPicUrl, score);
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void getRealNameStatus() {
		OkHttpUtils.get()
				.url(UrlUtil.getRealNameStatus())
				.addHeader("token", OA.getInstance().getOaUser().getUCToken())
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Request request, Exception e) {
						Log.e(TAG, "获取实名认证状态失败 ：" + e.getMessage());
						Toast.makeText(mContext, "获取实名认证状态失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response) {
						Log.e(TAG, "获取实名认证状态成功");
						Log.e(TAG, " real name status response = " + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							String isSucceed = jsonObject.get("isSucceed").toString();
							if (isSucceed.equals("false")) {
								Toast.makeText(mContext, "获取实名认证状态失败", Toast.LENGTH_SHORT).show();
								return;
							}
							String status = "";
							JSONArray jsonArray = jsonObject.getJSONArray("rows");
							// An empty rows array means no verification record exists, which is
							// treated as status "0" (not verified).
							if (jsonArray.length() == 0) {
								status = "0";
							} else {
								JSONObject data = jsonArray.getJSONObject(0);
								status = data.get("realNameStatus").toString();
								if (status.equals("1")) {
									// The ID card number is stored only when the first row shows
									// the user verified.
									OA.getInstance().getOaUser().setIdCard(data.getString("idCardNO"));
								}
							}
							// The status is cached on the OA user, so a later onResume that finds
							// "1" skips this request.
							OA.getInstance().getOaUser().setStatus(status);
							final String finalStatus = status;
							MainActivity.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setRealNameStatus(finalStatus);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	private void setUserInfo(String disPlayName, String photoUrl, String score) {
		// The server sends the score in hundredths, e.g. "1250" is shown as 12.5. A non-numeric
		// string makes parseDouble throw NumberFormatException.
		double sc = Double.parseDouble(score);
		sc = sc / 100;
		scoreView.setVisibility(View.VISIBLE);
		myScore.setText(String.valueOf(sc));
		logout.setVisibility(View.VISIBLE);
		toLogin.setVisibility(View.GONE);
		name.setVisibility(View.VISIBLE);
		// The literal text "null" is checked as well, because org.json's getString returns "null"
		// for a JSON null. In that case the name falls back to "IPY" plus the user id.
		if (disPlayName != null && !disPlayName.equals("null")) {
			name.setText(disPlayName);
		} else {
			name.setText("IPY"+ OA.getInstance().getOaUser().getUCUserid());
		}
		if (photoUrl != null && !photoUrl .equals("")) {
			// Glide loads the avatar into the circular view and is bound to this fragment's
			// context; the caller only invokes this while the fragment is added.
			Glide.with(this.getContext()).asBitmap()
					.load(photoUrl)
					.into(photo);
		} else {
			photo.setImageResource(R.mipmap.default_photo);
		}
		// The verification row is made visible here; which of its three badges shows is decided
		// separately by setRealNameStatus.
		confirm .setVisibility(View.VISIBLE);
	}

	private void setRealNameStatus(String status) {
		// "0" shows the verify prompt, "-1" the pending badge and "1" the verified badge. Any
		// other value, such as the "" left by logout, hides all three.
		if (status.equals("0")) {
			needConfirm.setVisibility(View.VISIBLE);
			inConfirm.setVisibility(View.GONE);
			hasConfirm.setVisibility(View.GONE);
		} else if (status.equals("-1")) { // 审核中
			needConfirm.setVisibility(View.GONE);
			inConfirm.setVisibility(View.VISIBLE);
			hasConfirm.setVisibility(View.GONE);
		} else if (status.equals("1")) {
			needConfirm.setVisibility(View.GONE);
			inConfirm.setVisibility(View.GONE);
			hasConfirm.setVisibility(View.VISIBLE);
		} else {
			needConfirm.setVisibility(View.GONE);
			inConfirm.setVisibility(View.GONE);
			hasConfirm.setVisibility(View.GONE);
		}
	}

	private void getGridData() {
		// Clearing first stops the tiles from piling up, since this runs on every onResume.
		gridList .clear();
		WorkMoudle mine_shijian =new WorkMoudle();
		mine_shijian.setTitle("事件");
		// Tiles use a local drawable only; the image URL and params are left empty.
		mine_shijian.setImageUrl("");
		mine_shijian.setDrawable(getResources().getDrawable(R.mipmap.mine_shijian));
		mine_shijian.setParams("");
		gridList.add(mine_shijian);

			WorkMoudle mine_guanzhu =new WorkMoudle();
			mine_guanzhu.setTitle("关注");
			mine_guanzhu.setImageUrl("");
			mine_guanzhu.setDrawable(getResources().getDrawable(R.mipmap.mine_guanzhu));
			mine_guanzhu.setParams("");
			gridList.add(mine_guanzhu);

		WorkMoudle mine_huodong =new WorkMoudle();
		mine_huodong.setTitle("活动");
		mine_huodong.setImageUrl("");
		mine_huodong.setDrawable(getResources().getDrawable(R.mipmap.mine_huodong));
		mine_huodong.setParams("");
		gridList.add(mine_huodong);

			WorkMoudle mine_zuzhi =new WorkMoudle();
			mine_zuzhi.setTitle("组织");
			mine_zuzhi.setImageUrl("");
			mine_zuzhi.setDrawable(getResources().getDrawable(R.mipmap.mine_zuzhi));
			mine_zuzhi.setParams("");
			gridList.add(mine_zuzhi);

			WorkMoudle mine_qiye =new WorkMoudle();
			mine_qiye.setTitle("企业");
			mine_qiye.setImageUrl("");
			mine_qiye.setDrawable(getResources().getDrawable(R.mipmap.mine_qiye));
			mine_qiye.setParams("");
			gridList.add(mine_qiye);

			WorkMoudle mine_zhengwufuwu =new WorkMoudle();
			mine_zhengwufuwu.setTitle("政务服务");
			mine_zhengwufuwu.setImageUrl("");
			mine_zhengwufuwu.setDrawable(getResources().getDrawable(R.mipmap.mine_zhengwufuwu));
			mine_zhengwufuwu.setParams("");
			gridList.add(mine_zhengwufuwu);

			WorkMoudle mine_zhiyuanzhe =new WorkMoudle();
			mine_zhiyuanzhe.setTitle("志愿服务");
			mine_zhiyuanzhe.setImageUrl("");
			mine_zhiyuanzhe.setDrawable(getResources().getDrawable(R.mipmap.mine_zhiyuanfuwu));
			mine_zhiyuanzhe.setParams("");
			gridList.add(mine_zhiyuanzhe);

			WorkMoudle mine_daiban =new WorkMoudle();
			mine_daiban.setTitle("待办");
			mine_daiban.setImageUrl("");
			mine_daiban.setDrawable(getResources().getDrawable(R.mipmap.mine_daiban));
			mine_daiban.setParams("");
			gridList.add(mine_daiban);
		// The eight tiles are added in a fixed order; that list is then sized and bound here.
		setGridData();
	}

	private void setGridData() {
		// getDimension returns pixels as a float, which is truncated before use, e.g. 90.5 px
		// gives 90.
		float height = getResources().getDimension(R.dimen.top_grid_view_item_height) ;
		int row = 1;
		// More than four tiles takes two rows, otherwise one. The eight tiles here give a height
		// of 2 × the item height, e.g. 2 × 90 = 180 px. The row count never goes above two.
		if (gridList.size() > 4) {
			row = 2;
		}
		RelativeLayout.LayoutParams params_gridView = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
		int gridHeight = row * (int) height;
		params_gridView.height = gridHeight;
		gridView.setLayoutParams(params_gridView);
		// The clone is shallow: it gives the adapter its own list, but the WorkMoudle objects are
		// shared.
		myGridList = (ArrayList<WorkMoudle>) gridList.clone();
		gridView.setAdapter(grid_adapter);
	}

	private void logout() {
		// Nothing is cleared unless the user confirms; the negative button has no listener, so it
		// just closes the dialog.
		new AlertDialog.Builder(getActivity()).setTitle("注销")
				.setMessage("确定退出登录？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// All five saved credentials in "user_profile" are blanked, so a restart
						// does not restore the session.
						SharedPreferenceUtil.saveData(getActivity(), "user_profile", "phoneNumber", "");
						SharedPreferenceUtil.saveData(getActivity(), "user_profile", "unionid", "");
						SharedPreferenceUtil.saveData(getActivity(), "user_profile", "openid", "");
						SharedPreferenceUtil.saveData(getActivity(), "user_profile", "ucToken", "");
						SharedPreferenceUtil.saveData(getActivity(), "user_profile", "temToken", "");
						OA.getInstance().getOaUser().setUserModel(null);
						OA.getInstance().getOaUser().setUCToken("");
						OA.getInstance().getOaUser().setStatus("");
						OA.getInstance().getOaUser().setIdCard("");
						// Calling onResume directly redraws the logged-out header now that the OA
						// token is "" and rebuilds the grid.
						onResume();
						// Requests a temporary token so the app still has some session after
						// logout.
						temLogin(); // 获取临时凭证
						dialog.dismiss();
					}
				}).setNegativeButton("否", null)
				.show();
	}

	private void temLogin() {
		// The query sends fixed apptype, housingId and clientId values; no user data is included.
		OkHttpUtils.get()
				.url(UrlUtil.getTemLogin())
				.addParams("apptype", "ipy")
				.addParams("housingId", "341928")
				.addParams("clientId", "WX:ipy")
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Request request, Exception e) {
						Log.e(TAG, "临时凭证登录失败 e = " + e.getMessage());
						Toast.makeText(MainActivity.getActivity(), "临时凭证登录失败,重新登录", Toast.LENGTH_SHORT).show();
						// If getting a temporary token fails, the app restarts at GuideActivity.
						// NEW_TASK with CLEAR_TASK empties the whole back stack, and MainActivity
						// is finished as well.
						Intent intent = new Intent(MainActivity.getActivity(), GuideActivity.class);
						// 清除所有Activity
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						MainActivity.getActivity().startActivity(intent);
						MainActivity.getActivity().finish();
					}

					@Override
					public void onResponse(String response) {
						Log.e(TAG, "临时凭证登录 response = " + response);
						// This response is parsed with fastjson, while the other requests in this
						// class use org.json.
						com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response);
						String isSuccess = jsonObject.get("isSucceed").toString();
						if (isSuccess.equals("false")) {
							Toast.makeText(MainActivity.getActivity(), "临时凭证登录失败,重新登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(MainActivity.getActivity(), GuideActivity.class);
							// 清除所有Activity
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							MainActivity.getActivity().startActivity(intent);
							MainActivity.getActivity().finish();
							return;
						}
						com.alibaba.fastjson.JSONObject newPrimaryKeys = com.alibaba.fastjson.JSONObject.parseObject(jsonObject.getString("newPrimaryKeys"));
						// The temporary token is kept both in memory on the OA user and in
						// preferences, so it lasts past a restart.
						OA.getInstance().getOaUser().setTemToken(newPrimaryKeys.getString("token"));
						SharedPreferenceUtil.saveData(MainActivity.getActivity(), "user_profile", "temToken",  ""+newPrimaryKeys.getString("token"));
						// A local broadcast with this action tells listeners in the app to refresh
						// their grid data now that a new token exists.
						Intent localIntent = new Intent("com.cynolio.refresh.GRID_DATA");
						LocalBroadcastManager.getInstance(MainActivity.getActivity().getApplicationContext()).sendBroadcast(localIntent);
					}
				});
	}

		public  void clearWebViewCache(){
			// Deletes the app cache directory and everything in it, including the directory
			// itself, before the WebView databases are removed.
			deleteFile(MainActivity.getActivity().getCacheDir());
			//清除数据库
			try {
				MainActivity.getActivity().deleteDatabase("webview.db");
				MainActivity.getActivity().deleteDatabase("webviewCache.db");
			} catch (Exception e) {
				e.printStackTrace();
			}
			//清除localStorage
			WebStorage.getInstance().deleteAllData();
			Toast.makeText(MainActivity.getActivity(), "清除缓存成功", Toast.LENGTH_SHORT).show();
		}

		/** 递归删除文件及文件夹 */
		public  void deleteFile(File file) {
			// Works depth-first: a directory's children are deleted before the directory, because
			// only an empty directory can be deleted. A path that does not exist is only logged.
			Log.i(TAG, "delete file path=" + file.getAbsolutePath());
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File files[] = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
				file.delete();
			} else {
				Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
			}
		}
}
