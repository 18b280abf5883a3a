/*
 * Lets a user enter a consumption amount, scan a QR code, and move to a follow-up screen based on
 * what the server says the code is. The scan button opens an input dialog. Confirming a non-empty
 * amount launches the scanner, and a successful scan comes back through onActivityResult with
 * request code 1002. getQRCodeData sends the scanned text to the server, and the reply decides
 * whether MoreActivity opens for a coupon or a company discount, or a failure toast appears.
 * relValueText is the shared state: it is set when the dialog is inflated and read again when the
 * server replies.
 */
package com.cynolio.ipy_android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.base.BaseActivity;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.wxapi.WXUtil;
import com.google.zxing.activity.CaptureActivity;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class DoScanActivity extends BaseActivity {
    private LinearLayout back;
    private ImageView bg;
    private Button doScan;
    private Button myConsume;
    private EditText relValueText;
    private static final String TAG = "DoScanActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_scan);
        initView();
        // Recreated while the scanner was open: the amount typed before scanning comes back.
        if (savedInstanceState != null && savedInstanceState.containsKey("relValue")) {
            relValueText = new EditText(this);
            relValueText.setText(savedInstanceState.getString("relValue"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (relValueText != null) {
            // Saved only once a dialog has been opened or an amount restored, because the field is
            // null before that.
            outState.putString("relValue", relValueText.getText().toString());
        }
    }

    private void initView() {
        bg = findViewById(R.id.bg);
        // getDimension returns pixels as a float, and doubling it covers the left and right
        // margins of the background image.
        int sideMargins = (int) (getResources().getDimension(R.dimen.do_scan_bg_margin) * 2);
        // The background's height is the width left between the margins divided by 0.66, about
        // 1.52 times that width. Example: a 1080 px screen with 30 px margins gives (1080 - 60) /
        // 0.66 = 1545.45, which the cast cuts to 1545 px.
        int height = (int) ((getResources().getDisplayMetrics().widthPixels - sideMargins) / 0.66);
        // The cast needs bg's parent to be a LinearLayout. The params are changed in place and set
        // back so the new height is applied.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bg.getLayoutParams();
        params.height = height;
        bg.setLayoutParams(params);

        back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        doScan = (Button) findViewById(R.id.do_scan);
        doScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputRelValueDialog();
            }
        });

        myConsume = (Button) findViewById(R.id.see_my_consume_quan);
        myConsume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a JSON string with an app id and a page path to WXUtil.openMiniProgram,
                // using the activity from MainActivity.getActivity instead of this one.
                WXUtil.openMiniProgram(MainActivity.getActivity(), "{\"appId\":\"YOUR_MINI_PROGRAM_ID\",\"path\":\"pages/home/home?path=app_hexiao&fromapp=true&authorize=true\"}");
            }
        });
    }

    private void showInputRelValueDialog() {
        View layout= LayoutInflater.from(DoScanActivity.this).inflate(R.layout.dialog_input_rel_value,
                null,false);
        // Kept in a field instead of a local so the typed amount can still be read after the scan
        // returns in getQRCodeData. A new dialog replaces it each time; onSaveInstanceState keeps
        // its text.
        relValueText = layout.findViewById(R.id.rel_value);
        // Not cancelable, so the back key and outside touches leave it open and only the cancel
        // and confirm buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(DoScanActivity.this)
                .setView(layout)
                .setCancelable(false)
                .create();
        // A transparent window background lets the inflated layout's own background show without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Button cancel = layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        Button confirm = layout.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (relValueText == null) {
                    Toast.makeText(DoScanActivity.this, "请输入消费金额", Toast.LENGTH_SHORT).show();
                } else if (relValueText.getText().toString().equals("")) {
                    Toast.makeText(DoScanActivity.this, "请输入消费金额", Toast.LENGTH_SHORT).show();
                } else {
                    //开始扫一扫
                    CommonUtil.goMyActivity("{\"activity\":\"CaptureActivity\",\"code\":1002}", DoScanActivity.this);
                    // The dialog closes only after the scanner launch call. Closing it leaves
                    // relValueText holding the typed amount for the later server reply. The JSON
                    // passed above names CaptureActivity and code 1002, the same request code
                    // onActivityResult checks.
                    dialog.cancel();
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The 200 ms delay lets the dialog window finish showing before focus and the soft
                // keyboard are requested. SHOW_IMPLICIT makes it a non-forced keyboard request.
                relValueText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        relValueText.setFocusable(true);
                        relValueText.setFocusableInTouchMode(true);
                        relValueText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(relValueText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        switch (requestCode) {
            // Only code 102 is handled, and only the first entry of grantResults is checked; an
            // interrupted request brings none and counts as refused.
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted permission opens CaptureActivity directly with request code 1002,
                    // so its result arrives in onActivityResult like any other 1002 launch.
                    startActivityForResult(new Intent(MainActivity.getActivity(), CaptureActivity.class), 1002);
                } else {
                    Toast.makeText(this, "权限被拒绝，无法扫码", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are ignored. With RESULT_OK, the result intent
        // must carry extras holding the decoded text under qr_scan_result.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("qr_scan_result");
            Log.d(TAG, "扫描结果 ：" + scanResult);
            getQRCodeData(scanResult);
        }
    }

    /**
     * 获取二维码内容
     * @param scanResult
     */
    private void getQRCodeData(final String scanResult) {
        // GET to the QR lookup URL, with the user's token in a token header and the raw scan text
        // as the q parameter. Network failures reach onError and show a toast, and any reply body
        // goes to onResponse for parsing.
        OkHttpUtils
                .get()
                .url(UrlUtil.getQrCodeData())
                .addHeader("token", CommonUtil.getRelUCToken())
                .addParams("q", scanResult)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取二维码内容失败 e = " + e.getMessage());
                        Toast.makeText(DoScanActivity.this, "获取二维码内容失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取二维码内容 response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Compared as text, so both a boolean false and the string "false"
                            // count as failure. A missing key throws a JSONException, which shows
                            // the parse failure.
                            if (jsonObject.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(DoScanActivity.this,
                                        jsonObject.get("message").toString(),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // newPrimaryKeys holds JSON as a string, so it is parsed a second
                                // time, and its type picks the next screen. For example, a reply
                                // whose newPrimaryKeys text parses to type COUPON takes the coupon
                                // branch below.
                                JSONObject newPrimaryKeys = new JSONObject(jsonObject.getString("newPrimaryKeys"));
                                String type = newPrimaryKeys.getString("type");
                                // The match is exact and case-sensitive. Any other type, including
                                // lowercase forms, ends in the parse-failure toast.
                                if (type.equals("COUPON")) {
                                    //跳转到核销页
                                    Intent intent = new Intent(DoScanActivity.this, MoreActivity.class);
                                    intent.putExtra("title", "核销结果");
                                    intent.putExtra("position", MoreActivity.GET_QUAN_DETAILS_BY_SCAN);
                                    intent.putExtra("barColor", R.color.colorPrimaryDark);

                                    // data is also JSON text. The scan text and the amount typed
                                    // before scanning are added to it, and the whole object goes
                                    // to MoreActivity as a string extra named params.
                                    JSONObject params = new JSONObject(newPrimaryKeys.getString("data"));
                                    params.put("scanResult", scanResult);
                                    params.put("relValue", relValueText.getText().toString());
                                    intent.putExtra("params", params.toString());
                                    startActivity(intent);
                                } else if (type.equals("COMPANY_DISCOUNT")) {
                                    // Same extras as the coupon branch except the title and the
                                    // position constant MoreActivity receives.
                                    Intent intent = new Intent(DoScanActivity.this, MoreActivity.class);
                                    intent.putExtra("title", "使用消费券");
                                    intent.putExtra("position", MoreActivity.MY_QUAN_LIST_BY_SCAN_CORP);
                                    intent.putExtra("barColor", R.color.colorPrimaryDark);

                                    JSONObject params = new JSONObject(newPrimaryKeys.getString("data"));
                                    params.put("scanResult", scanResult);
                                    params.put("relValue", relValueText.getText().toString());
                                    intent.putExtra("params", params.toString());
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(DoScanActivity.this, "二维码解析失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Also reached when a key is missing or the data text is not valid
                            // JSON.
                            Toast.makeText(DoScanActivity.this, "二维码解析失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
