/*
 * Carries five string fields with paired getters and setters and no logic. Every field stays null
 * until it is set. OAUser keeps the current instance through setReport and getReport.
 */
package com.cynolio.ipy_android.entity;

/**
 * 从第三方传递到OA app的业务数据
 */
public class Report {
    //身份类别
    private String identification;
    //业务类型
    private String serviceid;
    //流程
    private String actDefId;
    //身份票据
    private String token;
    //服务器IP
    private String serverIp;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public String getActDefId() {
        return actDefId;
    }

    public void setActDefId(String actDefId) {
        this.actDefId = actDefId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
}
