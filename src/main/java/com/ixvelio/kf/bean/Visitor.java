/*
 * Holds one chat visitor's contact, visit and chat details, filled either through the setters or
 * by parse, which turns a complete JSON reply read from a stream into a Visitor. parse reads all
 * bytes with StringUtils.readStream, builds a JSONObject and, only when "err" is 0, copies each
 * named key into the matching setter. It then attaches a Result to the Visitor. Callers must check
 * getValidate() before trusting the fields, because a failed parse still returns a Visitor,
 * holding defaults or partly filled values. The int constants give the codes for status, identity
 * and terminal kind; the setters store any int without checking it against them.
 */
package com.ixvelio.kf.bean;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访客信息实体类
 */
public class Visitor extends Base {

	/** 在线 */
	public static final int VISITOR_STATUS_ONLINE = 1;
	/** 离线 */
	public static final int VISITOR_STATUS_OFFLINE = 0;
	/** 正在交谈 */
	public static final int VISITOR_STATUS_TALKING = 2;
	/** 已拒绝 */
	public static final int VISITOR_STATUS_REJECTED = 3;
	/** 已邀请 */
	public static final int VISITOR_STATUS_INVITED = 4;

	/** 新访客 */
	public static final int VISITOR_IDENTITY_NEW = 1;
	/** 老访客 */
	public static final int VISITOR_IDENTITY_OLD = 2;
	/** 意向访客 */
	public static final int VISITOR_IDENTITY_PURPOSE = 3;
	/** 成员 */
	public static final int VISITOR_IDENTITY_MEMBER = 4;

	/** 计算机终端 */
	public static final int VISITOR_PC_TERMINAL = 1;
	/** 手机终端 */
	public static final int VISITOR_MOBILE_TERMINAL = 5;
	/** 微信终端 */
	public static final int VISITOR_WECHAT_TERMINAL = 6;

	/**
	 * Set by parse on every return. Its error code is set to OK only when the server answered err 0
	 * and every field below was read; otherwise the Result is left as newly constructed.
	 */
	private Result validate; // 状态验证
	/**
	 * -1 marks an ID that has not been set; it stays -1 when parse fails before "visitorid" is
	 * read.
	 */
	private int visitor_id = -1;
	private int website_id = -1;
	private int ischat = 0;
	private int visit_times = 0;
	private int talk_count = 0;
	/**
	 * Taken as a plain int from the "intime" key; the code fixes no unit for it.
	 */
	private int enter_time = 0;
	/**
	 * Defaults mirror a visitor nobody has seen: new identity and offline status, until parse or a
	 * setter replaces them.
	 */
	private int identity = VISITOR_IDENTITY_NEW;
	private int status = VISITOR_STATUS_OFFLINE;
	/**
	 * Every text field starts as "", so its getter returns non-null text unless a setter is given
	 * null.
	 */
	private String name = "";
	private String member_name = "";
	private String phone_number = "";
	private String mobile_number = "";
	private String fax_number = "";
	private String qq_number = "";
	private String msn_number = "";
	private String email = "";
	private String address = "";
	private String company = "";
	private String remarks = "";
	private String wangwang_number = "";
	private String visit_page = "";
	private String visit_page_name = "";
	private String visit_ip = "";
	private String keyword = "";
	/**
	 * The field name matches the JSON key "referece" that parse reads into it.
	 */
	private String referece = "";
	private String district = "";

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public int getVisitorID() {
		return visitor_id;
	}

	public void setVisitorID(int visitor_id) {
		this.visitor_id = visitor_id;
	}

	public int getWebsiteID() {
		return website_id;
	}

	public void setWebsiteID(int websiteID) {
		this.website_id = websiteID;
	}

	/**
	 * Read from the "ischat" key; no meaning is attached to its values beyond the int.
	 */
	public int getIschat() {
		return ischat;
	}

	public void setIschat(int ischat) {
		this.ischat = ischat;
	}

	public int getVisitTimes() {
		return visit_times;
	}

	public void setVisitTimes(int times) {
		this.visit_times = times;
	}

	public int getTalkCount() {
		return talk_count;
	}

	public void setTalkCount(int comTimes) {
		this.talk_count = comTimes;
	}

	public int getEnterTime() {
		return enter_time;
	}

	public void setEnterTime(int inTime) {
		this.enter_time = inTime;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	/**
	 * parse fills this from the "state" key; it is expected to match a VISITOR_STATUS_* code but
	 * is not checked.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMemberName() {
		return member_name;
	}

	public void setMemberName(String memberName) {
		this.member_name = memberName;
	}

	public String getPhoneNumber() {
		return phone_number;
	}

	public void setPhoneNumber(String number) {
		this.phone_number = number;
	}

	public String getMobileNumber() {
		return mobile_number;
	}

	public void setMobileNumber(String number) {
		this.mobile_number = number;
	}

	public String getFaxNumber() {
		return fax_number;
	}

	public void setFaxNumber(String number) {
		this.fax_number = number;
	}

	public String getQQNumber() {
		return qq_number;
	}

	public void setQQNumber(String number) {
		this.qq_number = number;
	}

	public String getMsnNumber() {
		return msn_number;
	}

	public void setMsnNumber(String number) {
		this.msn_number = number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getWangwangNumber() {
		return wangwang_number;
	}

	public void setWangwangNumber(String number) {
		wangwang_number = number;
	}

	public String getVisitPage() {
		return visit_page;
	}

	public void setVisitPage(String visitPage) {
		this.visit_page = visitPage;
	}

	public String getVisitPageName() {
		return visit_page_name;
	}

	public void setVisitPageName(String title) {
		this.visit_page_name = title;
	}

	public String getVisitIP() {
		return visit_ip;
	}

	public void setVisitIP(String ip) {
		visit_ip = ip;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getReferece() {
		return referece;
	}

	public void setReferece(String reference) {
		this.referece = reference;
	}

	/**
	 * Filled by parse from the JSON key "area1".
	 */
	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	/**
	 * 解析访客信息
	 * 
	 * @param inputStream
	 * @return
	 * @throws IOException
	 * @throws AppException
	 */
	public static Visitor parse(InputStream inputStream) throws IOException,
			AppException {

		// 创建返回值
		Visitor visitor = new Visitor();
		// Stays as newly constructed unless every read below succeeds, which is how callers tell
		// failure from success.
		Result res = new Result();
		byte[] data = null;

		// Failures while reading or decoding are printed and swallowed by the catches. Only
		// close() in the finally block can let an IOException out of parse.
		try {
			// 读取服务端返回的Json字符串数据
			data = StringUtils.readStream(inputStream);

			// 生成Json字符串
			String jsonString = new String(data);

			// 生成Json
			JSONObject visitorJSON = new JSONObject(jsonString);

			// 错误代号
			int errorCode = visitorJSON.getInt("err");
			// The keys are read in order. If one is missing or has the wrong type, the setters
			// before it have already run and the rest keep their defaults. For example, a reply
			// without "qq" leaves name, phone, IDs, identity, ischat, mobile and fax set, and
			// everything from the QQ number on at its default.
			if (0 == errorCode) {
				visitor.setName(visitorJSON.getString("name"));
				visitor.setPhoneNumber(visitorJSON.getString("telephonenumber"));
				visitor.setVisitorID(visitorJSON.getInt("visitorid"));
				visitor.setWebsiteID(visitorJSON.getInt("websiteid"));
				visitor.setIdentity(visitorJSON.getInt("identity"));
				visitor.setIschat(visitorJSON.getInt("ischat"));
				visitor.setMobileNumber(visitorJSON.getString("mobilephone"));
				visitor.setFaxNumber(visitorJSON.getString("faxnumber"));
				visitor.setQQNumber(visitorJSON.getString("qq"));
				visitor.setMsnNumber(visitorJSON.getString("msn"));
				visitor.setEmail(visitorJSON.getString("email"));
				visitor.setAddress(visitorJSON.getString("address"));
				visitor.setCompany(visitorJSON.getString("company"));
				visitor.setRemarks(visitorJSON.getString("remarks"));
				visitor.setWangwangNumber(visitorJSON.getString("wangwang"));
				visitor.setVisitPage(visitorJSON.getString("visitpage"));
				visitor.setVisitPageName(visitorJSON.getString("pagename"));
				visitor.setVisitIP(visitorJSON.getString("visitorip"));
				visitor.setReferece(visitorJSON.getString("referece"));
				visitor.setKeyword(visitorJSON.getString("keyword"));
				visitor.setStatus(visitorJSON.getInt("state"));
				visitor.setDistrict(visitorJSON.getString("area1"));
				// "comtimes" feeds the talk count and "vistimes" the visit count. The two similar
				// keys must not be swapped.
				visitor.setTalkCount(visitorJSON.getInt("comtimes"));
				visitor.setVisitTimes(visitorJSON.getInt("vistimes"));
				visitor.setEnterTime(visitorJSON.getInt("intime"));
				// Note the inverted convention: the server's 0 becomes OK here. This line is
				// reached only if none of the getInt/getString calls above threw.
				res.setErrorCode(StateCode.OK);
			}
		} catch (JSONException e) {
			// Catches malformed JSON and missing or mistyped keys, including a missing "err". The
			// Result stays not OK.
			e.printStackTrace();
		} catch (Exception e) {
			// Catches anything else, such as a failure in readStream, so the caller still gets a
			// Visitor back.
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the stream is always closed here and the
			// caller must not reuse it.
			inputStream.close();
		}

		// Set after the try block, so every normal return carries a Result, OK or not.
		visitor.setValidate(res);

		return visitor;
	}
}
