/*
 * Fixed build version identifiers, exposed as compile-time constants for other code to read.
 */
package com.tencent.gcloud.gpm;

public final class GPMBuildConfig {

  public static final String VERSION_NAME = "8.0.6.2.2.3";

  public static final int VERSION_CODE = 806;

  public static final int SUB_VERSION_CODE = 20211026;
}
