/*
 * Compares the SHA-1 fingerprint of the app's first signing certificate with the expected string
 * given to the constructor. The fingerprint is built as uppercase hex bytes joined by colons, so
 * the expected value must use exactly that form. When the fingerprint cannot be read, check
 * compares against null and returns false.
 */
package com.cynolio.ipy_android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;

/**
 * 签名校验：应用签名证书的 SHA-1（冒号分隔的大写十六进制）须与给定值一致
 */
public class SignCheck
{
    private static final String TAG = "SignCheck";
    private Context context;
    private String realCer;

    public SignCheck(Context context, String realCer)
    {
        this.context = context;
        this.realCer = realCer;
    }

    /**
     * 当前签名证书的 SHA-1，取不到时为 null
     */
    private String getCertificateSHA1Fingerprint()
    {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Masking with 0xff maps a negative byte into 0-255 so that %02X prints two
                // digits; byte -1 gives FF.
                sb.append(String.format("%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean check()
    {
        String cer = getCertificateSHA1Fingerprint();
        Log.e(TAG, "cer = " + cer);
        return realCer.equals(cer);
    }
}
