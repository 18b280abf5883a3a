/*
 * Lets the user verify a phone number with an SMS code and bind it to the account whose token and
 * unionid arrive as intent extras. onCreate copies the extras into fields, and initView wires the
 * views. The two text watchers keep the login button enabled only while both fields hold text.
 * Tapping "get code" calls toGetValidateCode, which starts a 60-second resend countdown on
 * success. Tapping login runs checkValidateCode, then bindPhone, each step starting only from the
 * previous one's successful response. A successful bind saves the account data, sends a local
 * refresh broadcast and closes the screen.
 */
package com.cynolio.ipy_android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up once in initView. The account fields are filled once in onCreate and only
 * read after that.
 */
public class LoginBindPhoneActivity extends AppCompatActivity {
    private static String TAG = "LoginBindPhoneActivity";
    ImageView loginTop;
    ImageView closeLogin;
    EditText phoneNumber;
    EditText validateCode;
    Button loginButton;
    TextView getValidateCode;
    LinearLayout yinsiLayout;
    /**
     * These clear icons are shown only while their field holds text.
     */
    ImageView clearPhonrNumber;
    ImageView clearValidateCode;

    /**
     * Account data copied from the launching intent. token is sent as a header in bindPhone,
     * unionid goes in its body, and every one of these fields is persisted only after a successful
     * bind.
     */
    String token;
    String uid;
    String unionid;
    String openid;
    /**
     * Defaults to 0 when the intent carries no "sex" extra.
     */
    int sex;
    String nickname;
    String headimgurl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_phone_number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the layout is drawn behind a transparent status bar. Older
            // versions keep the default bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        Intent intent = getIntent();
        // With no intent, the string fields stay null and sex stays 0.
        if (intent != null) {
            token = intent.getStringExtra("token");
            uid = intent.getStringExtra("uid");
            unionid = intent.getStringExtra("unionid");
            openid = intent.getStringExtra("openid");
            sex = intent.getIntExtra("sex", 0);
            nickname = intent.getStringExtra("nickname");
            headimgurl = intent.getStringExtra("headimgurl");
        }
        // initView must follow setContentView, since every view it wires is looked up in that
        // layout.
        initView();
    }

    private void initView() {
        loginTop = findViewById(R.id.login_top_bg);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The header keeps a fixed width-to-height ratio. For example, a 1080 px wide screen gives
        // (int)(1080 / 1.36) = 794 px.
        int height = (int) (width / 1.36);
        ViewGroup.LayoutParams layoutParams = loginTop.getLayoutParams();
        layoutParams.height = height;
        loginTop.setLayoutParams(layoutParams);

        closeLogin = (ImageView) findViewById(R.id.login_close);
        closeLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes the screen. Nothing is saved and no broadcast is sent.
                finish();
            }
        });
        phoneNumber = (EditText) findViewById(R.id.login_phone_number);
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The null check is needed because the clear icon is looked up further down
                // initView, after this watcher is attached.
                if (s.toString().equals("")) {
                    if (clearPhonrNumber!=null) {
                        clearPhonrNumber.setVisibility(View.GONE);
                    }
                } else {
                    if (clearPhonrNumber!=null) {
                        clearPhonrNumber.setVisibility(View.VISIBLE);
                    }
                }
                // The button state is re-evaluated on every change to either field.
                chceckLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        validateCode = (EditText) findViewById(R.id.login_validate_code);
        validateCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals("")) {
                    if (clearValidateCode!=null) {
                        clearValidateCode.setVisibility(View.GONE);
                    }
                } else {
                    if (clearValidateCode!=null){
                        clearValidateCode.setVisibility(View.VISIBLE);
                    }
                }
                chceckLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone format is checked locally. Whether the code is right is decided
                // by the server in checkValidateCode.
                if (checkPhoneNumber()) {
                    checkValidateCode();
                } else {
                    Toast.makeText(LoginBindPhoneActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });
        yinsiLayout = (LinearLayout) findViewById(R.id.yinsi_layout);
        // The privacy row from the shared layout is hidden on this screen.
        yinsiLayout.setVisibility(View.GONE);

        //发送验证码
        getValidateCode = (TextView) findViewById(R.id.get_validate_code);
        // The link starts enabled. A successful send disables it until the countdown ends.
        getValidateCode.setClickable(true);
        getValidateCode.setText("获取验证码");
        getValidateCode.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        getValidateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPhoneNumber()) {
                    String phone = phoneNumber.getText().toString();
                    // The text is read at tap time, so the code goes to whatever number is in the
                    // field at that moment.
                    toGetValidateCode(phone);
                } else {
                    Toast.makeText(LoginBindPhoneActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });
        clearPhonrNumber = findViewById(R.id.clear_phone_number);
        clearPhonrNumber.setVisibility(View.GONE);
        clearPhonrNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumber!=null) {
                    // Clearing the text fires the watcher, which hides this icon and disables the
                    // login button again.
                    phoneNumber.setText("");
                }
            }
        });
        clearValidateCode = findViewById(R.id.clear_validate_code);
        clearValidateCode.setVisibility(View.GONE);
        clearValidateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateCode!=null){
                    validateCode.setText("");
                }
            }
        });
    }

    /**
     * Both fields must be non-empty, with no trimming, so a single space counts as text. For
     * example, phone "138" with an empty code gives the off drawable and a non-clickable button.
     */
    private void chceckLogin() {
        if (!phoneNumber.getText().toString().equals("") && !validateCode.getText().toString().equals("")) {
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_shape_on));
            loginButton.setClickable(true);
        } else {
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_shape_off));
            loginButton.setClickable(false);
        }
    }

    private boolean checkPhoneNumber() {
        // Matches whole strings of 11 digits that start with "1". For example, "13812345678"
        // passes and "23812345678" fails.
        String rule = "^1[34578][0-9]\\d{8}$";
        // The second digit must be 3, 4, 5, 7 or 8, so "16812345678" fails as well.
        Pattern pattern = Pattern.compile(rule);
        // matches() requires the whole text to fit the pattern, so "138123456789" with 12 digits
        // fails.
        Matcher matcher = pattern.matcher(phoneNumber.getText());
        return matcher.matches();
    }

    /**
     * 获取验证码
     */
    private void toGetValidateCode(String phonenumber) {
        //获取验证码的接口调用
        OkHttpUtils.get().url(UrlUtil.getValidateCode()).addParams("phone", phonenumber).build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                // On a network failure the link stays enabled, so the user can tap again at once.
                Toast.makeText(LoginBindPhoneActivity.this, "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "获取验证码失败，请检查网络");
            }

            @Override
            public void onResponse(String response) {
                Log.e(TAG, "获取验证码联网成功, response = " + response);
                //这里要对联网获取到的数据做处理
                try {
                    JSONObject jsobj = new JSONObject(response);
                    // The value is compared through toString, so both a boolean true and the
                    // string "true" count as success. A missing key throws and shows the send
                    // failure toast.
                    if (jsobj.get("isSucceed").toString().equals("true")) {
                        Toast.makeText(LoginBindPhoneActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                        // The link is disabled before the thread starts, so repeated taps during
                        // the countdown cannot start a second send or a second countdown.
                        getValidateCode.setClickable(false);
                        getValidateCode.setTextColor(getResources().getColor(R.color.colorPrimaryDark_disable));
                        new Thread(new Runnable() {
                            // Counts down 60 one-second ticks. The label shows the remaining
                            // seconds, and the link is re-enabled once count reaches 0. The count
                            // stops once this screen is destroyed.
                            int count = 60;
                            Map<String, Double> map = new HashMap<>();

                            @Override
                            public void run() {
                                // Each pass shows the current count, sleeps one second and
                                // decrements, so the label runs 60s, 59s, down to 1s.
                                while (count > 0 && !isDestroyed()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getValidateCode!=null) {
                                                // count is read when this runnable runs on the UI
                                                // thread, not when it is posted.
                                                getValidateCode.setText(count + "s后重试");
                                            }
                                        }
                                    });
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        // An interrupt only prints the trace. The loop goes on, so
                                        // the countdown is not stopped this way.
                                        e.printStackTrace();
                                    }
                                    count--;
                                    // After the 60th tick count is 0, so the link is restored and
                                    // the while condition ends the loop.
                                    if (count <= 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getValidateCode!=null) {
                                                    getValidateCode.setClickable(true);
                                                    getValidateCode.setText("获取验证码");
                                                    getValidateCode.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                                                }
                                            }
                                        });
                                    }
                                }

                            }
                        }).start();
                    } else {
                        // Any response other than success shows the server's "message". If that
                        // key is missing, the send failure toast is shown instead.
                        Toast.makeText(LoginBindPhoneActivity.this, jsobj.get("message").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginBindPhoneActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 检查验证码是否有效
     */
    private void checkValidateCode() {
        // The phone and code are sent as the query parameters "phoneNO" and "code", exactly as
        // typed.
        OkHttpUtils.get().url(UrlUtil.getCheckValidateCode()).addParams("phoneNO", phoneNumber.getText().toString())
                .addParams("code", validateCode.getText().toString()).build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(LoginBindPhoneActivity.this, "手机号和验证码匹配信息失败，请检查网络", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "手机号和验证码匹配信息失败");
            }

            @Override
            public void onResponse(String response) {
                Log.e(TAG, "手机号和验证码匹配信息成功, response = " + response);
                try {
                    JSONObject jsobj = new JSONObject(response);
                    // Reading newPrimaryKeys with getString and parsing it again accepts either a
                    // nested object or a JSON string holding one.
                    JSONObject newPrimaryKeyJo = new JSONObject(jsobj.getString("newPrimaryKeys"));
                    int isValid = newPrimaryKeyJo.getInt("isValid");
                    // Only the value 1 proceeds to bindPhone. Any other number shows the
                    // invalid-or-expired toast and binds nothing.
                    if (isValid == 1) { //正确有效果
                        bindPhone();
                    } else {
                        Toast.makeText(LoginBindPhoneActivity.this, "验证码不正确或已经过期", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed body, or a missing newPrimaryKeys or isValid key, ends here, and
                    // bindPhone is not called.
                    Toast.makeText(LoginBindPhoneActivity.this, "绑定手机号失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 绑定手机号的POST请求
     */
    private void bindPhone() {
        // The body is a JSON object with the keys "unionId" and "phoneNO". unionId comes from the
        // intent, and phoneNO is the field text at the time of binding.
        Map<String, String> map = new HashMap<>();
        map.put("unionId", unionid);
        map.put("phoneNO", phoneNumber.getText().toString());
        String jsonString = JSON.toJSONString(map);
        // The token from the intent travels as a "token" header, and the body is sent with the
        // media type application/json.
        OkHttpUtils.postString().addHeader("token", token).url(UrlUtil.getBindPhone()).content(jsonString).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Log.e(TAG, "绑定手机号失败" + e.getMessage());
                // The exception message is appended to the toast text as is.
                Toast.makeText(LoginBindPhoneActivity.this, "绑定手机号失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                Log.e(TAG, "绑定手机号成功");
                Log.e(TAG, "bind phone number response = " + response);
                // When CommonUtil.checkToken returns true, the response is not processed any
                // further here.
                if (CommonUtil.checkToken(response, LoginBindPhoneActivity.this)) return;
                try {
                    JSONObject jsobj = new JSONObject(response);
                    // Only the exact text "false" counts as failure, so any other value of
                    // isSucceed takes the success branch. A missing key throws and shows the bind
                    // failure toast.
                    if (jsobj.get("isSucceed").toString().equals("false")) {
                        Toast.makeText(LoginBindPhoneActivity.this, "绑定手机号失败:" + jsobj.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        //保存下来
                        OA.getInstance().getOaUser().setUCToken(token);
                        // The token and uid go into the in-memory OA user. The profile fields and
                        // the token are also written to the "user_profile" preferences.
                        OA.getInstance().getOaUser().setUCUserid(uid);
                        SharedPreferenceUtil.saveData(LoginBindPhoneActivity.this, "user_profile", "unionid", unionid);
                        SharedPreferenceUtil.saveData(LoginBindPhoneActivity.this, "user_profile", "openid", openid);
                        SharedPreferenceUtil.saveData(LoginBindPhoneActivity.this, "user_profile", "sex", sex);
                        SharedPreferenceUtil.saveData(LoginBindPhoneActivity.this, "user_profile", "nickname", nickname);
                        SharedPreferenceUtil.saveData(LoginBindPhoneActivity.this, "user_profile", "headimgurl", headimgurl);
                        SharedPreferenceUtil.saveData(LoginBindPhoneActivity.this, "user_profile", "ucToken", token);
                        // The broadcast goes out only after every value above has been saved.
                        Intent intent = new Intent("com.cynolio.refresh.GRID_DATA");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        Toast.makeText(LoginBindPhoneActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                        // The screen closes only after a successful bind. Every failure path
                        // leaves it open for another try.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginBindPhoneActivity.this, "绑定手机号失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
