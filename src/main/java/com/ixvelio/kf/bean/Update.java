/*
 * Describes an available app update: a version code and name, a download link and a change log.
 * parse reads these from a JSON reply under the keys version, versionName, updateurl and
 * updateLog. It returns null when err is nonzero or a JSON error occurs. The class implements
 * Serializable directly, not through Base, and keeps its own UTF8 constant.
 */
package com.ixvelio.kf.bean;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新实体对象
 */
public class Update implements Serializable{
	
	public final static String UTF8 = "UTF-8";
	public final static String NODE_ROOT = "qycn";
	
	private int versionCode;
	private String versionName;
	private String downloadUrl;
	private String updateLog;
	
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setUpdateLog(String updateLog) {
		this.updateLog = updateLog;
	}
	public String getUpdateLog() {
		return updateLog;
	}
	
	/** 解析升级操作返回信息 */
	public static Update parse(InputStream inputStream) throws IOException, AppException 
	{
		// Stays null unless err is 0 and every key is read, so callers must handle null.
		Update update = null;
		
		try { 
			byte[] data = StringUtils.readStream(inputStream);
			String jsonupdate = new String(data);
            JSONObject jsonObject = new JSONObject(jsonupdate);
			if (0 == jsonObject.getInt("err")) {
				update = new Update();
				// The JSON keys differ from the field names: version fills versionCode, and
				// updateurl fills downloadUrl.
				update.setVersionCode(jsonObject.getInt("version"));
				update.setVersionName(jsonObject.getString("versionName"));
				update.setDownloadUrl(jsonObject.getString("updateurl"));
				update.setUpdateLog(jsonObject.getString("updateLog"));
			}
		} catch (JSONException e) {
			// A JSON error after the object was created throws it away, so no half-filled Update
			// comes back from a JSON failure.
			update = null;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, whether parsing succeeded or not.
			inputStream.close();
		}
		return update;
	}

}
