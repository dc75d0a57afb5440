/*
 * An Application subclass that keeps the logged-in user and clerk ids in memory, installs the
 * crash handler at start-up, and forwards each login, status, visitor and messaging request to
 * ApiClient with itself as the Context, letting AppException propagate. doLogOut ties these
 * together: it logs out on the server with the session id and token held by CommandDispatchClient,
 * then tells each manager singleton to log out and resets both ids to 0. runAppService starts
 * LocalService only when the running-service list does not already contain it.
 */
package com.ixvelio.kf.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvelio.kf.R;
import com.ixvelio.kf.api.ApiClient;
import com.ixvelio.kf.bean.Clerk;
import com.ixvelio.kf.bean.Result;
import com.ixvelio.kf.bean.Session;
import com.ixvelio.kf.bean.User;
import com.ixvelio.kf.manager.ChatMessageManager;
import com.ixvelio.kf.manager.ClerkManager;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.manager.PluseManager;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.service.LocalService;

import java.io.InputStream;
import java.util.Map;

/**
 * 全局应用程序类
 * <p/>
 * 用于保存和调用全局应用配置及访问网络数据
 *
 */
public class AppContext extends Application {

    /*** 登录用户id*/
    private int userId = 0;

    /*** 登录客服id*/
    private int clerkId = 0;


    /**
     * The crash handler is registered before super.onCreate(), so it is in place ahead of the rest
     * of application start-up.
     */
    @Override
    public void onCreate() {
        // 注册App异常崩溃处理器
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        super.onCreate();


    }


    /**
     * Both ids start at 0 and doLogOut resets them to 0, so 0 marks the logged-out state.
     */
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getClerkId() {
        return clerkId;
    }

    public void setClerkId(int clerkId) {
        this.clerkId = clerkId;
    }

    /**
     * Never returns null: if the package manager cannot find this app's own package, the stack
     * trace is printed and an empty PackageInfo with default field values is returned instead.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        if (info == null)
            info = new PackageInfo();
        return info;
    }

    /**
     * 检测网络是否可用
     *
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // Static so it can be called with any Context; it returns false when there is no active
        // network, and true while the active one is connected or still connecting.
        ConnectivityManager cmgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cmgr.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }


    /**
     * 登录验证
     *
     * @param loginName     帐号名称
     * @param loginPassword 密码
     * @return
     * @throws AppException
     */
    public User loginVerify(String loginName, String loginPassword) throws AppException {
        // Like the wrappers below, this passes this Application as the Context and returns or
        // throws whatever ApiClient does, keeping no state of its own.
        return ApiClient.loginUserCenter(this, loginName, loginPassword);
    }

    /**
     * 登录移动代理服务器
     *
     * @param userid    用户id
     * @param tokenkey 用户令牌
     * @return
     * @throws AppException
     */
    public Session loginMobileProxyServer(int userid, String tokenkey) throws AppException {
        return ApiClient.loginMobileServer(this, userid, tokenkey);
    }


    /**
     * 检查客服信息
     *
     * @param userid    用户id
     * @param tokenkey 用户令牌
     * @return
     * @throws AppException
     */
    public Clerk checkMyClerkInfo(int userid, String tokenkey) throws AppException {
        return ApiClient.checkMyClerkInfo(this, userid, tokenkey);
    }

    /**
     * 客服状态监测
     *
     * @param userid    用户id
     * @param sessionid 会话Id
     * @return
     * @throws AppException
     */
    public InputStream pulse(int userid, String sessionid) throws AppException {
        // The stream from ApiClient is handed back as is, unread, for the caller to consume.
        return ApiClient.pulse(this, userid, sessionid);
    }

    /**
     * 使用手机代替访客身份
     *
     * @param userid       用户id
     * @param tokenkey    用户令牌
     * @throws AppException
     */
    public void alterPurposeIdentity(int visitorid, int userid, String tokenkey) throws AppException {
        ApiClient.alterPurposeIdentity(this, visitorid, userid, tokenkey);
    }

    /**
     * 修改访客状态
     *
     * @param visitorid 访客userid
     * @param userid    用户id
     * @param state     状态
     * @throws AppException
     */
    public void alertVisitorStatus(int visitorid, int userid, int clerkid, int state, String tokenkey) throws AppException {
        ApiClient.alertVisitorStatus(this, visitorid, userid, clerkid, state, tokenkey);
    }

    /**
     * 查询访客信息
     *
     * @param visitorid 访客id
     * @param tokenkey 用户令牌
     */
    public void checkVisitorInfo(int visitorid, String tokenkey) throws AppException {
        // Nothing is returned here, so a caller learns only whether the call threw AppException.
        ApiClient.checkVisitorInfo(this, visitorid, tokenkey);

    }

    /**
     * 修改访客卡片信息
     *
     * @param visitorid 访客id
     * @param userid    用户id
     * @param tokenkey 用户令牌
     */
    public Result alterVisitorCardInfo(int visitorid, int userid, String tokenkey, Map<String, Object> cardInfo) throws AppException {
        return ApiClient.alterVisitorCardInfo(this, visitorid, userid, tokenkey, cardInfo);
    }

    /**
     * 发送文本消息给指定用户
     *
     * @param visitorid   访客id
     * @param userid      用户id
     * @param code
     * @param sessionid 会话Id
     * @param content   文本消息内容
     * @return
     */
    public Result sendTextTo(int visitorid, int userid, int code, String sessionid, String content) throws AppException {
        return ApiClient.sendTextTo(this, visitorid, userid, code, sessionid, content);
    }

    /**
     * 发送微信素材消息给微信用户
     *
     * @param companyid
     * @param clerkid
     * @param visitorid
     * @param signature
     * @param msgcontent
     * @throws AppException
     */
    public void sendWechatMessageTo(int companyid, int clerkid, int websiteid, int visitorid, String signature, String msgcontent) throws AppException {
        ApiClient.sendWechatMessageTo(this, companyid, clerkid, websiteid, visitorid, signature, msgcontent);
    }

    /**
     * 将客服在线状态转换为字符串
     *
     * @param state
     * @return
     */
    public String clerkStateToString(int state) {
        String string;
        // Each of the five Clerk state constants maps to its own string resource. Any other value,
        // for example an unknown integer, falls to default and shows the offline label, the same
        // text as CLERK_OFFLINE.
        switch (state) {
            case Clerk.CLERK_OFFLINE:
                string = getString(R.string.user_state_offline);
                break;
            case Clerk.CLERK_ONLINE:
                string = getString(R.string.user_state_online);
                break;
            case Clerk.CLERK_BUSY:
                string = getString(R.string.user_state_busy);
                break;
            case Clerk.CLERK_AWAY:
                string = getString(R.string.user_state_away);
                break;
            case Clerk.CLERK_INVISIBLE:
                string = getString(R.string.user_state_invisible);
                break;
            default:
                string = getString(R.string.user_state_offline);
                break;
        }
        return string;
    }

    /**
     * 用户登陆
     *
     * @param account
     *            账号
     * @param password
     *            密码
     * @return
     * @throws AppException
     */
    public Result doUserLogin(String account, String password) throws AppException {
        return ApiClient.doUserLogin(this, account, password);
    }

    /**
     * 用户退出
     *
     * @throws AppException
     */
    public void doUserLogout(int userid, String sessionid, String token) throws AppException {
        ApiClient.doUserLogout(this, userid, sessionid, token);
    }

    /**
     * 退出程序
     *
     * @throws AppException
     */
    public void doLogOut() throws AppException {

        // The session id and token are read from CommandDispatchClient before its doLogOut runs on
        // the next line. If doUserLogout throws AppException, the method stops here: no manager is
        // told to log out and both ids keep their values.
        doUserLogout(userId,CommandDispatchClient.getCommandDispatchClient().getSession().getSessionid(),CommandDispatchClient.getCommandDispatchClient().getTokenkey());
        // Each manager singleton is then told to log out in turn; FrequentSentenceManager is the
        // only one whose accessor takes this Context.
        CommandDispatchClient.getCommandDispatchClient().doLogOut();
        ChatMessageManager.getChatMessageManager().doLogOut();
        ClerkManager.getClerkManager().doLogOut();
        PluseManager.getPluseManager().doLogOut();
        VisitorManager.getVisitorManager().doLogOut();
        FrequentSentenceManager.getFrequentSentenceManager(AppContext.this).doLogOut();
        // The ids are reset only after every manager call above has returned, so getUserId and
        // getClerkId still return the old values while those calls run.
        setUserId(0);
        setClerkId(0);
    }

    /**
     * 检测服务是否已在运行
     *
     * @param serviceName
     * @return
     */
    public boolean isServiceRunning(String serviceName) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries so no running service is cut off, and compares
        // the fully qualified class name exactly; an empty list gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 启动服务,若服务已经启动,则不再启动
     */
    public void runAppService() {
        // Checking first avoids calling startService on a running LocalService, which would
        // deliver another start command to the existing instance rather than create a new one.
        if (!isServiceRunning(LocalService.class.getName())) {
            Intent intent = new Intent(this, LocalService.class);
            startService(intent);
        }
    }

}
