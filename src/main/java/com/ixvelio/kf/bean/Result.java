/*
 * Outcome of a server request: a code plus an optional message. parseJson reads a JSON reply and
 * maps err 0 to StateCode.OK and any other value to FAILED. Clerk, Session and User build their
 * own Result the same way and keep it as validate.
 */
package com.ixvelio.kf.bean;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求返回操作结果
 */
public class Result extends Base {
	
	/**
	 * Starts at 0, which equals StateCode.FAILED, so a Result that nobody sets reads as a failure.
	 */
	private int errorCode;
	private String errorMessage;
	
	/**
	 * StateCode.OK means success. parseJson maps a server err of 0 to it.
	 */
	public boolean OK() {
        //尝试读取服务器端是否操作成功了
		return (errorCode == StateCode.OK);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String toString() {
		return String.format("RESULT: CODE:%d,MSG:%s",
				 errorCode, errorMessage);
	}
	
	/** 解析错误信息 */
	public static Result parseJson(InputStream inputStream) throws IOException, AppException 
	{
		Result res = new Result();
		
		try { 
			byte[] data = StringUtils.readStream(inputStream);
			String jsonResult = new String(data);
            JSONObject jsonObject = new JSONObject(jsonResult);
			// A missing err or an unreadable body throws before this line, leaving the default
			// FAILED with no message.
			if (0 == jsonObject.getInt("err")) {
				res.setErrorCode(StateCode.OK);
			} else {
				res.setErrorCode(StateCode.FAILED);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, including after a parse error.
			inputStream.close();
		}
		
		return res;
	}
}
