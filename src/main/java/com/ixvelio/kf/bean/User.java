/*
 * Parses a login reply in XML into a User and a Result. An errorInfo element gives an error code
 * and a message. A login element gives a token key and a company id, which go straight into the
 * shared CommandDispatchClient, plus the uid and the activation flag, which stay on the User. The
 * closing login tag marks success and ends parsing. Without it, the Result keeps what errorInfo
 * set, or 0 (FAILED) if there was none.
 */
package com.ixvelio.kf.bean;

import android.util.Xml;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 系统操作员
 */
public class User extends Base {
	
	private String account;
	/**
	 * parse never fills this, so any value comes from a caller.
	 */
	private String password;
	private String actived;
	private int uid;
	
	private Result validate;//错误信息

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getActived() {
		return actived;
	}

	public void setActived(String actived) {
		this.actived = actived;
	}

	public Result getValidate() {
		return validate;
	}
	
	public void setValidate(Result validate) {
		this.validate = validate;
	}


	/** 解析操作员数据
	 * @throws IOException 
	 * @throws AppException */
	public static User parse(InputStream inputStream) throws IOException, AppException {
		User user = new User();
		Result res = new Result();

		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(inputStream, UTF8);
			int evtType = xmlPullParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlPullParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// errorInfo and login are checked separately, so one tag can set values of
					// each kind.
					if ("errorInfo".equals(tag)) {
						if (null != xmlPullParser.getAttributeValue(null, "no"))
							res.setErrorCode(StringUtils.toInt(xmlPullParser.getAttributeValue(null, "no"), 0));
						if (null != xmlPullParser.getAttributeValue(null, "message"))
							res.setErrorMessage(xmlPullParser.getAttributeValue(null, "message"));
					}
					// The token and company id reach the shared client during parsing, so they
					// change even if the reply never reaches a closing login tag.
					if ("login".equals(tag)) {
						if (null != xmlPullParser.getAttributeValue(null, "tokenkey"))
							CommandDispatchClient.getCommandDispatchClient().setTokenkey(xmlPullParser.getAttributeValue(null, "tokenkey"));
						if (null != xmlPullParser.getAttributeValue(null, "uid"))
							user.setUid(StringUtils.toInt(xmlPullParser.getAttributeValue(null, "uid"), 0));
						if (null != xmlPullParser.getAttributeValue(null, "cid"))
							CommandDispatchClient.getCommandDispatchClient().setCompanyId(StringUtils.toInt(xmlPullParser.getAttributeValue(null, "cid"), 0));
						if (null != xmlPullParser.getAttributeValue(null, "uactived"))
							user.setActived(xmlPullParser.getAttributeValue(null, "uactived"));
					}
					break;

				case XmlPullParser.END_TAG:
					// A closing login tag means success. The code becomes OK even if errorInfo set
					// another value, and parsing stops here.
					if ("login".equals(tag)) {
						res.setErrorCode(StateCode.OK);
						user.setValidate(res);
						return user;
					}
					break;
					
				default:
	                break;
				} //end_switch
				evtType = xmlPullParser.next();
			} //end_while
		} catch (XmlPullParserException e) {
			// A malformed document is only logged, and the user comes back with whatever Result
			// was gathered.
			e.printStackTrace();
		} finally {
			inputStream.close();
		}
		// Reached only when no closing login tag was seen, so the code here is from errorInfo or
		// the default 0.
		user.setValidate(res);
		return user;
	}

}
