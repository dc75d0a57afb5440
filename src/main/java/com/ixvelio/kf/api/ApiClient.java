/*
 * Wraps the client's calls to its remote server as static methods. Each one builds a form map,
 * sends it as a multipart POST through _post and parses the reply into a bean such as User,
 * Session, Clerk, Visitor or Result. _post and http_get follow one pattern: a fresh HttpClient
 * from getHttpClient on each attempt, up to RETRY_TIME attempts with a one-second pause between
 * them, and the body buffered into a ByteArrayInputStream. doUserLogin chains loginUserCenter,
 * loginMobileServer and checkMyClerkInfo in that order, and fills the shared login state only
 * after all three validate. The public methods rethrow AppException unchanged and wrap any other
 * exception as a network error.
 */
package com.ixvelio.kf.api;

import android.content.Intent;

import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.bean.Clerk;
import com.ixvelio.kf.bean.Result;
import com.ixvelio.kf.bean.Session;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.bean.Update;
import com.ixvelio.kf.bean.User;
import com.ixvelio.kf.bean.Visitor;
import com.ixvelio.kf.db.DBHelper;
import com.ixvelio.kf.manager.ClerkManager;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.manager.PluseManager;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.CyptoUtils;
import com.ixvelio.kf.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * 应用程序API的访问操作封装类<ul>
 * <li>直接抛出AppException
 */
public class ApiClient {

	/**
	 * Charset name used both for the client's content charset and for every StringPart, so
	 * non-ASCII parameter values such as message text are sent as UTF-8.
	 */
	public final static String UTF_8 = "UTF-8";
	/**
	 * Timeout in milliseconds for opening a connection (20000 ms = 20 s), applied to each new
	 * client's connection manager.
	 */
	private final static int TIMEOUT_CONNECTION = 20000;
	/**
	 * Socket read timeout in milliseconds, set on the connection manager and again on every
	 * GetMethod and PostMethod built here.
	 */
	private final static int TIMEOUT_SOCKET = 20000;
    /**
     * Total attempts per request in http_get and _post. The counter goes up on each caught
     * failure, and the exception is thrown once it reaches 3, so a request is tried at most three
     * times with two one-second waits between attempts.
     */
    private final static int RETRY_TIME = 3;

	
	/**
	 * 版本检测
	 */
	public static Update checkVersion(AppContext context) throws AppException{
		String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "version");
		params.put("os", 1);
		try {
			return Update.parse(_post(context, url, params, null));
		} catch (Exception e) {
			// Errors already typed by _post or the parser pass through as they are. Anything else,
			// including a parse failure, is reported as a network error. The other public methods
			// repeat this pattern.
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		} 
	}
	
    /**
     * Builds a new client on every call, so no connection state is shared between attempts or
     * requests. The library's default retry handler is installed on top of the manual loops, so a
     * single attempt there may already include the library's own retries.
     */
    private static HttpClient getHttpClient() 
    {  
        HttpClient httpClient = new HttpClient();
        
        // 定义重试策略 自定义的恢复策略  
        httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
        
        // 设置 默认超时时间  
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION); 
        //设置 读取数据超时时间
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET); 
        
        //设置 内容字符集
        httpClient.getParams().setContentCharset(UTF_8);
        return httpClient;  
    } 
    
   
    
    /**
     * Fetches url with GET and returns the whole body as an in-memory stream. A non-200 status
     * becomes AppException.http carrying that status code.
     */
    private static InputStream http_get(AppContext context,String url) throws AppException{
         
        HttpClient httpClient = null;  
        GetMethod httpGet = null;
        
        String responseBody = "";  
        int responseCode = 0;
        int retrycount = 0;
        // HttpException (a protocol or response problem) and other IOException (a network failure)
        // share one counter. When the limit is reached, the first maps to AppException.http and
        // the second to AppException.network.
        do {
            try {
    	        httpClient = getHttpClient();  
    	          
    	        httpGet = getHttpGet(url); 
    	          
    	        responseCode = httpClient.executeMethod(httpGet);
    	        if(responseCode == HttpStatus.SC_OK){
    	        	responseBody = httpGet.getResponseBodyAsString();
    	        	// The method decodes the body to a String, which is then re-encoded with the
    	        	// platform default charset, so parsers receive those bytes rather than the raw
    	        	// response bytes.
    	        	return new ByteArrayInputStream(responseBody.getBytes());
    	        }
    	        else{
    	            throw AppException.http(responseCode);
    	        }
    	        
            } catch (HttpException e) {  
                //发生致命的异常，可能是协议不对或者返回的内容有问题  
                // 请亲测url连接是否能成功访问  
            	retrycount++;
            	if(retrycount >= RETRY_TIME){
            		e.printStackTrace();
                    throw AppException.http(e);  
            	}
            	else{
            		//异常延迟1000(MS)在重新尝试
            		try {
						// An interrupted pause is ignored and the next attempt starts at once.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
            	}
            } catch (IOException e) {  
                //发生网络异常  
                // 请检查手机网络是否连接  
            	retrycount++;
            	if(retrycount >= RETRY_TIME){
            		e.printStackTrace();
                    throw AppException.network(e);  
            	}
            	else{
            		//异常延迟1000(MS)在重新尝试
            		try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
            	}
            } finally {  
                // 释放连接  
                httpGet.releaseConnection();
            } 
        } while(retrycount < RETRY_TIME);
        return new ByteArrayInputStream(responseBody.getBytes());  
    }  
    
    
	
    
    /**
     * Sets the read timeout on the method itself as well as on the client, so the setting travels
     * with this request's parameters.
     */
    private static GetMethod getHttpGet(String url){  
        GetMethod httpGet = new GetMethod(url);
        httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
        return httpGet;  
    }  
          
    
    /**
     * Same as getHttpGet but for POST; _post attaches the multipart entity afterwards.
     */
    private static PostMethod getHttpPost(String url){  
        PostMethod httpPost = new PostMethod(url);  
        httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET); 
        return httpPost;  
    }  
	
    
    /**
     * Sends params and files as one multipart/form-data POST and returns the response body as an
     * in-memory stream. Every call in this class passes null for files.
     */
    private static InputStream _post(AppContext context,String url,Map<String,Object> params,Map<String,File> files) throws AppException{  
          
        HttpClient httpClient = null;  
        PostMethod httpPost = null;  
  
        String responseBody = "";  
        int responseCode = 0;
        int retrycount = 0;
        
            int i = 0;  
            int j = 0;  
            if(params != null)
                j += params.size();  
            if(files != null)
                j += files.size();  
              
            // The array is sized for all params plus all files. It is built once before the loop
            // and reused by every retry attempt.
            Part[] parts = new Part[j];
              
            if(params != null){  
                // Parts follow HashMap iteration order, not insertion order, so fields are told
                // apart only by name. Each value goes through String.valueOf: an int 42 becomes
                // "42" and a null value becomes the text "null".
                for (String name : params.keySet()) {//添加参数
                    parts[i++] = new StringPart(name, String.valueOf(params.get(name)),UTF_8);  
                } 
            }
              
            if(files != null){  
                for (String file : files.keySet()) {//添加文件
                    try {
                        // A file that cannot be opened only logs its stack trace, and the loop
                        // goes on to the next file.
                        parts[i++] = new FilePart(file, files.get(file));
                    } catch (FileNotFoundException e) { 
                        e.printStackTrace();
                    }
                }  
            } 
            
        do {
            try {    
                httpClient = getHttpClient();
                  
                httpPost = getHttpPost(url);
                // The request entity is rebuilt on each attempt from the same parts, using the
                // fresh method's params.
                httpPost.setRequestEntity(new MultipartRequestEntity(parts,httpPost.getParams()));
                  
                responseCode = httpClient.executeMethod(httpPost);
                // Only 200 counts as success; any other status is turned into AppException.http
                // with that code.
                if(responseCode == HttpStatus.SC_OK){
                    responseBody = httpPost.getResponseBodyAsString();  
                    return new ByteArrayInputStream(responseBody.getBytes());
                }
                else{
                    throw AppException.http(responseCode);
                }
                  
            } catch (HttpException e) {  
                //发生致命的异常，可能是协议不对或者返回的内容有问题  
                // 请亲测url连接是否能成功访问  
            	retrycount++;
            	// On the third counted failure the last exception is logged and rethrown as an
            	// AppException. Earlier failures wait 1000 ms and loop again.
            	if(retrycount >= RETRY_TIME){
            		e.printStackTrace();
                    throw AppException.http(e);
            	}
            	else{
            		//异常延迟1000(MS)在重新尝试
            		try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
            	}
            } catch (IOException e) {  
                //发生网络异常  
                // 请检查手机网络是否连接  
            	retrycount++;
            	if(retrycount >= RETRY_TIME){
            		e.printStackTrace();
                    throw AppException.network(e);  
            	}
            	else{
            		//异常延迟1000(MS)在重新尝试
            		try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
            	}
            } finally {  
                // 释放连接  
            	httpPost.releaseConnection();  
            } 
        } while(retrycount < RETRY_TIME);
        return new ByteArrayInputStream(responseBody.getBytes()); 
    } 
    
    /**
     * 用户登陆 用户中心
     * */
    public static User loginUserCenter(AppContext context, String username, String password) throws AppException {
    	
    	// The password is hashed with MD5 first, and only the hash is encrypted and signed, so the
    	// plain password never enters the request.
    	String strPasswordMD5 = CyptoUtils.MD5(password);
    	// 验证 签名
    	StringBuffer strsrc = new StringBuffer("myaction");
    	// The signing source concatenates each field name with its unencrypted value, in the order
    	// myaction, qypassword, qyusername. For user "ann" it is myactionloginqypassword, then the
    	// hash, then qyusernameann.
    	strsrc.append("loginqypassword");
    	strsrc.append(strPasswordMD5);
    	strsrc.append("qyusername");
    	strsrc.append(username);
    	
    	String url = "https://cc.kefu-service.example/api/api.action.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("mcfgid", "1");
		// These three fields are sent through CyptoUtils.authentication with true, while sign is
		// computed over their plain values.
		params.put("myaction", CyptoUtils.authentication("login", true, ""));
		params.put("uip", "0.0.0.0");
		params.put("qyusername", CyptoUtils.authentication(username, true, ""));
		params.put("qypassword", CyptoUtils.authentication(strPasswordMD5, true, ""));
		params.put("sign", CyptoUtils.getDataSign(strsrc.toString()));
		params.put("key", "");
		params.put("qyfrom", "3");
        try {
        	// 获取远程服务器握手数据
            String strXML = StringUtils.toConvertString(_post(context,url,params,null));
            // The response is read whole as text and passed back through authentication with false
            // before User parses it, mirroring the true calls on the request fields.
            return User.parse(StringUtils.toConvertInputStream(CyptoUtils.authentication(strXML, false, "")));
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 用户登陆 转发服务器
     * */
    public static Session loginMobileServer(AppContext context, int userid, String tokenkey) throws AppException {
    	// The token comes from the caller; doUserLogin passes the one held by
    	// CommandDispatchClient.
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "login");
		params.put("userid", userid);
		params.put("token", tokenkey);
        try {
            return Session.parse(_post(context,url,params,null));
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 检测我的客服人员信息是否完备，粗略。
     * */
    public static Clerk checkMyClerkInfo(AppContext context,int userid,String tokenkey) throws AppException {
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "cget");
		params.put("userid", userid);
		params.put("token", tokenkey);
        try {
            return Clerk.parse(_post(context,url,params,null));
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 心跳包
     * */
    public static InputStream pulse(AppContext context, int userid, String sessionid) throws AppException {
    	// Returns the raw response stream unparsed, leaving its interpretation to the caller.
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "pulse");
		params.put("userid", userid);
		params.put("sessionid", sessionid);
        try {
            return _post(context,url,params,null);
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 修改访客身份。
     * */
    public static void alterPurposeIdentity(AppContext context,int visitorid,int userid,String tokenkey) throws AppException {
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "valter");
		params.put("visitorid", visitorid);
		params.put("userid", userid);
		params.put("token", tokenkey);
		// identity is always set to VISITOR_IDENTITY_PURPOSE. The request uses the same c value as
		// alterVisitorCardInfo and differs only in its fields.
		params.put("identity", Visitor.VISITOR_IDENTITY_PURPOSE);
        try {
            _post(context,url,params,null);
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 修改访客状态。
     * */
    public static void alertVisitorStatus(AppContext context,int visitorid,int userid,int clerkid,int state,String tokenkey) throws AppException {
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "valterstate");
		params.put("visitorid", visitorid);
		params.put("clerkid", clerkid);
		params.put("state", state);
		params.put("userid", userid);
		params.put("token", tokenkey);
        try {
            _post(context,url,params,null);
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 获取访客所有信息。
     * */
    public static void checkVisitorInfo(AppContext context,int visitorid,String tokenkey) throws AppException {
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "vget");
		params.put("visitorid", visitorid);
		params.put("token", tokenkey);
        try {
            Visitor visitor = Visitor.parse(_post(context,url,params,null));
            // Only a validated visitor is stored and announced. Otherwise the method returns
            // quietly, since it has no result to report.
            if(visitor.getValidate().OK()){
            	VisitorManager.getVisitorManager().addVisitor(visitor);
				// Local-service listeners receive the change with the broadcast type, the visitor
				// object and its id as extras.
				Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
				intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_VISITOR_CHANGED);
				intent.putExtra("visitor", visitor);
				intent.putExtra("visitor_id", visitor.getVisitorID());
				context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 修改访客卡片信息。
     * */
    public static Result alterVisitorCardInfo(AppContext context, int visitorid, int userid, String tokenkey, Map<String,Object> params) throws AppException {
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		// The caller's map is extended in place, so it must be mutable, and these four keys
		// overwrite any entries of the same name the caller put in.
		params.put("c", "valter");
		params.put("visitorid", visitorid);
		params.put("userid", userid);
		params.put("token", tokenkey);
        try {
            return Result.parseJson(_post(context,url,params,null));
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 发送文本消息。
     * */
    public static Result sendTextTo(AppContext context, int visitorid, int userid, int code, String sessionid, String content) throws AppException {
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("c", "msg");
		// offlinesave is sent as 1 on every message; code is passed through from the caller
		// unchanged.
		params.put("offlinesave", 1);
		params.put("userid", userid);
		params.put("sessionid", sessionid);
		params.put("visitorid", visitorid);
		params.put("code", code);
		params.put("content", content);
        try {
            return Result.parseJson(_post(context,url,params,null));
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 处理登陆请求.
     */
    public static Result doUserLogin(AppContext context,String account,String password) throws AppException
    {
    	// Starts with no error code set. Only a full success sets StateCode.OK, so after a failed
    	// stage the error message is the only outcome.
    	Result result = new Result();
        try {
        	User user = loginUserCenter(context, account, password);
            	if(user.getValidate().OK()) {
                    // The second stage runs only after the user center validates, and uses the
                    // user's uid with the dispatch client's current token.
                    Session session = loginMobileServer(context, user.getUid(), CommandDispatchClient.getCommandDispatchClient().getTokenkey());
	                	if(session.getValidate().OK()) {
		                    Clerk clerk = checkMyClerkInfo(context, user.getUid(), CommandDispatchClient.getCommandDispatchClient().getTokenkey());
		                    	if(clerk.getValidate().OK()){
			                        // Login state is committed only here, after all three stages
			                        // validate. The ids go into the context, the session and
			                        // logged-in flag go into the dispatch client, and the clerk
			                        // goes into ClerkManager.
			                        context.setClerkId(clerk.getId());
			                        context.setUserId(user.getUid());
			                        CommandDispatchClient.getCommandDispatchClient().setSession(session);
			                        CommandDispatchClient.getCommandDispatchClient().setLogined(true);
			                        ClerkManager.getClerkManager().setMyClerk(clerk);
			                        //查找数据库中的快捷语
			                        FrequentSentenceManager.getFrequentSentenceManager(context).loadData(DBHelper.getInstance(context));
			                        // Quick phrases are loaded from the database before the
			                        // heartbeat starts for this uid and session id.
			                        PluseManager.pulse(context, user.getUid(), session.getSessionid());
			                        result.setErrorCode(StateCode.OK);
		                        }
		                    	else {
			                        // Each failing stage reports its own validation message and
			                        // calls onLoginFailed; later stages are not attempted.
			                        result.setErrorMessage(clerk.getValidate().getErrorMessage());
			                        CommandDispatchClient.getCommandDispatchClient().onLoginFailed();
		                        }
	                	}
	                	else {
	                		result.setErrorMessage(session.getValidate().getErrorMessage());
		                    CommandDispatchClient.getCommandDispatchClient().onLoginFailed();
	                	}
               }
            	else {
            		result.setErrorMessage(user.getValidate().getErrorMessage());
                    CommandDispatchClient.getCommandDispatchClient().onLoginFailed();
            	}
        } catch (Exception e) {
            // An exception skips onLoginFailed and any state updates not yet made, and reaches the
            // caller as an AppException.
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
        
        return result;
    }
    
    /**
     * 用户 登出
     */
    public static void doUserLogout(AppContext context,int userid,String sessionid,String tokenkey) throws AppException { 
    	String url = "https://cc.kefu-service.example/mobileclient/index.php";
		Map<String,Object> params = new HashMap<String,Object>();
		// signout carries the user id, session id and token of the current login.
		params.put("c", "signout");
		params.put("userid", userid);
		params.put("sessionid", sessionid);
		params.put("token", tokenkey);
        try {
            _post(context,url,params,null);
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
    
    /**
     * 发送微信消息。
     * */
    public static void sendWechatMessageTo(AppContext context, int companyid, int clerkid, int websiteid, int visitorid,String signature,String msgcontent) throws AppException {
    	// This request goes to a separate endpoint and carries neither userid nor token; the
    	// caller supplies the signature.
    	String url = "https://cc.kefu-service.example/kf/wechat/client.php";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("companyid", companyid);
		params.put("clerkid", clerkid);
		params.put("visitorid", visitorid);
		params.put("websiteid", websiteid);
		params.put("signature", signature);
		params.put("msgcontent", msgcontent);
        try {
            _post(context,url,params,null);
        } catch (Exception e) {
            if(e instanceof AppException)
                throw (AppException)e;
            throw AppException.network(e);
        } 
    }
}
