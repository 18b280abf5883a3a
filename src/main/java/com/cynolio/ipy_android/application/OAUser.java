/*
 * Keeps the signed-in user's session data. OA creates one instance on startup, and callers reach
 * it through OA.getInstance().getOaUser(). The platform token, user id, temporary token,
 * permission status, ID number and name are static fields, so every OAUser shares their values and
 * the values outlive any single instance. The user model and current report belong to each
 * instance.
 */
package com.cynolio.ipy_android.application;

import com.cynolio.ipy_android.entity.Report;
import com.cynolio.ipy_android.model.UserModel;

public class OAUser
{
    // 当前运行的Application
    private OA application;

    //平台token
    private static String ucToken = "";
    private static String ucUserid = "";

    //临时通行token
    private static String temToken = "";

    private UserModel userModel;

    // 当前报事数据
    private Report report;

    // 用户权限
    private static String status = "";

    // 用户身份证号
    private static String idCard = "";

    // OA用户名
    private static String relName = "";

    public OAUser(OA application)
    {
        this.application = application;
    }

    public Report getReport()
    {
        return report;
    }

    public void setReport(Report report)
    {
        this.report = report;
    }

    public void setUserModel(UserModel userModel)
    {
        this.userModel = userModel;
    }

    public UserModel getUserModel()
    {
        return userModel;
    }

    public void setUCToken(String ucToken)
    {
        // Writes the static field through this, so every instance sees the new token.
        this.ucToken = ucToken;
    }

    public String getUCToken()
    {
        return ucToken;
    }

    public void setUCUserid(String ucUserid)
    {
        this.ucUserid = ucUserid;
    }

    public String getUCUserid()
    {
        return ucUserid;
    }

    public void setTemToken(String temToken)
    {
        this.temToken = temToken;
    }

    public String getTemToken()
    {
        return temToken;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getIdCard()
    {
        return idCard;
    }

    public void setIdCard(String idCard)
    {
        this.idCard = idCard;
    }

    /**
     * Static, unlike the other accessors, so the name can be read without an OAUser instance.
     */
    public static String getRelName()
    {
        return relName;
    }

    public static void setRelName(String relName)
    {
        OAUser.relName = relName;
    }
}
