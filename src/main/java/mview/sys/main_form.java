/*
 * Login screen. It restores the saved user and password from private SharedPreferences, keeps the
 * P2P and save-credentials choices as goal_value flags, and creates the shared goal_value.ffmpeg
 * wrapper if it is absent. The Login button starts a background thread that tries native_Login on
 * indices 0 to 4 and, on success, opens service_list for a result. The thread reports through
 * g_is_login and posts g_mUpdateResults on g_ui_handler, which hides the progress bar, re-enables
 * the button and shows an error dialog on failure. The Exit button and the Back key go to the home
 * screen and kill the process.
 */
package mview.sys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.media.ffmpeg.FFMpeg;
import com.media.ffmpeg.FFMpegException;
import com.media.ffmpeg.goal_value;

import java.util.Locale;

public class main_form extends Activity {
	protected Intent intent;
	private Intent cam_show_intent;
	private EditText m_id;
	private EditText m_ps;
	private Button m_Login_bu;
	private Button Exit_bu_id;
	
	private String m_admin;
    private String m_pw;
    private ProgressBar m_logBar;  
    private Thread g_mainthread;
    private CheckBox m_Sel_P2P_Box;
	private CheckBox m_Save_en_Box;
    private Handler g_ui_handler;
    /**
     * Written by the login thread and read by g_mUpdateResults on the UI thread.
     */
    public int g_is_login = 0;
    
    public static String save_key_filename = "syskey_file";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// g_Language is 0 when the language code is "zh" and 1 otherwise.
		Locale locale = Locale.getDefault();
		if(locale.getLanguage().equals("zh"))
	  {
	      goal_value.g_Language = 0;	
	  }else
	  {	
      	  goal_value.g_Language = 1;	
      }    
		setContentView(R.layout.main);
				
		m_id = (EditText)findViewById(R.id.input_id);
		m_ps = (EditText)findViewById(R.id.input_ps);
		m_Login_bu = (Button)findViewById(R.id.login_bu_id);
		Exit_bu_id = (Button)findViewById(R.id.Exit_bu_id);
		m_Sel_P2P_Box = (CheckBox)findViewById(R.id.chck_p2p);
		m_Save_en_Box = (CheckBox)findViewById(R.id.save_en_bu);
		m_logBar = (ProgressBar)findViewById(R.id.logoBar);
		
		SharedPreferences settings = getSharedPreferences(save_key_filename, MODE_PRIVATE);
      if(settings != null)
      {
    	  String tmp_str;
		  String strDefaultValue ="";
    	  // Missing keys fall back to an empty string.
    	  tmp_str = settings.getString("user", strDefaultValue);
    	  this.m_id.setText(tmp_str);
    	  tmp_str = settings.getString("ps", strDefaultValue);
    	  m_ps.setText(tmp_str);
      }						
	 	 
		 // Reset on every onCreate; the listeners below change them only when a box's checked
		 // state changes.
		 goal_value.g_tcp_p2p_en = 0;
		 goal_value.g_save_en = 1;
		 m_Sel_P2P_Box.setOnCheckedChangeListener
		 (new CheckBox.OnCheckedChangeListener() {   
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {   
				 if (isChecked) {   	
					 goal_value.g_tcp_p2p_en = 1;
				 }  
				 else {   	
					 goal_value.g_tcp_p2p_en = 0;
				 }   
			 }   
		 });
		 m_Save_en_Box.setOnCheckedChangeListener
		 (new CheckBox.OnCheckedChangeListener() {   
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {   
				if (isChecked) {   	
					goal_value.g_save_en = 1;
				 }  
				else {   	
					 goal_value.g_save_en = 0;
				 }   
			 }   
		});
    
       // The wrapper is created once per process; if FFMpeg throws it stays null, the login loop
       // makes no attempt, and the failure dialog appears.
       if(goal_value.ffmpeg == null)
       {
          try {
		      goal_value.ffmpeg = new FFMpeg();
	      } catch (FFMpegException e) {
		      e.printStackTrace();	
	      }  
       } 

        Exit_bu_id.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {     	
    	    Intent i=new Intent("android.intent.action.MAIN");
    	    i.addCategory("android.intent.category.HOME");
    	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(i);
    	    finish();
    	    android.os.Process.killProcess(android.os.Process.myPid());
    	    System.exit(0); 
        }  
		});
        
		m_Login_bu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 m_admin = m_id.getText().toString(); 
				 m_pw = m_ps.getText().toString();		 
				 // An empty field does nothing: no save, no progress bar and no thread.
				 if(m_admin.isEmpty() || m_pw.isEmpty())
					 return;
				 if(goal_value.g_save_en == 1)
				 {
					 /*保存密参*/
				    SharedPreferences settings = getSharedPreferences(save_key_filename, MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();//创建编辑器对象并调用
			        // Clears any other keys before both values are written, and commit() writes
			        // synchronously.
			        editor.clear();
			        editor.putString("user", m_admin);
			        editor.putString("ps", m_pw);
			        editor.commit();//必须要执行commit方法才可以将数值保存
				 }  
			  m_logBar.setVisibility(View.VISIBLE);
			  // Created on the UI thread, since clicks run there, so posts from the login thread
			  // run on the UI thread.
			  if (g_ui_handler == null) {
				  g_ui_handler = new Handler();
			  }
			  // Built once and reused for every later login attempt.
			  if(g_mUpdateResults == null)
			  {   
			      g_mUpdateResults = new  Runnable() {
			      public void run() {		    	  
					/*停止进度条*/
			      m_logBar.setVisibility(View.INVISIBLE);
			      m_Login_bu.setEnabled(true);
			      // g_is_login is 0 only after a failed attempt, so the dialog appears only then.
			      if(g_is_login == 0)
			      {   
					  AlertDialog.Builder builder = new AlertDialog.Builder(main_form.this);
					  String msg = getResources().getString(R.string.Service_Link_Error_string);
					  String Title = getResources().getString(R.string.Waring_string);
					  String Check_ok = getResources().getString(R.string.CheckOK_string);
				      builder.setMessage(msg);
				      builder.setTitle(Title);
				      builder.setPositiveButton(Check_ok, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				          }
				      });
				      builder.create().show();
			      }	
			      }	
			    };
		     }	
			/*----设置登入按钮不可使用*/
		    m_Login_bu.setEnabled(false);
			// The button was disabled just before this, so a second click cannot start a parallel
			// login; the posted runnable re-enables it.
			g_mainthread = new Thread(null,loginbakthread,"loginbak");
	        g_mainthread.start(); 
			    	
			}
		});
    } 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	  // Reacts only to the first key event, so a held key does not repeat; unlike the Exit button
	  // it skips System.exit.
	  if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
	    Intent i=new Intent("android.intent.action.MAIN");
	    i.addCategory("android.intent.category.HOME");
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    finish();
	    android.os.Process.killProcess(android.os.Process.myPid());
	    return true; 
	  } 
	  return super.onKeyDown(keyCode, event); 
	} 
	
	public Runnable g_mUpdateResults;
	/*-----后台处理 用户登入线程-----*/
	private Runnable loginbakthread = new Runnable() {
   	   public void run() {
   	   	 /*开始登入*/
   	   	 int UserID;
   	   	 
   	   	 int ret = -1;
   	   	 int i;
   	   	 // Stops at the first index that returns 1, and ret then becomes native_GetDvrFromUser's
   	   	 // result, so success also needs that call to return 1; e.g. login ok at index 2 with a
   	   	 // DVR result of 0 means failure and no further indices.
   	   	 for(i = 0;i < 5 && goal_value.ffmpeg != null; i++)//初始时判断5次
   	   	 {
 	   	     ret = goal_value.ffmpeg.native_Login(i,m_admin,m_pw);
   	   	     if(ret == 1)
   	   	     {
 	   	         UserID = goal_value.ffmpeg.native_GetCurr_UserId();
 	   	         ret = goal_value.ffmpeg.native_GetDvrFromUser(UserID); 
 	   	         break;
   	   	     }
   	   	 }	   	 
         if(ret == 1)  //登入成功
         {
              g_is_login = 1;    	
        	  // On success the runnable only hides the progress bar and re-enables the button, and
        	  // service_list is started from this thread with request code 0; the return skips the
        	  // second post.
        	  g_ui_handler.post(g_mUpdateResults);
          	  Intent intent = new Intent();
    	      intent.setClass(main_form.this, service_list.class);//打开新的Activity
              startActivityForResult(intent,0);   
              return ;
         } 
         else //错误
         {
              g_is_login = 0;	
         }
         // Reached only on failure, so the posted runnable shows the error dialog.
         g_ui_handler.post(g_mUpdateResults);                        
   	   }	
    };
}
