/*
 * Polls the server every 3000 ms on a Timer thread while the client reports a login, feeding each
 * reply through parse and then onMessageReceiveFrom. The timer and task are static, and pulse
 * cancels any running loop before starting a new one, so at most one poll loop runs.
 */
package com.ixvelio.kf.manager;

import com.ixvelio.kf.app.AppContext;

import java.util.Timer;
import java.util.TimerTask;

public class PluseManager {
	
	private static PluseManager pluseManager = null;
	private final static int CALL_CYCLE_INTERVAL = 3000;
	private static Timer timer = null;
	private static TimerTask pulseTask = null;
	
	public static PluseManager getPluseManager()
	{
		if(null == pluseManager)
		{
			pluseManager = new PluseManager();
		}
		return pluseManager;
	}
	
	public static void stopPluse()
	{
		if(null != timer)
		{
			timer.cancel();
		}
		timer = null;
		pulseTask = null;
	}
	
	public static void pulse(AppContext appContext,int userid,String sessionid) {

		// Cancelling first means a repeated call replaces the running loop instead of adding a
		// second one.
		stopPluse();
		
		if(null == timer)
		{
			timer = new Timer();
		}
		
		if(null == pulseTask)
		{
			pulseTask = new TimerTask() {
				
				@Override
				public void run() {
					// Once the login flag is false the task stops the whole loop; any failure
					// during a poll is swallowed and the next tick tries again.
					if(CommandDispatchClient.getCommandDispatchClient().isLogined()){
						try {
							
							CommandDispatchClient.getCommandDispatchClient().onMessageReceiveFrom(appContext,CommandDispatchClient.parse(appContext.pulse(userid, sessionid)));
							
						} catch (Exception e) {
							
						}
					}else{
						stopPluse();
					}
				}
			};
			
		}
		
		timer.schedule(pulseTask , 0,CALL_CYCLE_INTERVAL);
	}
	
	public void doLogOut()
	{
		stopPluse();
	}
}
