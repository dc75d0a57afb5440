/*
 * Keeps the login state (company ID, session, token key and login flag) and turns server replies
 * into Command objects, then routes each command to a handler. parse reads a JSON reply whose err
 * field is 0 into commands, or into a single resign command when err marks a login elsewhere;
 * onMessageReceiveFrom then dispatches them by command name. The handlers register unknown
 * visitors in VisitorManager, ask the server to change visitor status, store text messages in
 * ChatMessageManager and announce each change with a broadcast to the local service action. Every
 * server call here passes the current token key.
 */
package com.ixvelio.kf.manager;

import android.content.Intent;

import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.bean.ChatMessage;
import com.ixvelio.kf.bean.Command;
import com.ixvelio.kf.bean.Session;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.bean.Visitor;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandDispatchClient {
	
	private static CommandDispatchClient commandDispatchClient = null;
	
	private int companyId = 0;
	private Session session;
	private String tokenkey;
	/**
	 * Read by the pulse task before each poll; once false, polling stops.
	 */
	private boolean bIsLogin;
	
	public static CommandDispatchClient getCommandDispatchClient()
	{
		if(null == commandDispatchClient)
		{
			commandDispatchClient = new CommandDispatchClient();
		}
		return commandDispatchClient;
	}
	
	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public String getTokenkey() {
		return tokenkey;
	}

	public void setTokenkey(String tokenKey) {
		this.tokenkey = tokenKey;
	}
	
	public boolean isLogined() {
		return bIsLogin;
	}

	public void setLogined(boolean bIsLogin) {
		this.bIsLogin = bIsLogin;
	}
	
	/**
	 * Resets all four login fields to their defaults; doLogOut reuses this.
	 */
	public void onLoginFailed()
	{
		this.tokenkey = null;
		this.session = null;
		this.companyId = 0;
		this.bIsLogin = false;
	}
	
	/**
	 * Reads the whole stream as one JSON object and closes the stream in the finally block
	 * whatever happens. A JSON or other error is only printed, so the caller gets the commands
	 * parsed before it, possibly none. Example: {"err":0,"message":[{...},{...}]} yields two
	 * commands in array order.
	 */
	public static Vector<Command> parse(InputStream is) throws IOException, AppException {

		Vector<Command> vcCommands = new Vector<Command>();
		int nResultType = 0;
		try {
			byte[] bytes = StringUtils.readStream(is);
			// Decodes the bytes with the platform default charset.
			String jsonStr = new String(bytes);
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			nResultType = jsonObject.getInt("err");
			if(0 == nResultType)
			{
				JSONArray jsonArray = jsonObject.getJSONArray("message");
				if (null != jsonArray) {
					for (int i = 0; i < jsonArray.length(); i++) {
						
						Command command  = new Command();
				
						JSONObject commandJson = jsonArray.getJSONObject(i);
						
						// Each field must be present with the right type; a missing one throws and
						// ends the loop, dropping this entry and later ones while earlier ones are
						// kept.
						command.setCommandName(commandJson.getString("commandName"));
						command.setCommandTime(commandJson.getInt("commandTime"));
						command.setContent(commandJson.getString("content"));
						command.setId(commandJson.getInt("id"));
						command.setReceiverId(commandJson.getInt("receiverId"));
						command.setSenderId(commandJson.getInt("senderId"));
						command.setType(commandJson.getString("type"));
						
						vcCommands.add(command);
					}
				}
			}else{
				// Any other nonzero err yields an empty vector.
				if(StateCode.ERR_SERVER_RESIGN == nResultType)
				{
					//帐号在其他设备登录
					Command command  = new Command();
					// This command carries only its name; every other field keeps the Command
					// defaults.
					command.setCommandName(Command.USER_RESIGNIN_MSG);
					
					vcCommands.add(command);
				}
			}
			
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			is.close();
		}
		
		return vcCommands;
	}
	
	//分类处理收到的命令
	public void onMessageReceiveFrom(AppContext appContext,Vector<Command> vcCommands)
	{
		// Commands are handled in list order; names with no matching branch are ignored.
		for(Command command : vcCommands)
		{		
			if(command.getCommandName().equals(Command.RECEIVED_TEXT_MSG))
			{
				onReceivedTextMessage(appContext,command);
			} else if (command.getCommandName().equals(Command.SESSION_OPEN_MSG)) {
				onReceivedSessionOpen(appContext,command);
			} else if (command.getCommandName().equals(Command.SESSION_CLOSE_MSG)) {
				onReceivedSessionClose(appContext,command);
			} else if (command.getCommandName().equals(Command.STATUS_NOTIFY_MSG)) {
				onReceivedStatusNotify(appContext,command);
			}
		}
	}
	
	//解析收到的文本消息
	private void onReceivedTextMessage(AppContext appContext,
			Command command) {
		
		//先判断这个消息是否对应新加入的访客
		VisitorManager visitorManager = VisitorManager.getVisitorManager();
		// A first message from an unknown sender registers a placeholder visitor named by its ID,
		// then asks the server for that visitor's details; a failure there is only printed.
		if(!visitorManager.isExists(command.getSenderId()))
		{
			visitorManager.addVisitor(command.getSenderId());
			try {
				appContext.checkVisitorInfo(command.getSenderId(), getTokenkey());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A failed identity or status call is only logged; any other exception in this block skips
		// storing and broadcasting the message.
		try {
			try {
				appContext.alterPurposeIdentity(command.getSenderId(),
						appContext.getUserId(), getTokenkey());
			} catch (AppException e) {
				e.printStackTrace();
			}
		
			Visitor visitor = visitorManager.getVisitor(command.getSenderId());
			// Visitors talking or offline are left as they are. Any other status is asked to
			// change to talking.
			visitor.setEnterTime(command.getCommandTime());
			//2:接待中的访客， 0:留言中的访客
			if(Visitor.VISITOR_STATUS_TALKING != visitor.getStatus() && Visitor.VISITOR_STATUS_OFFLINE != visitor.getStatus())
			{
				//把访客状态调成接待
				try {
					// Unlike the session handlers, takes the user and clerk IDs from
					// ClerkManager's clerk rather than from appContext, and only asks the server;
					// the local visitor status is not changed here.
					appContext.alertVisitorStatus(visitor.getVisitorID(), ClerkManager.getClerkManager().getMyClerk().getUserid(), 
							ClerkManager.getClerkManager().getMyClerk().getId(), Visitor.VISITOR_STATUS_TALKING, getTokenkey());
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		
			//分解处理如事件消息处理
			ChatMessage message = ChatMessage.parse(StringUtils.toConvertInputStream(command.getContent(), "UTF-8"));
			// The command content is itself a serialized message, decoded as UTF-8 and parsed by
			// ChatMessage; sender, receiver and time are then taken from the command envelope.
			message.setSenderID(command.getSenderId());
			message.setReceivedID(command.getReceiverId());
			message.setSendTime(command.getCommandTime());
		
			// Stored before the broadcast, so a receiver that reads ChatMessageManager when
			// notified already finds the message.
			ChatMessageManager.getChatMessageManager().addChatMessage(command.getSenderId(), message);
		
			//通知界面有新消息
			Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
			// Receivers read the event type under broadcast_type and the objects under visitor and
			// chatmessage; passing them as extras requires their classes to be Parcelable or
			// Serializable.
			intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_MESSAGE_RECEIVED);
			intent.putExtra("visitor", visitor);
			intent.putExtra("chatmessage", message);
			appContext.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//处理客服上线和下线信息
	private void onReceivedStatusNotify(AppContext appContext,
			Command command) {
		// 不需要处理
		
	}
	//解析工程会话打开信息
		private void onReceivedSessionOpen(AppContext appContext,
				Command command) {
			
			//先判断这个消息是否对应新加入的访客
			VisitorManager visitorManager = VisitorManager.getVisitorManager();
			// Same registration of an unknown sender as for text messages.
			if(!visitorManager.isExists(command.getSenderId()))
			{
				visitorManager.addVisitor(command.getSenderId());
				try {
					appContext.checkVisitorInfo(command.getSenderId(), getTokenkey());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Visitor visitor = visitorManager.getVisitor(command.getSenderId());
			// The enter time is overwritten with the command time on every session open.
			visitor.setEnterTime(command.getCommandTime());
			
			if(Visitor.VISITOR_STATUS_TALKING != visitor.getStatus())
			{
				//把访客状态调成接待
				try {
					// The local status becomes talking only if the server call does not throw. The
					// broadcast is sent either way.
					appContext.alertVisitorStatus(visitor.getVisitorID(), appContext.getUserId(), appContext.getClerkId(), Visitor.VISITOR_STATUS_TALKING, getTokenkey());
					visitor.setStatus(Visitor.VISITOR_STATUS_TALKING);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//通知界面有新访客
			Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
			// Open broadcasts also carry the visitor ID on its own under visitor_id.
			intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_SESSION_OPEN);
			intent.putExtra("visitor_id", visitor.getVisitorID());
			intent.putExtra("visitor", visitor);
			appContext.sendBroadcast(intent);

		}
		
		//解析工程会话关闭信息
		private void onReceivedSessionClose(AppContext appContext,
				Command command) {
			
			VisitorManager visitorManager = VisitorManager.getVisitorManager();
			if(visitorManager.isExists(command.getSenderId()))
			{
				Visitor visitor = visitorManager.getVisitor(command.getSenderId());
				
				// Only visitors in reception (talking) are moved to online and announced. Closes for
				// unknown visitors or other statuses change nothing.
				if(Visitor.VISITOR_STATUS_TALKING == visitor.getStatus())
				{
					// The enter time is updated only for visitors whose session is being closed.
					visitor.setEnterTime(command.getCommandTime());
					//结束接待，把访客状态调成1
					try {
						// The status goes back to online locally only if the server call succeeds;
						// the close broadcast below is sent in either case.
						appContext.alertVisitorStatus(visitor.getVisitorID(), appContext.getUserId(), appContext.getClerkId(), Visitor.VISITOR_STATUS_ONLINE, getTokenkey());
						visitor.setStatus(Visitor.VISITOR_STATUS_ONLINE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//通知界面访客状态变化
					Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
					intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_SESSION_CLOSE);
					intent.putExtra("visitor", visitor);
					appContext.sendBroadcast(intent);
				}
				
			}
		}
		
		/**
		 * Logging out clears the same fields as a failed login.
		 */
		public void doLogOut()
		{
			onLoginFailed();
		}
}
