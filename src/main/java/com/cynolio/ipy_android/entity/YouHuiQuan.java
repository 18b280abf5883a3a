/*
 * Data holder for one coupon, filled and read through plain getters and setters that store values
 * unchanged. Amounts, times and ids are strings, while endTimeStamp is a boxed Long and status a
 * primitive int, so an unset status reads as 0 and an unset endTimeStamp reads as null.
 */
package com.cynolio.ipy_android.entity;

/**
 * 消费券
 */
public class YouHuiQuan {
    private String couponNO;
    /**
     * value and minUseValue are strings, so comparing a purchase amount against minUseValue means
     * parsing both first.
     */
    private String value;
    private String minUseValue;
    private String startTime;
    /**
     * endTime and endTimeStamp are set independently; nothing here derives one from the other or
     * keeps them in step.
     */
    private String endTime;
    private Long endTimeStamp;
    /**
     * Because status is an int it cannot be null: a coupon whose status was never set looks the
     * same as one set to 0.
     */
    private int status;
    private String companyId;
    private String companyName;
    private String useTime;
    private String userName;
    private String userTel;
    /**
     * erweimaUrl is stored as given; fetching or drawing the image it points to is left to the
     * caller.
     */
    private String erweimaUrl;

    public String getCouponNO() {
        return couponNO;
    }

    public void setCouponNO(String couponNO) {
        this.couponNO = couponNO;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMinUseValue() {
        return minUseValue;
    }

    public void setMinUseValue(String minUseValue) {
        this.minUseValue = minUseValue;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Long getEndTimeStamp() {
        return endTimeStamp;
    }

    public void setEndTimeStamp(Long endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getErweimaUrl() {
        return erweimaUrl;
    }

    public void setErweimaUrl(String erweimaUrl) {
        this.erweimaUrl = erweimaUrl;
    }
}
