/*
 * Runs the app's main screen, built from three parts. A five-tab bottom bar swaps fragments in one
 * container. An AMap location client copies each successful fix into static fields that other
 * screens read through the static getters. A startup login chain picks phone, unionid/openid or
 * temporary login from the stored profile. A successful UC login fills the shared OA user and,
 * once per process, starts TencentService and GPSService. Pressing back twice within two seconds
 * clears that user session and ends the process.
 */
package com.cynolio.ipy_android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.VolleyError;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.fragment.GovernmentFragment;
import com.cynolio.ipy_android.fragment.LifeFragment;
import com.cynolio.ipy_android.fragment.MainFragment;
import com.cynolio.ipy_android.fragment.MiddleFragment;
import com.cynolio.ipy_android.fragment.MineFragment;
import com.cynolio.ipy_android.model.UserModel;
import com.cynolio.ipy_android.service.GPSService;
import com.cynolio.ipy_android.tencentyun.TencentService;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.utils.VolleyListenerInterface;
import com.cynolio.ipy_android.utils.VolleyRequestUtil;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * 菜 单index
     */
    public static final int MAIN_POS = 0;
    public static final int GOVERMENT_POS = 1;
    public static final int LIFE_POS = 2;
    public static final int MINE_POS = 3;
    /**
     * MIDDLE_POS has the highest value, but it only names the centre tab; the numbers are switch
     * keys in setSelection and setSelected, not on-screen order.
     */
    public static final int MIDDLE_POS = 4;

    /**
     * Value -1 means no tab has been shown yet. Because it is static, it outlives an activity
     * instance, which is why onCreate resets it before the first setSelection.
     */
    public static int NOW_POS = -1;

    /**
     * 底部5个菜单
     */
    private LinearLayout bottomLinearLayout;
    private LinearLayout mainLinearLayout;
    private LinearLayout governmentLinearLayout;
    private LinearLayout lifeLinearLayout;
    private LinearLayout mineLinearLayout;
    private RelativeLayout middleLinearLayout;

    /**
     * 菜单的图标
     */
    private ImageView mainImage;
    private ImageView governmentImage;
    private ImageView lifeImage;
    private ImageView mineImage;
    private ImageView middleImage;

    /**
     * 菜单的文字
     */
    private TextView mainText;
    private TextView governmentText;
    private TextView lifeText;
    private TextView mineText;
    private TextView middleText;

    /**
     * 5个fragment
     */
    private MainFragment mainFragment;
    private GovernmentFragment governmentFragment;
    private LifeFragment lifeFragment;
    private MineFragment mineFragment;
    private MiddleFragment middleFragment;

    //高德定位
    public AMapLocationClient mLocationClient = null;

    /**
     * Holds the instance whose onCreate ran last, so getActivity lets other classes reach the live
     * screen without a reference being passed in.
     */
    private static MainActivity mainActivity;
    private static String TAG="MainActivity";

    /**
     * Defaults returned by the static getters until the first successful fix overwrites them.
     * Being static, they are shared by every instance and kept across activity recreation within
     * the process.
     */
    static double latitude=35.759986;
    static double longitude = 115.0253;
    static String address = "濮阳市";//区县和街道
    static String moreaddress = "濮阳市";//更详细信息
    static String city = "濮阳市";

    /**
     * Order matters here. Login requests are fired first, then the user services are tried, then
     * the views are bound, then the first tab is shown, and location starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        // On API 21+ the layout flags let content draw under the status bar, and the transparent
        // color lets that content show through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //透明状态栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        mainActivity = this;
        // The login requests are asynchronous, so the startUserServices call below only acts if OA
        // already holds a UC uid and token. Otherwise the login callbacks call it again later.
        toGetToken();
        startUserServices();

        initView();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // When the activity is recreated, the fragment manager restores every fragment that was in
        // the container, the hidden tabs too. The fragment fields of this new instance are still
        // null, so those fragments are removed here; otherwise setSelection would add a fresh
        // MainFragment over them.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored.getId() == R.id.fragment_container) {
                    transaction.remove(restored);
                }
            }
            // Pops the top back stack entry, if any, together with removing the restored
            // fragments.
            fragmentManager.popBackStack();
            transaction.commit();
        }
        NOW_POS = -1;   // a previous instance's tab: this one has no fragment yet
        setSelection(MAIN_POS);

        //高德地图初始化
        initLocation();
    }

    //初始化定位参数
    private void initLocation() {
        // The application context is used so the client does not hold this activity.
        // mLocationListener is a field initializer, so it already exists when onCreate reaches
        // this call.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        // 设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        //初始化AMapLocationClientOption对象
        AMapLocationClientOption option = null;

        //初始化定位参数
        option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        option.setOnceLocation(false);
        option.setOnceLocationLatest(true);
        // Continuous mode, so a fix is requested every 2000 ms (2 s), with a 20000 ms network
        // timeout and the cache disabled.
        option.setInterval(2000);
        option.setHttpTimeOut(20000);
        // 关闭缓存机制
        option.setLocationCacheEnable(false);
        // 设置返回地址信息
        option.setNeedAddress(true);
        mLocationClient.setLocationOption(option);

        mLocationClient.startLocation();
    }

    /**
     * 定位回调，城市变化时发送刷新广播
     */
AMapLocationListener mLocationListener = new AMapLocationListener() {
    // Runs for every fix. A null location is ignored, and a non-zero error code is only logged,
    // leaving the static values as they were.
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null){
            //定位成功回调信息，设置相关消息
            if (location.getErrorCode() == 0) {
                // The coordinates and both address strings are replaced on every successful fix,
                // even when the city stays the same.
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Concatenated without a separator, for example district "A区" and street "B路" give
                // "A区B路".
                address = location.getDistrict() + location.getStreet();
                moreaddress = location.getAddress();
                // The broadcast is sent only when the city name changes. city starts as 濮阳市, so a
                // first fix inside that city sends nothing. LocalBroadcastManager delivers only to
                // receivers in this process that registered for "com.cynolio.refresh.CITY".
                if(!location.getCity().equals(city)){
                    city = location.getCity();
                    Intent intent=new Intent("com.cynolio.refresh.CITY");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            } else {
                Log.e(TAG, "location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());
            }
        }
    }
};

    /**
     * 设置点击事件
     * 并实例化试图
     */
    private void initView() {
        // Binds every tab view and registers this activity as the click listener for all five
        // tabs. setSelected later needs the icon and text views found here, so this must run
        // before the first setSelection.
        bottomLinearLayout = (LinearLayout) findViewById(R.id.bottom_bar);
        mainLinearLayout = (LinearLayout) findViewById(R.id.main);
        mainLinearLayout.setOnClickListener(this);
        governmentLinearLayout = (LinearLayout) findViewById(R.id.zwfw);
        governmentLinearLayout.setOnClickListener(this);
        lifeLinearLayout = (LinearLayout) findViewById(R.id.shfw);
        lifeLinearLayout.setOnClickListener(this);
        mineLinearLayout = (LinearLayout) findViewById(R.id.mine);
        mineLinearLayout.setOnClickListener(this);
        middleLinearLayout = (RelativeLayout) findViewById(R.id.ssp_layout);
        middleLinearLayout.setClickable(false);
        middleLinearLayout.setOnClickListener(this);

        mainImage = (ImageView) findViewById(R.id.main_icon);
        mainText = (TextView) findViewById(R.id.main_text);
        governmentImage = (ImageView) findViewById(R.id.zwfw_icon);
        governmentText = (TextView) findViewById(R.id.zwfw_text);
        lifeImage = (ImageView) findViewById(R.id.shfw_icon);
        lifeText = (TextView) findViewById(R.id.shfw_text);
        mineImage = (ImageView) findViewById(R.id.mine_icon);
        mineText = (TextView) findViewById(R.id.mine_text);
        middleImage = (ImageView) findViewById(R.id.ssp_icon);
        middleText = (TextView) findViewById(R.id.ssp_text);
    }

    /**
     * 设置选中的底部导航栏
     *
     * @param index
     */
    public void setSelection(int index) {
        // Indexes are the *_POS constants. NOW_POS is static; onCreate resets it, so each new
        // instance shows its home tab. Selecting the tab that is already current returns at once,
        // with no fragment transaction and no tab restyle.
        if (NOW_POS == index) {
            return;
        }
        NOW_POS = index;
        // All changes for one tab switch go into a single transaction: hide every existing tab
        // fragment, then add or show the chosen one.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        switch (index) {
            case MAIN_POS:
                // Each tab fragment is created on its first selection and afterwards only hidden
                // and shown, never removed, so its state lasts while this instance lives.
                if (mainFragment == null) {
                    mainFragment = new MainFragment();
                    transaction.add(R.id.fragment_container, mainFragment);
                } else {
                    transaction.show(mainFragment);
                }
                setSelected(MAIN_POS);
                break;
            case GOVERMENT_POS:
                if (governmentFragment == null) {
                    governmentFragment = new GovernmentFragment();
                    transaction.add(R.id.fragment_container, governmentFragment);
                } else {
                    transaction.show(governmentFragment);
                }
                setSelected(GOVERMENT_POS);
                break;
            case LIFE_POS:
                if (lifeFragment == null) {
                    lifeFragment = new LifeFragment();
                    transaction.add(R.id.fragment_container, lifeFragment);
                } else {
                    transaction.show(lifeFragment);
                }
                setSelected(LIFE_POS);
                break;
            case MINE_POS:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                    transaction.add(R.id.fragment_container, mineFragment);
                } else {
                    transaction.show(mineFragment);
                }
                setSelected(MINE_POS);
                break;
            case MIDDLE_POS:
                if (middleFragment == null) {
                    middleFragment = new MiddleFragment();
                    transaction.add(R.id.fragment_container, middleFragment);
                } else {
                    transaction.show(middleFragment);
                }
                setSelected(MIDDLE_POS);
                break;
            // An unknown index still sets NOW_POS and hides every fragment, but shows none and
            // leaves the tab styling untouched.
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * Only fragments this instance has created are hidden. Null fields are skipped, so tabs never
     * opened need no handling.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }
        if (governmentFragment != null) {
            transaction.hide(governmentFragment);
        }
        if (lifeFragment != null) {
            transaction.hide(lifeFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
        if (middleFragment != null) {
            transaction.hide(middleFragment);
        }
    }

    /**
     * 点击效果
     */
    @SuppressWarnings("deprecation")
    private void setSelected(int pos) {

        // Every tab is first reset to its off icon and normal text color, so the switch below only
        // has to mark one tab. An unknown pos leaves all five tabs off.
        mainImage.setBackground(getResources().getDrawable(R.mipmap.ipy_main_icon_off));
        mainText.setTextColor(getResources().getColor(R.color.colorTabNormal));
        governmentImage.setBackground(getResources().getDrawable(R.mipmap.ipy_zwfw_icon_off));
        governmentText.setTextColor(getResources().getColor(R.color.colorTabNormal));
        lifeImage.setBackground(getResources().getDrawable(R.mipmap.ipy_shfw_icon_off));
        lifeText.setTextColor(getResources().getColor(R.color.colorTabNormal));
        mineImage.setBackground(getResources().getDrawable(R.mipmap.ipy_mine_icon_off));
        mineText.setTextColor(getResources().getColor(R.color.colorTabNormal));
        middleImage.setBackground(getResources().getDrawable(R.mipmap.ipy_ssp_icon_off));
        middleText.setTextColor(getResources().getColor(R.color.colorTabNormal));

        hideBackIcon();

        // The selected tab gets its on icon and button_blue text. The deprecated getDrawable and
        // getColor overloads are the reason for the SuppressWarnings.
        switch (pos) {
            case MAIN_POS:
                mainImage.setBackground(getResources().getDrawable(R.mipmap.ipy_main_icon_on));
                mainText.setTextColor(getResources().getColor(R.color.button_blue));
                break;
            case GOVERMENT_POS:
                governmentImage.setBackground(getResources().getDrawable(R.mipmap.ipy_zwfw_icon_on));
                governmentText.setTextColor(getResources().getColor(R.color.button_blue));
                break;
            case LIFE_POS:
                lifeImage.setBackground(getResources().getDrawable(R.mipmap.ipy_shfw_icon_on));
                lifeText.setTextColor(getResources().getColor(R.color.button_blue));
                break;
            case MINE_POS:
                mineImage.setBackground(getResources().getDrawable(R.mipmap.ipy_mine_icon_on));
                mineText.setTextColor(getResources().getColor(R.color.button_blue));
                break;
            case MIDDLE_POS:
                middleImage.setBackground(getResources().getDrawable(R.mipmap.ipy_ssp_icon_on));
                middleText.setTextColor(getResources().getColor(R.color.button_blue));
                break;
            default:
                break;
        }

    }

    public void hideBackIcon()
    {
    }

    public void showBackIcon()
    {
    }

    @Override
    public void onClick(View view) {
        // Each tab view maps to its *_POS index, and setSelection ignores a tap on the tab that is
        // already showing.
        switch (view.getId())
        {
            // 底部按钮事件
            case R.id.main:
                setSelection(MAIN_POS);
                break;
            case R.id.zwfw:
                setSelection(GOVERMENT_POS);
                break;
            case R.id.shfw:
                setSelection(LIFE_POS);
                break;
            case R.id.mine:
                setSelection(MINE_POS);
                break;
            case R.id.ssp_layout:
                setSelection(MIDDLE_POS);
                break;
            // The back view is forwarded only while the government or life tab is current, and
            // only if that fragment exists; on the other tabs it does nothing.
            case R.id.back:
                if(NOW_POS == GOVERMENT_POS)
                {
                    if(governmentFragment != null)
                    {
                        governmentFragment.back();
                    }
                }
                else if(NOW_POS == LIFE_POS)
                {
                    if(lifeFragment != null)
                    {
                        lifeFragment.back();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        Log.e(TAG,"onResume");
        super.onResume();
    }

    /**
     * Stops location and clears the shared OA user session. UCUserid and the temporary token are
     * not reset here, and servicesStarted stays true for the rest of the process.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG,"onDestroy");
        //高德定位关闭
        try{
            // Any exception from stopping or destroying the client is swallowed, so the session
            // reset below still runs.
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }catch (Exception e){

        }
        OA.getInstance().getOaUser().setUserModel(null);
        OA.getInstance().getOaUser().setUCToken("");
        OA.getInstance().getOaUser().setStatus("");
        OA.getInstance().getOaUser().setIdCard("");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of back is handled. Auto-repeat events from a held key, and all
        // other keys, go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // 退出时建立提示退
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last back press that showed the hint. It starts at 0, so the first press always
     * shows the hint.
     */
    private long mExitTime = 0;
    public void exit() {
        // Example: a press at time T shows the hint and sets mExitTime to T. A second press at
        // T+1500 ms quits. A press at T+2500 ms shows the hint again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            quitApp();
        }
    }

    /**
     * Repeats onDestroy's location shutdown and session reset before ending, because killing the
     * process does not wait for onDestroy.
     */
    public void quitApp() {
        //高德定位
        try{
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }catch (Exception e){

        }
        OA.getInstance().getOaUser().setUserModel(null);
        OA.getInstance().getOaUser().setUCToken("");
        OA.getInstance().getOaUser().setStatus("");
        OA.getInstance().getOaUser().setIdCard("");

        finish();
        // Ends the whole process, so static state such as NOW_POS, servicesStarted and the last
        // location starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static MainActivity getActivity(){
        return mainActivity;
    }

    /**
     * 静态方法 方便其他activity或fragment调用
     */
    public static double getLatitude(){
        // The static getters return the last successful fix, or the defaults if there has been
        // none.
        return latitude;
    }
    public static double getLongitude(){
        return longitude;
    }
    public static String getAddress(){
        return address;
    }
    public static String getMoreAddress(){
        return moreaddress;
    }
    public static String getCity(){
        return city;
    }

    // 宫格站内页面（CommonUtil.doGridClickAction）申请的权限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 107 is the request code for permissions asked by the grid's in-app pages, and only
        // that code is forwarded. Other codes get only the default handling.
        if (requestCode == 107) {
            CommonUtil.onInnerLinkPermissionsResult(this, grantResults);
        }
    }

    // 处理其他activity结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK, only request code 1003 is acted on: its "qr_scan_result" extra is read
        // and logged.
        if (resultCode == RESULT_OK) {
            // 处理扫描结果
            if (requestCode == 1003) {
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("qr_scan_result");
                Log.d(TAG,"扫描结果 ："+scanResult);
            }
        }
        else{
            // Any result other than RESULT_OK shows this toast, whatever the request code.
            Toast.makeText(this,"扫码失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so it lasts across activity instances. Once set, later logins in the same process
     * refresh the UserModel but start no service again.
     */
    private static boolean servicesStarted = false;

    /**
     * Once a UC login gave the uid: sets OAUser's UserModel from what the login stored and starts
     * the IM and track services, once per process. Also called by MainFragment on GRID_DATA.
     */
    public void startUserServices() {
        // Needs both a UC uid and a UC token in OA. Either one empty means no UC login has
        // finished, and nothing is done.
        String uid = OA.getInstance().getOaUser().getUCUserid();
        if (uid.equals("") || OA.getInstance().getOaUser().getUCToken().equals("")) {
            return;
        }
        // The UserModel is rebuilt on every qualifying call from the profile values saved in
        // SharedPreferences, with empty strings where a value is absent.
        UserModel userModel = new UserModel();
        userModel.setUserId(uid);
        userModel.setAccount(SharedPreferenceUtil.getData(this, "user_profile", "phoneNumber", "").toString());
        userModel.setFullname(SharedPreferenceUtil.getData(this, "user_profile", "nickname", "").toString());
        userModel.setPicture(SharedPreferenceUtil.getData(this, "user_profile", "headimgurl", "").toString());
        OA.getInstance().getOaUser().setUserModel(userModel);
        // The services start only on the first qualifying call. TencentService receives the uid as
        // it is at that moment.
        if (!servicesStarted) {
            servicesStarted = true;
            startService(new Intent(this, TencentService.class).putExtra("userid", uid));
            startService(new Intent(this, GPSService.class));
        }
    }

    /**
     * 获取token  uc账号
     */
    private void toGetToken(){
        // Login priority: with neither a phone number nor both WeChat ids stored, a temporary login
        // runs if there is no temporary token. A stored phone number beats WeChat. WeChat login needs
        // both unionid and openid. A UC login starts only while the UC token is empty.
        String phone = SharedPreferenceUtil.getData(MainActivity.this,"user_profile","phoneNumber","").toString();
        // Example: phone empty, unionid "u", openid empty. The outer check fails because unionid
        // is set, and the unionid/openid branch fails because openid is empty. The last branch
        // then runs temLogin if no temporary token is held.
        String unionid = SharedPreferenceUtil.getData(MainActivity.this,"user_profile","unionid","").toString();
        String openid = SharedPreferenceUtil.getData(MainActivity.this,"user_profile","openid","").toString();
        // With neither a phone nor a unionid stored, the temporary login runs, whatever openid
        // holds.
        if(phone.equals("") && unionid.equals("")){
            if(OA.getInstance().getOaUser().getTemToken().equals("")){
                temLogin();
            }
        }
        else{
            // Once a UC token is held, no new request is made, because each login branch checks
            // for an empty token first.
            if(!phone.equals("")){
                if(OA.getInstance().getOaUser().getUCToken().equals("")){
                    duanxinLogin(phone);
                }
            }
            else if(!unionid.equals("") && !openid.equals("")){
                if(OA.getInstance().getOaUser().getUCToken().equals("")){
                    weixinLogin(unionid,openid);
                }
            }
            else if(OA.getInstance().getOaUser().getTemToken().equals("")){
                temLogin();
            }
        }
    }

    /**
     * 登录获取临时凭证
     */
    private void temLogin() {
        // Sends fixed apptype, housingId and clientId values. It is also the fallback that every
        // failed phone or unionid/openid login ends in.
        OkHttpUtils
                .get()
                .url(UrlUtil.getTemLogin())
                .addParams("apptype", "ipy")
                .addParams("housingId", "341928")
                .addParams("clientId", "WX:ipy")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"临时凭证登录失败 e = "+e.getMessage());
                        Toast.makeText(MainActivity.this,"临时凭证登陆失败",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = JSONObject.parseObject(response);
                        // Only the literal "false" counts as failure, so any other isSucceed value
                        // goes to the success branch.
                        if(jsonObject.get("isSucceed").toString().equals("false"))
                        {
                            Toast.makeText(MainActivity.this,"临时凭证登录失败",Toast.LENGTH_SHORT).show();
                        }else {
                            // newPrimaryKeys arrives as a nested JSON string and is parsed again.
                            // The token goes both to OA for this run and to the profile under
                            // "temToken".
                            JSONObject newPrimaryKeys = JSONObject.parseObject(jsonObject.get("newPrimaryKeys").toString());
                            OA.getInstance().getOaUser().setTemToken(newPrimaryKeys.get("token").toString());
                            SharedPreferenceUtil.saveData(MainActivity.this, "user_profile", "temToken", newPrimaryKeys.get("token").toString());
                        }
                    }
                });
    }

    /**
     * 短信登陆接口
     */
    private void duanxinLogin(final String phone) {
        // Logs in with the phone number stored in the profile.
        OkHttpUtils
                .get()
                .url(UrlUtil.getJczlPhoneLogin())
                .addParams("clientId", "androidapp:ipy")
                .addParams("phoneNO", phone)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"短信登陆失败 ："+e.getMessage());
                        Toast.makeText(MainActivity.this,"登陆异常",Toast.LENGTH_SHORT).show();
                        // A network failure falls back to the temporary login.
                        temLogin();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG,"短信登陆成功" );
                        Log.e(TAG,"duanxin last login response received" );

                        // org.json throws JSONException for a missing key or malformed body. That
                        // exception is handled the same way as a refused login: a toast, then
                        // temLogin.
                        try {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(response);
                            if(jsonObject.get("isSucceed").toString().equals("false"))
                            {
                                Toast.makeText(MainActivity.this,jsonObject.get("message").toString(),Toast.LENGTH_LONG).show();
                                // A refused login shows the server's message, then falls back to
                                // the temporary login.
                                temLogin();
                            }else {
                                // Sets both the UC token and the uid in OA before
                                // startUserServices runs, because that method needs both. Only the
                                // phone and the token are saved to the profile, not the uid.
                                org.json.JSONObject newPrimaryKeys = new org.json.JSONObject(jsonObject.getString("newPrimaryKeys"));
                                OA.getInstance().getOaUser().setUCToken(newPrimaryKeys.getString("token"));
                                OA.getInstance().getOaUser().setUCUserid(newPrimaryKeys.getString("uid"));
                                SharedPreferenceUtil.saveData(MainActivity.this,"user_profile","phoneNumber",phone);
                                SharedPreferenceUtil.saveData(MainActivity.this,"user_profile","ucToken",newPrimaryKeys.getString("token"));
                                startUserServices();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this,"登陆异常",Toast.LENGTH_SHORT).show();
                            temLogin();
                        }
                    }
                });
    }

    /**
     * 微信登录获取ucToken
     */
    private void weixinLogin(final String unionid,final String openid){
        // Posts the unionid, openid and a fixed clientid to the UC login URL.
        Map<String, String> map = new HashMap<>();
        map.put("unionid",unionid);
        map.put("openid",openid);
        map.put("clientid","androidapp:ipy");
        VolleyRequestUtil.RequestPostNoCache(MainActivity.this, UrlUtil.getUCLogin(), "uc登录", map, new VolleyListenerInterface(MainActivity.this, VolleyListenerInterface.mListener, VolleyListenerInterface.mErrorListener) {
            @Override
            public void onMySuccess(String result) {
                JSONObject uc_message = JSONObject.parseObject(result);
                // Here success needs the literal "true". Anything else shows the server message
                // and falls back to the temporary login.
                if(uc_message.get("isSucceed").toString().equals("true")) {
                    JSONObject ucJson = JSONObject.parseObject(uc_message.getString("newPrimaryKeys"));
                    OA.getInstance().getOaUser().setUCToken(ucJson.getString("token"));
                    OA.getInstance().getOaUser().setUCUserid(ucJson.getString("uid"));
                    // As in the phone login, the token is saved to the profile and the uid is kept
                    // only in OA, and then user services start.
                    SharedPreferenceUtil.saveData(MainActivity.this, "user_profile", "ucToken", ucJson.getString("token"));
                    startUserServices();
                } else {
                    Toast.makeText(MainActivity.this, "uc登录失败：" + uc_message.get("message").toString(), Toast.LENGTH_SHORT).show();
                    temLogin();
                }
            }

            @Override
            public void onMyError(VolleyError error) {
                // A request failure also falls back to the temporary login.
                Toast.makeText(MainActivity.this, "uc登录失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
                temLogin();
            }
        });
    }

}
