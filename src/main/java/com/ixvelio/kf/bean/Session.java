/*
 * Login session data from the server: a session id string and the server time, plus a validate
 * Result that says whether parsing worked. parse reads the stream as JSON and fills both fields
 * only when err is 0. Unlike most beans here, it does not extend Base.
 */
package com.ixvelio.kf.bean;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: Session.java 
 * @Description: 服务器返回的登录会话信息
 */
public class Session {
	private String sessionid; //会话标识
	private int servertime; //服务器时间
	/**
	 * parse sets this on each path that returns normally, whether or not it succeeded.
	 */
	private Result validate;// 错误信息

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public int getServertime() {
		return servertime;
	}

	public void setServertime(int servertime) {
		this.servertime = servertime;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/** 解析会话信息 */
	public static Session parse(InputStream inputStream) throws IOException,
			AppException 
	{
		Session session = new Session();
		Result res = new Result();
		
		try { 
			byte[] data = StringUtils.readStream(inputStream);
			String jsonSession = new String(data);
            JSONObject jsonObject = new JSONObject(jsonSession);
			// A nonzero err leaves sessionid null and servertime 0, with the Result still failed.
			if (0 == jsonObject.getInt("err")) {
				// Set after the fields are read, so a missing sessionid or servertime leaves OK()
				// false.
				session.setSessionid(jsonObject.getString("sessionid"));
				session.setServertime(jsonObject.getInt("servertime"));
				res.setErrorCode(StateCode.OK);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, whether or not parsing succeeded.
			inputStream.close();
		}

		session.setValidate(res);
		return session;
	}
}
