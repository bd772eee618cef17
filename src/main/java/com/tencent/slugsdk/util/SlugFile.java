/*
 * Static helpers for local file work (existence checks, directory listing, deletion, renaming, MD5
 * of a file, writing a Java-serialized Map) and for HTTP GET/POST calls whose response body goes
 * to a caller-supplied callback. The network methods each open an HttpURLConnection with a 2000 ms
 * connect timeout and hand the stream to the callback only on status 200, and the callback's
 * boolean becomes the result. getMd5FileName joins md5 of the query-free URL with getFileName to
 * build a local cache name. Most methods catch exceptions, log them through SlugLog, and return
 * null or false instead of throwing.
 */
package com.tencent.slugsdk.util;

import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

public class SlugFile {

	private static final String TAG = "SlugFile";

	/**
	 * Header pairs that requestGet and requestPost both send.
	 */
	private static final String KEY_CONNECTION = "connection";
	private static final String VALUE_KEEPALIVE = "keep-alive";
	private static final String KEY_ENCODING = "encoding";
	private static final String VALUE_UTF8 = "UTF-8";
	private static final String REQUESTMETHOD_POST = "POST";
	private static final String REQUESTMETHOD_GET = "GET";

	/**
	 * 获取文件名，即URL路径中最后一个“/”之后的部分
	 * 
	 * @param fileUrl
	 *            文件URL
	 * @return 文件名
	 */
	private static String getFileName(String fileUrl) {
		String fileName = null;
		try {
			if (fileUrl == null || "".equals(fileUrl)) {
				return fileName;
			}

			Uri uri = Uri.parse(fileUrl);
			String path = uri.getPath();
			if (path == null || "".equals(path)) {
				return fileName;
			}

			// A path with no '/' leaves fileName null.
			int index = path.lastIndexOf("/");
			if (index > -1) {
				fileName = path.substring(index + 1);
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
		return fileName;
	}

	/**
	 * 获取指定路径文件的MD5信息
	 * 
	 * @param fileFullPath
	 *            文件路径
	 * @return 32位的MD5字符串,如果获取MD5信息失败，比如文件不存在等，返回null
	 */
	public static String getFileMd5(String fileFullPath) {
		String md5str = null;
		FileInputStream in = null;
		try {
			// Algorithm names are matched case-insensitively, so "md5" selects MD5.
			MessageDigest md = MessageDigest.getInstance("md5");
			File file = new File(fileFullPath);
			in = new FileInputStream(file);
			byte buffer[] = new byte[1024];
			int len;

			// Reads in 1024-byte chunks, so memory use does not grow with file size.
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}

			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masks the signed byte to 0..255 and pads one-digit hex, e.g. byte 0x0a gives
				// "0a", so 16 digest bytes always give 32 characters.
				int value = (b & 0xff);
				String hex = Integer.toHexString(value);
				if (hex.length() == 1) {
					sb.append("0");
					sb.append(hex);
				} else {
					sb.append(hex);
				}
			}

			md5str = sb.toString();
		} catch (Exception e) {
			// A missing or unreadable file ends here and the method returns null.
			SlugLog.e(TAG, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return md5str;
	}

	/**
	 * 判断是否存在 true存在 false不存在
	 * 
	 * @param fullPath
	 *            绝对路径
	 * @return 存在为true,不存在为false
	 */
	public static boolean isExist(String fullPath) {
		boolean isExist = false;
		try {
			if (fullPath == null || "".equals(fullPath)) {
				return isExist;
			}
			File mediaFile = new File(fullPath);
			isExist = mediaFile.exists();
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
		return isExist;
	}

	/**
	 * 获得路径下所有文件名，不包括目录名称
	 * 
	 * @param filePath
	 *            指定路径
	 * @return 路径下所有文件名，不包括目录名称
	 */
	public static ArrayList<String> getFilesByDir(String filePath) {
		// Returns null, not an empty list, for a null, empty or nonexistent path or any exception;
		// names of every entry are added, subdirectories included.
		ArrayList<String> arrFile = new ArrayList<String>();
		try {
			if (filePath == null || "".equals(filePath)) {
				return null;
			}

			File file = new File(filePath);
			if (!file.exists()) {
				return null;
			}

			File[] subFileTemp = file.listFiles();
			int len;
			// listFiles gives null when the path is not a directory, which is treated as zero
			// entries and yields an empty list.
			len = (subFileTemp == null ? 0 : subFileTemp.length);
			for (int i = 0; i < len; i++) {
				String filename = subFileTemp[i].getName();
				arrFile.add(filename);
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
			return null;
		}
		return arrFile;
	}

	/**
	 * 删除指定的文件
	 * 
	 * @param fullPath
	 *            指定的文件路径
	 */
	public static void deleteFile(String fullPath) {
		try {
			if (fullPath == null || "".equals(fullPath)) {
				return;
			}
			File file = new File(fullPath);
			if (file.exists()) {
				// The boolean from delete is ignored, so a failed delete is silent.
				file.delete();
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
	}

	/**
	 * 将Map数据存储到本地文件
	 * 
	 * @param fullPath
	 *            指定路径
	 * @param obj
	 *            Map对象
	 */
	public static void writeMapToFile(String fullPath, Map obj) {
		FileOutputStream fout = null;
		ObjectOutputStream objwrite = null;
		try {
			// Overwrites any existing file; every key and value must be Serializable or
			// writeObject throws, and that exception is only logged.
			File file = new File(fullPath);
			fout = new FileOutputStream(file);
			objwrite = new ObjectOutputStream(fout);
			objwrite.writeObject(obj);
			objwrite.flush();
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (objwrite != null) {
				try {
					objwrite.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 下载文件
	 * 
	 * @param url
	 *            文件完整url
	 * @param callback
	 *            下载回调
	 * @return true下载成功，false下载失败
	 */
	public static boolean downloadFile(String url, DownloadCallback callback) {
		HttpURLConnection conn = null;
		boolean result = false;
		// A null or empty URL or a null callback returns false without opening a connection.
		if (url == null || "".equals(url)) {
			return result;
		}
		if (callback == null) {
			return result;
		}
		InputStream is = null;
		try {
			URL myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			// 设置为Get请求
			conn.setRequestMethod(REQUESTMETHOD_GET);

			conn.setUseCaches(false);

			// Only the connect phase is limited to 2000 ms; no read timeout is set here.
			conn.setConnectTimeout(2000);
			conn.connect();
			// Any status other than 200 leaves result false; an exception thrown by the callback
			// is logged and also yields false.
			if (conn.getResponseCode() == 200) {
				is = conn.getInputStream();
				if (is == null) {
					return result;
				}
				result = callback.callback(is);
			}

		} catch (Exception e) {
			SlugLog.e(TAG, e);
		} finally {
			// The stream is closed right after the callback returns, so the callback must finish
			// reading before it returns.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * 请求url,并获取服务器响应的内容
	 * 
	 * @param url
	 *            请求的url
	 * @param callback
	 *            请求的回调
	 * 
	 * @return true执行成功，false执行失败
	 */
	public static boolean requestGet(String url, RequestCallback callback) {
		boolean result = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		if (url == null || "".equals(url)) {
			return result;
		}
		if (callback == null) {
			return result;
		}
		try {
			SlugLog.i(TAG, "requesturl:" + url);
			String parame = callback.getParameter();
			if (parame != null && !"".equals(parame)) {
				url += (url.indexOf("?") > -1 ? "&" : "?") + parame;
			}

			SlugLog.i(TAG, "requesturl2:" + url);
			URL myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// 设置为Get请求
			conn.setRequestMethod(REQUESTMETHOD_GET);

			conn.setUseCaches(false);

			conn.setConnectTimeout(2000);
			conn.setRequestProperty(KEY_CONNECTION, VALUE_KEEPALIVE);
			conn.setRequestProperty(KEY_ENCODING, VALUE_UTF8);
			conn.connect();

			if (conn.getResponseCode() == 200) {
				is = conn.getInputStream();
				if (is == null) {
					return result;
				}
				result = callback.callback(is);
			} else {
				// A non-200 status is only logged at debug level; result stays false.
				SlugLog.d("request falied", "code:"
						+ conn.getResponseCode());
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * 以POST方式请求url,并获取服务器响应的内容
	 * 
	 * @param url
	 *            请求的url
	 * @param callback
	 *            请求的回调
	 * 
	 * @return true执行成功，false执行失败
	 */
	public static boolean requestPost(String url, RequestCallback callback) {
		boolean result = false;
		InputStream is = null;
		BufferedWriter writer = null;
		OutputStreamWriter osw = null;
		OutputStream os = null;
		if (url == null || "".equals(url)) {
			return result;
		}
		if (callback == null) {
			return result;
		}
		try {
			SlugLog.i(TAG, "requesturl:" + url);
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// 设置为Post请求
			conn.setRequestMethod(REQUESTMETHOD_POST);

			conn.setUseCaches(false);

			conn.setConnectTimeout(2000);
			conn.setRequestProperty(KEY_CONNECTION, VALUE_KEEPALIVE);
			conn.setRequestProperty(KEY_ENCODING, VALUE_UTF8);
			// setDoOutput is needed before getOutputStream can send a request body.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			os = conn.getOutputStream();
			osw = new OutputStreamWriter(os, VALUE_UTF8);
			writer = new BufferedWriter(osw);

			// For POST the callback's parameter becomes the UTF-8 request body rather than a query
			// string.
			String parame = callback.getParameter();
			if (parame != null && !"".equals(parame)) {
				writer.write(parame);
				writer.flush();
			}

			// Reading the response code after the flush makes sure the written body is sent first.
			if (conn.getResponseCode() == 200) {
				is = conn.getInputStream();
				if (is == null) {
					return result;
				}
				result = callback.callback(is);
			} else {
				SlugLog.d("requestPost", "" + conn.getResponseCode());
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		} finally {

			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 重命名文件
	 * 
	 * @param oldFullPath
	 *            源文件路径
	 * @param destFullPath
	 *            目标文件路径
	 */
	public static void renameFile(String oldFullPath, String destFullPath) {
		try {
			File file = null;
			// isExist skips a null, empty or missing source; the boolean from renameTo is ignored.
			if (isExist(oldFullPath)) {
				file = new File(oldFullPath);

				File dest = new File(destFullPath);
				file.renameTo(dest);
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
	}

	/**
	 * 根据URL生成本地唯一的文件名，格式为：URL(去掉参数)的MD5 + "_" + [flag + "_"] + 原文件名
	 * 
	 * @param fileUrl
	 *            文件URL
	 * @param flag
	 *            文件名标记，可为空
	 * @return 本地文件名
	 */
	public static String getMd5FileName(String fileUrl, String flag)
			throws SlugException {
		String path = null;
		try {
			if (fileUrl == null || "".equals(fileUrl)) {
				return path;
			}

			String prefix = "";
			if (flag != null && !"".equals(flag)) {
				prefix = flag + "_";
			}

			int queryIndex = fileUrl.indexOf("?");
			if (queryIndex > -1) {
				fileUrl = fileUrl.substring(0, queryIndex);
			}

			path = md5(fileUrl)+"_"+prefix + getFileName(fileUrl);

		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
		return path;
	}

	/**
	 * Unlike getFileMd5, throws SlugException for null or empty input and for a missing MD5
	 * provider; the string is encoded with the platform default charset.
	 */
	private static String md5(String str) throws SlugException {
		if (str == null || "".equals(str)) {
			throw new SlugException("md5 string is null");
		}
		byte[] digest; // 摘要
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(str.getBytes()); // 获取摘要信息
		} catch (NoSuchAlgorithmException e) {
			SlugLog.e(TAG, e);
			throw new SlugException(e);
		}
		StringBuilder result = new StringBuilder();
		for (byte b : digest) { // 将摘要信息以十六进制显示
			String temp = Integer.toHexString(b & 0xFF); // 取字节的无符号值并转为十六进制
			if (temp.length() == 1) { // 只有一位时补0
				result.append("0");
			}
			result.append(temp);
		}
		return result.toString();
	}

	/**
	 * Returns the lowercased text after the last '.' of the file name, e.g. "a.tar.GZ" gives "gz";
	 * no dot or no file name gives null.
	 */
	public static String getFileExt(String fileUrl) {
		String ext = null;
		try {
			String fileName = getFileName(fileUrl);
			if (fileName != null) {
				int index = fileName.lastIndexOf(".");
				if (index > -1) {
					ext = fileName.substring(index + 1).toLowerCase();
				}
			}
			
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
		return ext;
	}

	/**
	 * Receives the body of a 200 response; downloadFile returns the boolean it gives and closes
	 * the stream afterwards.
	 */
	public interface DownloadCallback {
		/**
		 * 下载回调
		 * 
		 * @param is
		 *            文件流对象
		 * @return true处理成功，false处理失败
		 */
		public boolean callback(InputStream is) throws IOException,
				SlugException;

	}

	/**
	 * getParameter supplies the query string appended by requestGet and the body written by
	 * requestPost; callback reads the 200 response.
	 */
	public interface RequestCallback {
		/**
		 * 请求回调
		 * 
		 * @param is
		 *            文件流对象
		 * @return true请求成功，false请求失败
		 */
		public boolean callback(InputStream is) throws IOException,
				SlugException;

		/**
		 * 获取请求参数
		 * 
		 * @return 请求参数
		 */
		public String getParameter() throws IOException, SlugException;
	}
}
