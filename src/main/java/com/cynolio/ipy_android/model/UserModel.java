/*
 * Holds the signed-in user's id, account, name and picture as plain strings; dispose, from
 * ModelInterface, sets all four to null so the same instance reads as empty afterwards.
 */
package com.cynolio.ipy_android.model;

import com.cynolio.ipy_android.model.base.ModelInterface;

/**
 * 当前用户：UC用户id、账号（手机号）、昵称、头像
 */
public class UserModel implements ModelInterface {
    private String userId;
    private String account;
    private String fullname;
    private String picture;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    @Override
    public void dispose() {
        // Clearing the fields rather than replacing the object means any code holding this
        // instance also sees the reset.
        userId = null;
        account = null;
        fullname = null;
        picture = null;
    }
}
