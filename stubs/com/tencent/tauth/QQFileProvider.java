// Stand-in for the QQ SDK's file provider, through which files go to QQ: the support library's
// FileProvider under a name of its own, for the authority <package>.QQSDKFileprovider that
// QQLogin gives Tencent.createInstance.
package com.tencent.tauth;

import android.support.v4.content.FileProvider;

public class QQFileProvider extends FileProvider {
}
