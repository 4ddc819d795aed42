package com.TorviRo.DnG;

import android.support.v4.content.FileProvider;

/**
 *   FileProvider的一个子类
 *   用来传递文件
 */

public class DemoFileProvider extends FileProvider {
}
