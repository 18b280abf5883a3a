/*
 * Runs a login screen with two routes: phone number plus SMS code checked by the app server, and
 * WeChat authorization. Text watchers on both fields toggle their clear icons and recompute
 * whether the login button is enabled; the get-code button validates the number, requests a code
 * and starts a 60-second countdown on a background thread. The SMS login and the WeChat button
 * both require the privacy checkbox to be ticked first. A successful SMS login stores the returned
 * token and ids in the shared OA user object and in the "user_profile" preferences, sends a local
 * refresh broadcast and closes the screen, while the WeChat route sends an auth request and closes
 * at once.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.LoadingDialog;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.squareup.okhttp.Request;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLoginActivity extends AppCompatActivity {

    private static String TAG = "NewLoginActivity";

    /**
     * Used both to create the WeChat API object and to register the app before the auth request.
     */
    private static final String APP_ID = "YOUR_WX_APP_ID";

    /**
     * Created anew on each WeChat tap in regToWx.
     */
    private IWXAPI api;

    ImageView loginTop;
    TextView getValidateCode;
    Button loginButton;
    EditText phoneNumber, validateCode;
    /**
     * The two clear icons start hidden and are shown only while their field holds text.
     */
    ImageView clearPhonrNumber, clearValidateCode, weixin, closeLogin;

    /**
     * Created per login attempt in duanxinLogin.
     */
    LoadingDialog loadingDialog;
    LinearLayout yinsiLayout;
    CheckBox yinsi;
    private TextView yinsiText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        // Lays the content out under a transparent status bar so the header image fills the area
        // behind it; on older versions the normal status bar stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        initView();
    }

    private void initView() {
        loginTop = findViewById(R.id.login_top_bg);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Keeps the header image at a width-to-height ratio of 1.36; on a 1080-pixel-wide screen
        // the height is (int) (1080 / 1.36) = 794.
        int height = (int) (width / 1.36);
        ViewGroup.LayoutParams params = loginTop.getLayoutParams();
        params.height = height;
        loginTop.setLayoutParams(params);

        closeLogin = findViewById(R.id.login_close);
        closeLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewLoginActivity.this.finish();
            }
        });

        phoneNumber = findViewById(R.id.login_phone_number);
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // clearPhonrNumber is looked up further down in initView, so the watcher guards
                // against it not being assigned yet.
                if (s.toString().equals("")) {
                    if (clearPhonrNumber != null) {
                        clearPhonrNumber.setVisibility(View.GONE);
                    }
                } else {
                    if (clearPhonrNumber != null) {
                        clearPhonrNumber.setVisibility(View.VISIBLE);
                    }
                }

                chceckLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        validateCode = findViewById(R.id.login_validate_code);
        validateCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals("")) {
                    if (clearValidateCode != null) {
                        clearValidateCode.setVisibility(View.GONE);
                    }
                } else {
                    if (clearValidateCode != null) {
                        clearValidateCode.setVisibility(View.VISIBLE);
                    }
                }

                // The login button state is recomputed each time either field changes.
                chceckLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: phone format first, then the privacy checkbox; the
                // code field is only checked for emptiness, by chceckLogin, not here.
                if (checkPhoneNumber()) {
                    if (yinsi != null && yinsi.isChecked()) {
                        duanxinLogin(phoneNumber.getText().toString(), validateCode.getText().toString());
                    } else {
                        Toast.makeText(NewLoginActivity.this, "请阅读并同意《隐私政策》", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(NewLoginActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });
        yinsiLayout = findViewById(R.id.yinsi_layout);
        yinsi = findViewById(R.id.login_checkbox);
        yinsiText = findViewById(R.id.yinsi_text);
        yinsiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in UrlForRealNameActivity, passing the page
                // address and the title as extras.
                Intent intent = new Intent(NewLoginActivity.this, UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", "http://app.example/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });

        getValidateCode = findViewById(R.id.get_validate_code);
        // This clickable state, text and color are what the countdown restores when it reaches 0.
        getValidateCode.setClickable(true);
        getValidateCode.setText("获取验证码");
        getValidateCode.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        getValidateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPhoneNumber()) {
                    toGetValidateCode(phoneNumber.getText().toString());
                } else {
                    Toast.makeText(NewLoginActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });
        clearPhonrNumber = findViewById(R.id.clear_phone_number);
        clearPhonrNumber.setVisibility(View.GONE);
        clearPhonrNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides this icon and turns the login
                // button off again.
                if (phoneNumber != null) {
                    phoneNumber.setText("");
                }
            }
        });
        clearValidateCode = findViewById(R.id.clear_validate_code);
        clearValidateCode.setVisibility(View.GONE);
        clearValidateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateCode != null) {
                    validateCode.setText("");
                }
            }
        });
        weixin = findViewById(R.id.login_weixin);
        weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same privacy gate as the SMS login, so neither route starts unless the checkbox
                // is ticked.
                if (yinsi != null && yinsi.isChecked()) {
                    regToWx();
                } else {
                    Toast.makeText(NewLoginActivity.this, "请阅读并同意《隐私政策》", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Turns the login button off, with the off drawable, whenever either field is empty, and on
     * otherwise; it runs only from the two text watchers.
     */
    private void chceckLogin() {
        if (phoneNumber.getText().toString().equals("") || validateCode.getText().toString().equals("")) {
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_shape_off));
            loginButton.setClickable(false);

        } else {
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_shape_on));
            loginButton.setClickable(true);
        }
    }


    /**
     * 校验手机号码格式
     */
    private boolean checkPhoneNumber() {
        // Requires a leading 1, then one of the listed second digits, then 9 more digits, so 11
        // digits in total. For example, "13812345678" matches.
        String regex = "^1[34578][0-9]\\d{8}$";
        Pattern p = Pattern.compile(regex);
        // The whole field text must match; for example "1381234567" (10 digits) fails, and so does
        // "12812345678", because 2 is not an allowed second digit.
        return p.matcher(phoneNumber.getText()).matches();
    }

    private void toGetValidateCode(String phone) {
        // Sends the phone number as a query parameter and expects JSON carrying "isSucceed" and,
        // on failure, "message".
        OkHttpUtils.get().url(UrlUtil.getValidateCode())
                .addParams("phone", phone)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Toast.makeText(NewLoginActivity.this, "发送失败，请检查网络", Toast.LENGTH_SHORT).show();

                        Log.e(TAG, "获取验证码失败，请检查网络");
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取验证码联网成功, response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // isSucceed is compared as text, so both a JSON boolean true and the
                            // string "true" count as success; any other value shows the server's
                            // message.
                            if (jsonObject.get("isSucceed").toString().equals("true")) {
                                Toast.makeText(NewLoginActivity.this, "发送成功", Toast.LENGTH_SHORT).show();

                                getValidateCode.setClickable(false);
                                getValidateCode.setTextColor(getResources().getColor(R.color.colorPrimaryDark_disable));
                                // Counts down 60 seconds off the UI thread, and each tick posts a
                                // label update. When the count reaches 0, the button is re-enabled
                                // with its original text and color. The count stops once this
                                // screen is destroyed.
                                new Thread(new Runnable() {
                                    // Shared by the loop and the posted UI runnables, which read
                                    // it when they run rather than when they are posted.
                                    int count = 60;
                                    Map<String, Double> map = new HashMap<>();

                                    @Override
                                    public void run() {
                                        // Starting from 60, the label shows 60s down to 1s, one
                                        // step about every second, and the restore is posted right
                                        // after the decrement to 0; the loop also stops early once
                                        // the activity is destroyed.
                                        while (count > 0 && !isDestroyed()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getValidateCode != null) {
                                                        getValidateCode.setText(count + "s后重试");
                                                    }
                                                }
                                            });
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            count--;
                                            if (count <= 0) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getValidateCode != null) {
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
                                Toast.makeText(NewLoginActivity.this, jsonObject.get("message").toString(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(NewLoginActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void duanxinLogin(final String phoneNumber, final String validateCode) {
        // The dialog is shown before the request, and each path below (network error, failure
        // reply, success, parse error) dismisses it.
        loadingDialog = new LoadingDialog(this, "登陆中...");
        loadingDialog.show();
        OkHttpUtils.get().url(UrlUtil.getJczlPhoneLogin())
                .addParams("clientId", "androidapp:ipy")
                .addParams("phoneNO", phoneNumber)
                .addParams("validateCode", validateCode)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG , "短信登陆失败 ：" + e.getMessage());
                        Toast.makeText(NewLoginActivity.this, "登录失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG , "短信登陆成功");
                        Log.e(TAG, "duanxin last login response received");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only the text "false" counts as failure; any other isSucceed value,
                            // including "true", takes the success branch.
                            if (jsonObject.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(NewLoginActivity.this, jsonObject.get("message").toString(), Toast.LENGTH_LONG).show();
                                loadingDialog.dismiss();
                            } else {
                                // Parsing the value's string form accepts newPrimaryKeys whether
                                // it arrives as a nested object or as a JSON-encoded string.
                                JSONObject newPK = new JSONObject(jsonObject.get("newPrimaryKeys").toString());

                                // The token and uid are written to the OA user first; if a later
                                // key such as "unionId" is missing, the catch runs but the values
                                // already written stay written.
                                OA.getInstance().getOaUser().setUCToken(newPK.get("token").toString());
                                OA.getInstance().getOaUser().setUCUserid(newPK.get("uid").toString());

                                // Persists the token, the phone number and the unionId under
                                // "user_profile" so they are available outside this screen.
                                SharedPreferenceUtil.saveData(NewLoginActivity.this, "user_profile", "ucToken", newPK.get("token").toString());
                                SharedPreferenceUtil.saveData(NewLoginActivity.this, "user_profile", "phoneNumber", phoneNumber);
                                SharedPreferenceUtil.saveData(NewLoginActivity.this, "user_profile", "unionid", newPK.getString("unionId"));
                                loadingDialog.dismiss();
                                Toast.makeText(NewLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                // A local broadcast reaches only receivers registered in this
                                // app's process, which can reload their data once the user is
                                // logged in.
                                Intent intent = new Intent("com.cynolio.refresh.GRID_DATA");
                                LocalBroadcastManager.getInstance(NewLoginActivity.this.getApplicationContext()).sendBroadcast(intent);
                                NewLoginActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(NewLoginActivity.this, "登陆异常", Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    private void regToWx() {
        // A new API object is created on each tap and registered with the same app id before the
        // request is sent.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // 将应用的appId注册到微信
        api.registerApp(APP_ID);

        // send oauth request
        final SendAuth.Req req = new SendAuth.Req();
        // Requests user-info scope; the fixed state string travels with the request and comes back
        // with the authorization reply.
        req.scope = "snsapi_userinfo";
        req.state = "ipy_android";
        api.sendReq(req);
        // The screen closes right after sending, so this activity does not receive the
        // authorization reply.
        this.finish();
    }

}
