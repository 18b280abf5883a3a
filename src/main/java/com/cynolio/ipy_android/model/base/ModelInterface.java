package com.cynolio.ipy_android.model.base;

/**
 * Model 接口
 */

public interface ModelInterface {
    /**
     * dispose all resources
     */
    void dispose();
}
