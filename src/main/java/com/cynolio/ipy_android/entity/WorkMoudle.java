/*
 * Plain data holder for one grid or list item: each getter returns exactly what the matching
 * setter stored, with no checks or conversions, so every field stays null until it is set.
 */
package com.cynolio.ipy_android.entity;

import android.graphics.drawable.Drawable;

/**
 * 宫格、列表的一项：标题、图标、参数等
 */
public class WorkMoudle {
    private String title;
    private String subTitle;
    private String imageUrl;
    /**
     * A ready Drawable is held apart from imageUrl; nothing here ties the two, so a caller may
     * fill either one or both.
     */
    private Drawable drawable;
    /**
     * params is kept as an opaque string; its format is decided wherever it is read.
     */
    private String params;
    private String guideName;
    private String folderName;
    /**
     * time and count are strings, so any sorting or arithmetic on them needs parsing by the
     * caller.
     */
    private String time;
    private String count;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
