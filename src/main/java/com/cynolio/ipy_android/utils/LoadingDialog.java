/*
 * Progress dialog showing the given message that neither back nor an outside touch dismisses, so
 * its owner must dismiss it.
 */
package com.cynolio.ipy_android.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中提示框
 */
public class LoadingDialog extends ProgressDialog
{
    public LoadingDialog(Context context, String message)
    {
        super(context);
        setMessage(message);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
