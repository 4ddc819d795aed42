package com.baidu.autoupdatesdk;

/**
 * Part of the replacement for Baidu's update SDK: the callback of its own update dialog.
 */
public interface UICheckUpdateCallback {
    void onCheckComplete();

    void onNoUpdateFound();
}
