/*
 * Empty FileProvider subclass that serves files through content URIs exactly as FileProvider does.
 */
package com.garledex.lam_dew.source.checkUpdate;

import androidx.core.content.FileProvider;

public class UpdateApkFileProvider extends FileProvider {
}
