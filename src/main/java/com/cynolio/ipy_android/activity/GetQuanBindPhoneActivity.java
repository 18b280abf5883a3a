/*
 * Verifies a phone number by SMS code and binds it to the user's stored unionid. Text watchers on
 * the phone and code fields toggle the clear buttons and enable the submit button once both fields
 * hold text. The code link checks the number's format, asks the server to send a code, then counts
 * down 60 seconds before it can be used again. Submit checks the format, asks the server whether
 * the code matches the number, and posts the binding only when isValid is 1. A successful binding
 * closes the screen.
 */
package com.cynolio.ipy_android.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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

public class GetQuanBindPhoneActivity extends AppCompatActivity {
    private static String TAG = "GetQuanBindPhoneActivity";
    ImageView loginTop;
    ImageView closeLogin;
    EditText phoneNumber;
    EditText validateCode;
    ImageView clearPhonrNumber;
    ImageView clearValidateCode;
    LinearLayout yinsiLayout;
    Button loginButton;
    TextView getValidateCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_phone_number);
        // setStatusBarColor exists from API 21, hence the guard. The layout flags let content draw
        // under the status bar, and the transparent bar lets the top image show through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        initView();
    }

    private void initView() {
        loginTop = (ImageView) findViewById(R.id.login_top_bg);
        // The top image's height follows the screen width at a 1.36 ratio: a 1080 px wide screen
        // gives 1080 / 1.36 = 794.1, which the cast cuts to 794 px.
        int height = (int) (getResources().getDisplayMetrics().widthPixels / 1.36);
        ViewGroup.LayoutParams lp = loginTop.getLayoutParams();
        lp.height = height;
        loginTop.setLayoutParams(lp);

        closeLogin = (ImageView) findViewById(R.id.login_close);
        closeLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The clear buttons are looked up after these watchers are added, so the null
                // checks cover any text change that arrives before initView reaches them.
                if (s.toString().equals("")) {
                    if (clearPhonrNumber != null) {
                        clearPhonrNumber.setVisibility(View.GONE);
                    }
                } else {
                    if (clearPhonrNumber != null) {
                        clearPhonrNumber.setVisibility(View.VISIBLE);
                    }
                }
                // Runs on every edit so the submit button follows both fields. Until either field
                // changes, the button keeps the look and state the layout gives it.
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
                    if (clearValidateCode != null) {
                        clearValidateCode.setVisibility(View.GONE);
                    }
                } else {
                    if (clearValidateCode != null) {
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
                // An enabled button only means both fields are non-empty, so the number's format
                // is checked again here before the server is asked about the code.
                if (checkPhoneNumber()) {
                    checkValidateCode();
                } else {
                    Toast.makeText(GetQuanBindPhoneActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });

        yinsiLayout = (LinearLayout) findViewById(R.id.yinsi_layout);
        yinsiLayout.setVisibility(View.GONE);

        getValidateCode = (TextView) findViewById(R.id.get_validate_code);
        // The link starts enabled in its normal color, and the countdown sets this same state back
        // when it ends.
        getValidateCode.setClickable(true);
        getValidateCode.setText("获取验证码");
        getValidateCode.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        getValidateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPhoneNumber()) {
                    // The number is read once here and sent as is, so later edits to the field do
                    // not affect this request.
                    toGetValidateCode(phoneNumber.getText().toString());
                } else {
                    Toast.makeText(GetQuanBindPhoneActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });

        clearPhonrNumber = (ImageView) findViewById(R.id.clear_phone_number);
        clearPhonrNumber.setVisibility(View.GONE);
        clearPhonrNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumber != null) {
                    // Setting empty text fires the watcher, which hides this button and disables
                    // submit.
                    phoneNumber.setText("");
                }
            }
        });

        clearValidateCode = (ImageView) findViewById(R.id.clear_validate_code);
        clearValidateCode.setVisibility(View.GONE);
        clearValidateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateCode != null) {
                    validateCode.setText("");
                }
            }
        });
    }

    /**
     * 检查是否打开Login按钮
     */
    private void chceckLogin() {
        // Only emptiness is checked here, not format. Both fields must hold text for the on shape
        // and the clickable state, and clearing either switches the button back to off.
        if (phoneNumber.getText().toString().equals("") || validateCode.getText().toString().equals("")) {
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_shape_off));
            loginButton.setClickable(false);
        } else {
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_shape_on));
            loginButton.setClickable(true);
        }
    }

    /**
     * 检查电话号码格式
     */
    private boolean checkPhoneNumber() {
        // The whole text must match: a leading 1, a second digit from the class, then 9 digits.
        // That is 11 digits in all; 13812345678 passes.
        Pattern pattern = Pattern.compile("^1[34578][0-9]\\d{8}$");
        Matcher matcher = pattern.matcher(phoneNumber.getText());
        // Empty text fails the match, so both buttons show the format toast for an empty field.
        return matcher.matches();
    }

    /**
     * 发送验证码到手机
     * @param number
     */
    private void toGetValidateCode(String number) {
        // Sends the number as the phone query parameter with no token header, unlike bindPhone.
        OkHttpUtils
                .get()
                .url(UrlUtil.getValidateCode())
                .addParams("phone", number)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Toast.makeText(GetQuanBindPhoneActivity.this, "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "获取验证码失败，请检查网络");
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取验证码联网成功, response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Success is read by comparing the value's text to "true", so both a
                            // boolean true and the string "true" pass. Anything else shows the
                            // server's message, and a missing key lands in the catch.
                            if (jsonObject.get("isSucceed").toString().equals("true")) {
                                Toast.makeText(GetQuanBindPhoneActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                                // Disabled before the countdown starts, so repeated taps cannot
                                // send another request while it runs.
                                getValidateCode.setClickable(false);
                                getValidateCode.setTextColor(getResources().getColor(R.color.colorPrimaryDark_disable));
                                // A background thread ticks once per second and posts each label
                                // update to the UI thread. The label runs from 60 down to 1, and
                                // the count stops once this screen is destroyed.
                                new Thread(new Runnable() {
                                    // Seconds left. The posted label updates read it, and only
                                    // this thread decrements it.
                                    private int count = 60;
                                    private Map<String, Double> map = new HashMap<>();

                                    @Override
                                    public void run() {
                                        // Each pass posts the label, sleeps one second, then
                                        // decrements. After 1 is shown and the sleep ends, count
                                        // hits 0, the reset below is posted and the loop exits. If
                                        // the screen is destroyed first, the loop ends without
                                        // posting the reset, so the link stays disabled.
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
                                                // An interrupt is only logged. count still drops, so
                                                // the countdown keeps going.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            count --;

                                            // The link becomes usable again only on reaching 0, in
                                            // the same state initView gives it.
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
                                Toast.makeText(GetQuanBindPhoneActivity.this, jsonObject.get("message").toString(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GetQuanBindPhoneActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * 检查手机验证码是否正确
     */
    private void checkValidateCode() {
        // Sends the number as phoneNO and the typed code as code. The reply is read without an
        // isSucceed check.
        OkHttpUtils
                .get()
                .url(UrlUtil.getCheckValidateCode())
                .addParams("phoneNO", phoneNumber.getText().toString())
                .addParams("code", validateCode.getText().toString())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Toast.makeText(GetQuanBindPhoneActivity.this, "手机号和验证码匹配信息失败，请检查网络", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "手机号和验证码匹配信息失败");
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "手机号和验证码匹配信息成功, response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // newPrimaryKeys holds JSON text and is parsed again. isValid must be
                            // exactly 1 to go on. Any other number gets the invalid-or-expired
                            // toast, and a missing key or a non-numeric value ends in the catch.
                            JSONObject newPrimaryKeys = new JSONObject(jsonObject.getString("newPrimaryKeys"));
                            int isValid = newPrimaryKeys.getInt("isValid");
                            if (isValid == 1) {
                                bindPhone();
                            } else {
                                Toast.makeText(GetQuanBindPhoneActivity.this, "验证码不正确或已经过期", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(GetQuanBindPhoneActivity.this, "绑定手机号失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 绑定手机号
     */
    private void bindPhone() {
        // Reads unionid from the user_profile preferences and falls back to an empty string when
        // the key is absent. toString turns the stored object into the text sent to the server.
        String unionId = SharedPreferenceUtil.getData(GetQuanBindPhoneActivity.this, "user_profile", "unionid", "").toString();

        Map<String, String> map = new HashMap<>();
        map.put("unionId", unionId);
        map.put("phoneNO", phoneNumber.getText().toString());
        // fastjson turns the two-entry map into a JSON object body holding unionId and phoneNO.
        String postContent = JSON.toJSONString(map);
        // POSTs that body as UTF-8 JSON with the user's token in a token header.
        OkHttpUtils
                .postString()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(UrlUtil.getBindPhone())
                .content(postContent)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "绑定手机号失败" + e.getMessage());
                        Toast.makeText(GetQuanBindPhoneActivity.this, "绑定手机号失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "绑定手机号成功");
                        Log.e(TAG, "bind phone number response = " + response);
                        // When CommonUtil.checkToken returns true, the reply is not handled any
                        // further here.
                        if (CommonUtil.checkToken(response, GetQuanBindPhoneActivity.this)) {
                            return;
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            // Only the text "false" counts as failure and shows the server
                            // message. Any other isSucceed value is taken as success and closes
                            // this screen, and a missing key lands in the catch.
                            if (jsonObject.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(GetQuanBindPhoneActivity.this,
                                        "绑定手机号失败:" + jsonObject.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(GetQuanBindPhoneActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                                GetQuanBindPhoneActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GetQuanBindPhoneActivity.this, "绑定手机号失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
