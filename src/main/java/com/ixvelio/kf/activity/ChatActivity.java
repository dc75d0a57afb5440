/*
 * Runs the chat screen for one visitor, with the message log, a header of visitor details and a
 * text input that has emoji and frequent-sentence pickers. The visitor id comes from saved state
 * or the launching intent, and -1 means none, so the log and the header stay empty. Sending builds
 * a ChatMessage, stores it in the shared ChatMessageManager and refreshes the list at once, while
 * a background thread picks a delivery path from the visitor's terminal type. A receiver on the
 * local service action redraws the list or the header for this visitor; it is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.ixvelio.kf.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.adapter.ChatListAdapter;
import com.ixvelio.kf.adapter.EmojisGridAdapter;
import com.ixvelio.kf.adapter.FrequentSetenceExpandableAdapter;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.app.AppManager;
import com.ixvelio.kf.bean.ChatMessage;
import com.ixvelio.kf.bean.FrequentSentenceListItem;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.bean.Visitor;
import com.ixvelio.kf.manager.ChatMessageManager;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.CyptoUtils;
import com.ixvelio.kf.utils.DensityUtil;
import com.ixvelio.kf.utils.EmojiHelper;
import com.ixvelio.kf.utils.MsgHelper;
import com.ixvelio.kf.utils.StringUtils;
import com.ixvelio.kf.utils.TimeZoneUtils;
import com.ixvelio.kf.utils.UIHelper;

public class ChatActivity extends BaseActivity{

    /**
     * Secret text mixed into the MD5 signature for WeChat-terminal sends, between the clerk and
     * company part and the visitor id.
     */
    private static final String SIGNATURETOKEY = "YOUR_SIGNATURE_KEY";
    
    ImageButton backBtn = null;
    ImageButton infoCardBtn = null;
    ImageButton sendBtn = null;
    ImageButton emojiBtn = null;
    ImageButton sentenceBtn = null;
    TextView title_tv = null;
    TextView visitor_from_tv = null;
    TextView visitor_ip_tv = null;
    TextView talk_count_tv = null;
    TextView browing_tv = null;
    TextView enter_time_tv = null;
    /**
     * -1 means no visitor is selected; onCreate loads the log and header only when this holds a
     * real id.
     */
    private int visitorid =-1;
    private int userid = -1;
    EditText input_msg_et = null;  
    private GridView emojis_view=null;
    private Dialog emojis_dialog = null;
	private Dialog sentences_dialog = null;
    FrequentSetenceExpandableAdapter expandAdapter = null; 
    ListView listView = null;
    ChatListAdapter adapter = null;
    
    /**
     * One listener is shared by all five buttons and dispatches on the clicked view's id.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.back_btn:
                	finishAndResult();
                    break;
                case R.id.info_card_btn:
                {
                	// The card screen receives the current visitor id as an int extra under
                	// "visitor_id".
                	Intent intent=new Intent(ChatActivity.this, CardActivity.class);
                	intent.putExtra("visitor_id", visitorid);
                	startActivity(intent);
                }
                    break;
                case R.id.emoji_btn:
                	 showEmojisDialog();
                	break;
                case R.id.sentence_btn:
                {
                	showSentencesDialog();
                }
                	break;
                case R.id.send_btn:
                {
                	onSendText();
                }
                	break;
            }
        }
    };
    private ExpandableListView.OnChildClickListener childClickListener=new ExpandableListView.OnChildClickListener() {
    	@Override
    	public boolean onChildClick(ExpandableListView parent, View v,
    			int groupPosition, int childPosition, long id) {
    		// The group and child positions are read from tags on the clicked view, not from the
    		// positions passed in.
    		int nGroupPos = (Integer)v.getTag(R.id.ly_frequent_add);
    		int nChildPos = (Integer)v.getTag(R.id.ly_sentence_add);
    		
    		if(null!=expandAdapter){
    		     int child_type=expandAdapter.getChildType(nGroupPos, nChildPos);
    		     // child type 1 is a sentence entry
    		     if(1==child_type)
    		     {
		             FrequentSentenceListItem item = expandAdapter.getSentenceByPosition(nGroupPos,nChildPos);
		             if(null!=item){		            	 
                         // The sentence is inserted at the selection start, so selected text is
                         // kept, not replaced.
                         input_msg_et.getText().insert(input_msg_et.getSelectionStart(), 
                		         item.getContent());	             	 
		             }
		             if(null != sentences_dialog){
		            	sentences_dialog.dismiss();		 
		             }
    		     }       		 
    		} 
    		// Returning false does not mark the click as consumed, so the list's default
    		// child-click handling still runs.
    		return false;
    	}	      	
	};
    
    private AdapterView.OnItemClickListener emojisListener = new 
    		AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            ImageView iv = (ImageView)view.findViewById(R.id.image_iv);
            // The image's tag holds the emoji code text; EmojiHelper maps it to a drawable name,
            // and getIdentifier gives 0 when no such drawable exists, so nothing is inserted.
            String phizstr = iv.getTag().toString();
            int imgid = ChatActivity.this.getResources().getIdentifier(EmojiHelper.emoji(phizstr),
                    "drawable", ChatActivity.this.getPackageName());
            if(0 < imgid){
                Bitmap bitmap = BitmapFactory.decodeResource(ChatActivity.this.getResources(),
                        imgid);
                ImageSpan imageSpan = new ImageSpan(ChatActivity.this, bitmap);
                // The span covers the whole code string, so the field shows the picture while its
                // plain text keeps the code, and that code text is what gets sent.
                SpannableString spannableString = new SpannableString(phizstr);
                spannableString.setSpan(imageSpan, 0, phizstr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = input_msg_et.getSelectionStart();
                Editable editable = input_msg_et.getText();	
                editable.insert(index, spannableString);
            }
            // The dialog closes whether or not an image was found for the tapped emoji.
            emojis_dialog.dismiss();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        emojiBtn = (ImageButton)findViewById(R.id.emoji_btn);
        sentenceBtn = (ImageButton)findViewById(R.id.sentence_btn);
        sendBtn = (ImageButton)findViewById(R.id.send_btn);
        backBtn = (ImageButton)findViewById(R.id.back_btn);
        infoCardBtn = (ImageButton)findViewById(R.id.info_card_btn);        
        title_tv = (TextView)findViewById(R.id.chat_title_tv);
        visitor_from_tv= (TextView)findViewById(R.id.chat_visitor_from_tv);
        visitor_ip_tv=(TextView)findViewById(R.id.ip_tv);
        talk_count_tv=(TextView)findViewById(R.id.talk_count_tv);
        browing_tv=(TextView)findViewById(R.id.browing_tv);
        enter_time_tv=(TextView)findViewById(R.id.enter_time_tv);
        
        input_msg_et = (EditText)findViewById(R.id.inputtext_et); 
        listView=(ListView)findViewById(R.id.chat_log_lv);
        
        adapter=new ChatListAdapter(this);
        
        backBtn.setOnClickListener(listener);
        infoCardBtn.setOnClickListener(listener);
        sendBtn.setOnClickListener(listener);
        emojiBtn.setOnClickListener(listener);
        sentenceBtn.setOnClickListener(listener);
        AppManager.getAppManager().addActivity(this);
        registerBoradcastReceiver();
        
        AppContext ac = (AppContext) getApplicationContext();
        userid = ac.getUserId();
        
        // Restored state takes priority over the intent; the id was saved as a string in
        // onSaveInstanceState and is parsed back with -1 as the default.
        if(null!=savedInstanceState){
        	visitorid = StringUtils.toInt(savedInstanceState.getString("visitor_id"), -1);
        }
        else{
            Intent intent = getIntent();
            if(null!=intent){
            	Bundle bundle = intent.getExtras();
            	if(null!=bundle){
            		// The extra is read through toString and parsed, so both an int and a string
            		// "visitor_id" extra give the same id.
            		visitorid = StringUtils.toInt(bundle.get("visitor_id").toString(), -1);
            	} 
            }
        }
        
        if(-1 != visitorid){
        	adapter.loadChatMessage(ChatMessageManager.
		   			 getChatMessageManager().getChatMessage(visitorid));
        	
        	Visitor visitor_info = VisitorManager.getVisitorManager().getVisitor(visitorid);
        	if(null!= visitor_info){
        		this.onUpdateVisitorInfo(visitor_info);
        	}
        }
        // The adapter is attached even when no visitor was found, which leaves an empty log.
        listView.setAdapter(adapter);
        // Selecting the position equal to the data size scrolls the log to its newest end.
        if(adapter.getDataSize()>0){
    	    listView.setSelection(adapter.getDataSize());
        }   
    }

    @Override
    protected void onResume() {
    	// Before resuming, the screen announces itself on the local service action with a
    	// UI-resume type and the extra "error_code" set to true.
    	Intent intent=new Intent(Constants.ACTION_LOCAL_SERVICE);
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		intent.putExtra("error_code", true);
		sendBroadcast(intent); 
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a string to match how onCreate parses it back.
        outState.putString("visitor_id", String.valueOf(visitorid));
    }

    public void onBackPressed()
    {
    	finishAndResult();    	
    }
    
    private void finishAndResult(){
    	// Both the back button and the system back key return result code 11 to whatever started
    	// this screen for a result.
    	setResult(11);
    	this.finish();
    }

    /**
     * The grid is built once and reused, six emoji per row.
     */
    private GridView createEmojiView(){
    	if(null!=emojis_view){
    		return emojis_view;
    	}
        emojis_view=new GridView(this);
        emojis_view.setAdapter(EmojisGridAdapter.getAdapter(this));
        emojis_view.setNumColumns(6);
        emojis_view.setBackgroundColor(Color.rgb(214, 211, 214));
        emojis_view.setHorizontalSpacing(1);
        emojis_view.setVerticalSpacing(1);
        emojis_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        emojis_view.setGravity(Gravity.CENTER);
        return emojis_view;
    }
    private void showEmojisDialog(){
    	// The dialog is built on first use and then only re-shown; the item listener is attached
    	// right after the first show.
    	if(null==emojis_dialog){
    		emojis_dialog=new Dialog(this);
    	    GridView v= createEmojiView();
	    	emojis_dialog.setContentView(v);
	    	emojis_dialog.setTitle(this.getString(R.string.chat_emoji_title_tip));
	    	
	    	emojis_dialog.show();
	    	v.setOnItemClickListener(emojisListener);
    	}
    	else{
    		emojis_dialog.show();
    	}
    	
    }
    
    private void showSentencesDialog(){
    	// The dialog's content is decided on first open: the sentence list is read only then and
    	// reused on later opens.
    	if(null==sentences_dialog){
    		sentences_dialog=new Dialog(this);
    		FrequentSentenceManager frequentManager= FrequentSentenceManager.getFrequentSentenceManager(this); 
    		int sentenceCount = frequentManager.getFrequentSentences().size();
    		// With no saved sentences, a centred hint text 50dp high replaces the list.
    		if(sentenceCount < 1){
    			TextView tv = new TextView(sentences_dialog.getContext());
    			tv.setHeight(DensityUtil.dip2px(this, 50));
    			tv.setTextSize(18);
    			tv.setTextColor(this.getResources().getColor(R.color.gray_text_color));
    			tv.setText(this.getString(R.string.frequent_empty_tip));
    			tv.setGravity(Gravity.CENTER);
    			sentences_dialog.setContentView(tv);
    		}
    		else{
	    		ExpandableListView expandableListView=new ExpandableListView(this);
	            // The adapter is opened in read mode and kept in the field so childClickListener
	            // can read from it; it stays null when the list was empty.
	            expandAdapter = new FrequentSetenceExpandableAdapter(
	            		this, FrequentSetenceExpandableAdapter.DATA_OPERATOR_READ);
	            expandAdapter.loadFrequentSentenceData(frequentManager.getFrequentSentences());
	            expandableListView.setAdapter(expandAdapter);  
	            expandableListView. setGroupIndicator(null); 
	            expandableListView. setChildIndicator(null); 
	            sentences_dialog.setContentView(expandableListView);
	            expandableListView.setOnChildClickListener(childClickListener);
    		}
    		sentences_dialog.setTitle(this.getString(R.string.chat_sentences_title_tip));
    		sentences_dialog.show();
    	}
    	else{
    		sentences_dialog.show();
    	}
    }
    
    private void onSendText()
    {
    	String strTextSend=input_msg_et.getText().toString();
    	// Only an exactly empty input is refused; text made only of spaces is still sent.
    	if("".equals(strTextSend)){
    		UIHelper.ToastMessage(this, 
    				this.getString(R.string.chat_send_empty_tip));
    	}
    	else{ 
    		// The input is cleared before the background send starts, since the message already
    		// holds the text.
    		input_msg_et.getText().clear();
    		
    		final ChatMessage msg=ChatMessage.msgBuilder(strTextSend);
    		msg.setSenderID(userid);
    		msg.setReceivedID(visitorid);
    		// Send time is whole seconds since the epoch, narrowed to int.
    		msg.setSendTime((int)(System.currentTimeMillis()/1000));
    		
    		// The network call runs off the UI thread; the log update below does not wait for it.
    		new Thread(){
    			public void run() {
    			 //send message to server
    			 AppContext ac = (AppContext) getApplication();
    			 Visitor visitor = VisitorManager.
    					 getVisitorManager().getVisitor(visitorid);
    			 // If VisitorManager does not know this visitor, nothing is sent and no failure is
    			 // shown.
    			 if(null!=visitor){
    				if(Visitor.VISITOR_WECHAT_TERMINAL == visitor.getIschat()){
    					int companyid = CommandDispatchClient.getCommandDispatchClient().getCompanyId();
    					// The signature is MD5 over the parenthesised clerk id and company id,
    					// then the key, the visitor id and the website id appended as text.
    					String strSignatureMD5=CyptoUtils.MD5((ac.getClerkId()+companyid)+SIGNATURETOKEY
    				                +visitorid+visitor.getWebsiteID());
		    			try {
		    				ac.sendWechatMessageTo(companyid, ac.getClerkId(), visitor.getWebsiteID(),
		    						visitorid, strSignatureMD5, MsgHelper.chatMsgXmlCreator(msg));
		    			} catch (AppException e) {
		    				e.printStackTrace();
		    				// Failures here are reported through onSendFailed, which posts its
		    				// toast to the UI thread.
		    				onSendFailed();
		    			}	
    				}
    				else{
	    				// Integer division drops the remainder, e.g. userid 5 and visitorid 12345
	    				// give 10 + 12 + 2791235 = 2791257.
	    				int nCode=(userid*2)+visitorid/1000+2791235;

	    				try {
	    					ac.sendTextTo(visitorid, userid, nCode, 
	    						CommandDispatchClient.getCommandDispatchClient().getSession().getSessionid(), 
	    						MsgHelper.chatMsgXmlCreator(msg));
	    				} catch (AppException e) {
	    				e.printStackTrace();
	    				onSendFailed();
	    			   }
				    }
    			  }
    			}
    		}.start();
    		 // The message is stored and shown right away, before the background send finishes.
    		 ChatMessageManager.getChatMessageManager().addChatMessage(visitorid, msg);
    		 adapter.notifyDataSetChanged();
    		 UIHelper.hideInput(this);
    		 listView.setSelection(adapter.getDataSize());
    	}
    }
    
    // Tells the user on the UI thread that a message was not sent; it stays in the log as typed.
    private void onSendFailed() {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			UIHelper.ToastMessage(ChatActivity.this, getString(R.string.chat_send_failed_tip));
    		}
    	});
    }
    
    @Override
    protected void onDestroy() 
    {
    	// Unregistered before super.onDestroy, pairing with the registration made in onCreate.
    	unregisterReceiver(actionBroadcastReceiver);
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }
    
    private void registerBoradcastReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_LOCAL_SERVICE);
		// Passing the permission means only broadcasters that hold
		// Constants.PERMISSION_LOCAL_SERVICE reach this receiver.
		registerReceiver(actionBroadcastReceiver, intentFilter, Constants.PERMISSION_LOCAL_SERVICE, null);
    }	

    private BroadcastReceiver actionBroadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {			
			// A missing type reads as 0 and falls through to the default branch.
			switch(intent.getIntExtra("broadcast_type", 0)){
				//chat message
				case StateCode.BROADCAST_CODE_MESSAGE_RECEIVED:
				{
					Bundle bundle=intent.getExtras();
					if(null!=bundle){
						ChatMessage msg = (ChatMessage) bundle.getSerializable("chatmessage");
						if(null!=msg){
							// Only messages sent by this screen's visitor refresh the list; the
							// message is not added here, and the adapter just redraws its current
							// data.
							if(msg.getSenderID() == visitorid){
								adapter.notifyDataSetChanged();
								listView.setSelection(adapter.getDataSize());
							}
						}
					}
				}
				break;
				
				//visitor info
				case StateCode.BROADCAST_CODE_VISITOR_CHANGED:
				{
					Bundle bundle=intent.getExtras();
					if(null!=bundle){
						Visitor visitor=(Visitor) bundle.getSerializable("visitor");
						if(null!=visitor){
							// Updates about other visitors are ignored.
							if(visitorid == visitor.getVisitorID()){
							    onUpdateVisitorInfo(visitor);
							}
						}
					}
				}
				break;
				
				default:
				break;
			}
		}
	}; 
    
    /**
     * Fills the header from a Visitor, using fallback text for empty fields.
     */
    private void onUpdateVisitorInfo(Visitor visitor){
		title_tv.setText(visitor.getName());	
		StringBuffer from_info_sb = new StringBuffer();
		// Source line example: district "A" with empty reference and keyword gives "A | " plus the
		// direct-input tip; reference "r" and empty keyword give "A | r | ".
		if(!"".equals(visitor.getDistrict())){
			from_info_sb.append(visitor.getDistrict()+" | ");
		}
		if("".equals(visitor.getReferece())
				&& "".equals(visitor.getKeyword())){
			from_info_sb.append(this.getString(R.string.direct_input_tip));
		}
		else{
			if(!"".equals(visitor.getReferece())){
			    from_info_sb.append(visitor.getReferece()+" | ");
			}
	        if(!"".equals(visitor.getKeyword())){
	        	 from_info_sb.append(visitor.getKeyword());
	        }
		}
		
		visitor_from_tv.setText(from_info_sb.toString());
		// An empty IP shows the shared empty-info tip instead.
		visitor_ip_tv.setText("".equals(visitor.getVisitIP()) ?
				this.getString(R.string.chat_info_empty_tip):visitor.getVisitIP());
		String talk_count_fromat = ChatActivity.this.getString(R.string.talk_count_fromat);	
		// The format string receives the visit count first, then the talk count.
		Object[] args = {visitor.getVisitTimes(), visitor.getTalkCount()};
		String formatStr = String.format(talk_count_fromat, args);
		talk_count_tv.setText(formatStr);
		browing_tv.setText("".equals(visitor.getVisitPageName()) ?
				this.getString(R.string.chat_info_empty_tip):visitor.getVisitPageName());
		// Enter time goes through TimeZoneUtils with a full date and seconds pattern.
		enter_time_tv.setText(TimeZoneUtils.formatDateTime(visitor.getEnterTime(), "yyyy-MM-dd HH:mm:ss"));
	}
}
