/*
 * Copies a finished recording into the shared gallery and works with content URIs of stored
 * videos. saveVideo2Gallery first settles the album name, which it keeps in a static field shared
 * across calls. Before Q it copies the file into the public Movies folder and registers it with
 * MediaStore and the media scanner. On Q and later it inserts a pending MediaStore row under a
 * relative path, streams the bytes in, then clears the pending flag. The remaining methods resolve
 * a URI to a file path, open it as a raw file descriptor, or delete it.
 */
package com.rallaria.pandora.srp.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GalleryUtils {

  private static final String TAG = "PSR GalleryUtils";

  /**
   * Static, so a later call with an empty albumName keeps the previous name unless the
   * psr_default_album_name resource exists.
   */
  private static String mDefaultAlbumName = "";

  /**
   * The callback must be non-null and is called once on every path. Copy failure gives ("", null),
   * and a missing file or unmounted storage gives (videoPath, null). Otherwise it gets videoPath
   * with the inserted URI, which can still be null if the insert failed.
   */
  public static void saveVideo2Gallery(Context context, String videoPath, String albumName,
      MediaScannerConnection.OnScanCompletedListener callback) {
    File videoFile = new File(videoPath);
    Uri destUri = null;

    if (!videoFile.exists() || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      //error
    } else {
      // albumName must be non-null; getIdentifier returns 0 when the resource is missing, leaving
      // the old name in place.
      if (albumName.isEmpty()) {
        int defaultAlbumId = context.getResources().getIdentifier("psr_default_album_name", "string", context.getPackageName());
        if (defaultAlbumId > 0) {
          mDefaultAlbumName = context.getResources().getString(defaultAlbumId);
        }
      } else {
        mDefaultAlbumName = albumName;
      }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // With an empty album name the copy lands directly in the Movies folder.
        if (!mDefaultAlbumName.isEmpty()) {
          saveDir = new File(saveDir, mDefaultAlbumName);
          if (!saveDir.exists()) {
            if (!saveDir.mkdirs()) {
              LogUtil.e(TAG, "can create dest dir while move");
            }
          }
        }
        File saveFile = new File(saveDir, videoFile.getName());
        try {
          FileUtil.copyFile(videoFile.getAbsolutePath(), saveFile.getAbsolutePath(), true);
        } catch (IOException e) {
          LogUtil.e(TAG, "copy file error : " + e.getMessage());
          callback.onScanCompleted("", null);
          return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, saveFile.getName());
        values.put(MediaStore.Video.Media.TITLE, saveFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        values.put(MediaStore.Video.Media.DATA, saveFile.getAbsolutePath());
        // The DATA column carries the absolute path. scanFile is passed no listener, so the
        // caller's callback does not wait for the scan.
        destUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        MediaScannerConnection.scanFile(context, new String[]{saveFile.getAbsolutePath()}, null, null);
      } else {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        // MediaStore refuses a wildcard type here; the recordings are MP4
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // An empty album name gives "Movies/".
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + mDefaultAlbumName);
        // The row stays pending, and hidden from other apps, until the update below sets it back
        // to 0.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);

        final ContentResolver resolver = context.getContentResolver();
        final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        destUri = resolver.insert(contentUri, values);

        BufferedInputStream is = null;
        OutputStream os = null;
        // Bytes are copied in 4 KB chunks.
        byte[] buff = new byte[1024 * 4];
        int len;
        try {
          is = new BufferedInputStream(new FileInputStream(videoFile));
          if (destUri != null) {
            os = resolver.openOutputStream(destUri);
          }
          if (os != null) {
            while ((len = is.read(buff)) != -1) {
              os.write(buff, 0, len);
            }
            os.flush();
            os.close();
          } else {
            // A null URI or output stream is turned into an exception so the catch path runs the
            // cleanup.
            throw new IOException("no output stream for " + destUri);
          }
          is.close();

          values.clear();
          values.put(MediaStore.Video.Media.IS_PENDING, 0);
          // Clearing IS_PENDING publishes the finished item.
          resolver.update(destUri, values, null, null);
        } catch (Exception e) {
          LogUtil.e(TAG, "copy file error : " + e.getMessage());
          if (destUri != null) {
            // Removes the half-written pending row so no empty entry is left behind.
            resolver.delete(destUri, null, null);
          }
          callback.onScanCompleted("", null);
          return;
        } finally {
          // Streams already closed above are closed again here, and any exception from that is
          // swallowed.
          try {
            if (is != null) {
              is.close();
            }
            if (os != null) {
              os.close();
            }
          } catch (Exception ignored) {
          }
        }
      }
    }
    callback.onScanCompleted(videoPath, destUri);
  }

  /**
   * 通过图片的Uri获取文件的绝对路径
   *
   * @param uri 　图片的uri
   * @return 返回获取的文件绝对路径
   */
  public static String getAbsolutePathFromUri(Uri uri, ContentResolver cr) {
    // 要查询的字段
    String[] filePathColumn = {MediaStore.Images.Media.DATA};
    String filePath = null;
    // 进行查询
    Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
    if (cursor != null) {  // 如果图片不为空，获取图片的路径
      int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
      if (cursor.moveToFirst() && columnIndex >= 0) {
        filePath = cursor.getString(columnIndex);
      }
      cursor.close();
    }
    return filePath;
  }

  /**
   * Returns a detached native descriptor that the caller then owns and must close, for example
   * through close(int). On a null context or any exception, including a null descriptor from the
   * resolver, it returns -1.
   */
  public static int accessVideoFromUri(Context context, String uri) {
    int fd = -1;
    if (context == null) {
      return fd;
    }
    try {
      Uri fileUri = Uri.parse(uri);
      ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(fileUri, "r");
      fd = pfd.detachFd();
      LogUtil.d(TAG, "pfd : " + fd);
    } catch (Exception e) {
      fd = -1;
    }
    return fd;
  }

  /**
   * adoptFd takes ownership of the raw descriptor so closing the wrapper closes it; negative
   * values such as -1 are ignored.
   */
  public void close(int fd) {
    if (fd >= 0) {
      try {
        ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
        pfd.close();
      } catch (IOException e) {
        LogUtil.e(TAG, "failed to close fd: " + fd);
      }
    }
  }

  /**
   * -1 means a null context or an exception; otherwise it is the resolver's deleted-row count,
   * which is 0 when nothing matched.
   */
  public static int deleteVideoWithUri(Context context, String uri) {
    int deleteCount = -1;
    if (context == null) {
      return deleteCount;
    }
    try {
      Uri toDelete = Uri.parse(uri);
      deleteCount = context.getContentResolver().delete(toDelete, null, null);
    } catch (Exception ex) {
      LogUtil.e(TAG, "deleteVideoWithUri : " + ex.getMessage());
    }
    return deleteCount;
  }
}
