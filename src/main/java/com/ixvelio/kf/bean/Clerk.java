/*
 * Holds one agent's identity and presence state, filled by parse from a JSON reply. parse reads
 * the whole stream and checks err. It then copies id, userid, name, username, nickname and state,
 * and attaches the outcome as a Result in validate. Callers check OK() on that Result before
 * trusting the fields. When err is nonzero or the JSON cannot be read, the ids stay -1, the state
 * stays offline, and the Result code stays 0.
 */
package com.ixvelio.kf.bean;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: Clerk.java 
 * @Description: 坐席
 */
public class Clerk extends Base {
	/**
	 * The values stored in state. parse copies the server's state number as is, without checking
	 * it against these.
	 */
	public static final int CLERK_OFFLINE = 0;
	public static final int CLERK_ONLINE = 1;
	public static final int CLERK_BUSY = 2;
	public static final int CLERK_AWAY = 3;
	public static final int CLERK_INVISIBLE = 4;
	
	/**
	 * -1 means no id has been received from the server.
	 */
	private int id=-1; //坐席id
	private int userid=-1; //客服系统用户id
	private String name; //坐席中文名
	private String username; //坐席登录名
	private String nickname; //坐席昵称
	private int state=CLERK_OFFLINE; //坐席状态，1-在线,2-忙碌,3-离开,0-离线,4-隐身
	private Result validate;// 错误信息

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/** 解析操作员数据 */
	public static Clerk parse(InputStream inputStream) throws IOException,
			AppException 
	{
		Clerk clerk = new Clerk();
		Result res = new Result();
		
		try { 
			byte[] data = StringUtils.readStream(inputStream);
			String jsonClerk = new String(data);
            JSONObject jsonObject = new JSONObject(jsonClerk);
			// getInt throws if err is absent, which lands in the catch and leaves the failed
			// result.
			if (0 == jsonObject.getInt("err")) {
				// The code is set to OK only after every field is read, so a missing field leaves
				// OK() false.
				clerk.setId(jsonObject.getInt("id"));
				clerk.setUserid(jsonObject.getInt("userid"));
				clerk.setName(jsonObject.getString("name"));
				clerk.setUsername(jsonObject.getString("username"));
				clerk.setNickname(jsonObject.getString("nickname"));
				clerk.setState(jsonObject.getInt("state")); //1=在线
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

		clerk.setValidate(res);
		return clerk;
	}
}
