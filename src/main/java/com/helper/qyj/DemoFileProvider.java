/*
 * Subclasses FileProvider so camera output files can be shared as content URIs under the authority
 * com.helper.qyj.DemoFileProvider.
 */
package com.helper.qyj;

import android.support.v4.content.FileProvider;

public class DemoFileProvider extends FileProvider {
}
