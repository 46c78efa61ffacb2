/*
 * Shows up to four camera panes in a two-by-two grid, or one pane enlarged, and runs one receive
 * thread per connected pane. Each thread connects through the native ffmpeg bridge in goal_value
 * and polls the receive status. It decodes frames into its pane's bitmap under that bitmap's lock
 * and posts a runnable so the UI thread sets the image. Per-pane state is shared through
 * goal_value arrays indexed by pane: connect status (0 disconnected, 2 connected, 255 stopped),
 * shown-form status and camera index. Stopping a pane keeps one order: hide painting, raise the
 * exit flag, end the decoder stream, spin until the thread answers 2, then disconnect.
 */
package mview.sys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.media.ffmpeg.goal_value;

public class camp2p_show extends Activity {	
	private   Button       m_Back_bu;
	private   ImageButton  m_Connect_bu;
    private   TextView     m_Ch_Name;
    public    int g_nRDTIndex;
   /**
    * Pane views: panes 0 and 1 sit in layout1, panes 2 and 3 in layout2. In the one-pane view
    * every entry but the shown one is null.
    */
   public    video_image[]  m_szShowForm;
   /**
    * Last status shown per pane. It starts at -1, so the first report a thread makes always
    * differs and gets shown.
    */
   public  int[] g_old_cam_status;
   public Bitmap g_cam_bitmap;
   /**
    * True while a single pane is enlarged; a double click on a pane with content flips it.
    */
   private boolean isOneScreen;
   /**
    * Grows by one for each pane view built, so each new view gets an id no earlier view used.
    */
   private int m_image_id;
    Bitmap   add_bm,bk_bm;
   /**
    * Message codes read by mHandler; each message carries the pane index under the key "value".
    */
   public static final  int CAM_DOUBLE_CLICK = 1;
   public static final  int CAM_ONE_CLICK = 0;
   public static final  int CAM_FORM_UPDATE = 2;
  
private	LinearLayout layout1,layout2;
private	Intent  servlist_intent;
private	Intent  camlist_intent;
 protected   String   	  m_strUID;
 private Thread[]         m_szmainthread; 
 public Thread            g_mainthread;
 public ImageView         g_Frame_show_Form;
 public int g_is_config_done,g_m_nSID = -1;
 private Intent           intent;
 private TextView         m_txtView_NetStatus;
 public  TextView         m_LinkLog_Text,m_Thread_Text;
 public  int g_Thread_running;
 public  Handler          mHandler;
 private Handler          msg_handler;
 public     Runnable[]      m_mUpdateResults,m_mShowMsgResults;
 /**
  * Per-pane stop handshake. 0 means running, 1 asks the receive thread to leave its loop, and 2 is
  * set by the thread once it has left. The waiting side resets it to 0. Volatile, so that the
  * waiting loops read it anew each turn instead of once.
  */
 private volatile int[]      m_szConThreadExit;
 public      Runnable[]      m_mPostCloseCam;
 /**
  * Built during activity construction on the main thread, so runnables that receive threads post
  * here run on the UI thread.
  */
 final       Handler         g_ui_handler = new Handler();
 private String m_str_cam_name;
 /**
  * Frame target per pane, written by native_VideoDecoder on a receive thread and shown by the UI
  * thread. Both threads lock on the bitmap object itself.
  */
 public   Bitmap[]           m_szBitMap;
/**
 * Consecutive status-25 reports per pane; any other status resets it to 0.
 */
public      int[]           m_RecvTimeoutCnt;
 /**
  * Per-pane paint switch. The receive thread skips decoding and Video_Decoder skips setting the
  * image while it is false. That keeps a null or removed pane from being touched.
  */
 public      boolean[]       m_bBitmapIsShow; 
 public       int       g_SID,g_screen_width,g_screen_height;
 /**
  * Hands the status to the pane's message runnable, which runs later on the UI thread.
  */
 public    int[]                    g_show_msg_str; 
 public     ProgressBar        m_show_bar;
 public static final int CAM_MAX_CH = 4;// 窗口个数
 public byte[]           szSendBuffer;
 public      int              m_bStoped = 1;
    /** Called when the activity is first created. */ 
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.camp2p_show_form);
       
        intent = getIntent();
        DisplayMetrics dm = new  DisplayMetrics();
        // Two source images: add is scaled into empty panes, show into panes that hold a camera.
        bk_bm=BitmapFactory.decodeResource(getResources(), R.drawable.show);
        add_bm=BitmapFactory.decodeResource(getResources(), R.drawable.add);
	    getWindowManager().getDefaultDisplay().getMetrics(dm);//屏幕操作指示
	    g_screen_width = dm.widthPixels;
	    g_screen_height = dm.heightPixels;
	    m_Back_bu = (Button)findViewById(R.id.camshow_back_bu);
        m_Connect_bu = (ImageButton)findViewById(R.id.connectbu);
        m_Ch_Name = (TextView)findViewById(R.id.cam_ch_text);
        m_LinkLog_Text = (TextView)findViewById(R.id.link_log);
        m_txtView_NetStatus = (TextView)findViewById(R.id.textViewNetStatus);
        m_show_bar = (ProgressBar) findViewById(R.id.probar);
        m_Back_bu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	CamP2pThreadExit();
            	servlist_intent = new Intent();
            	servlist_intent.setClass(camp2p_show.this, service_list.class);  
    			startActivity(servlist_intent);
    			finish();
            }
        });
        m_Connect_bu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	Cam_Connect();
            }
        });
    m_szShowForm = new video_image[CAM_MAX_CH];
	m_szmainthread = new Thread[CAM_MAX_CH];
	    m_szBitMap = new Bitmap[CAM_MAX_CH];
		m_mUpdateResults = new Runnable[CAM_MAX_CH];
	    m_mShowMsgResults = new Runnable[CAM_MAX_CH];
	    m_mPostCloseCam = new Runnable[CAM_MAX_CH];
	    m_bBitmapIsShow = new boolean[CAM_MAX_CH];
		m_szConThreadExit = new int[CAM_MAX_CH];
		m_RecvTimeoutCnt = new int[CAM_MAX_CH];
	   for(int i=0;i<CAM_MAX_CH;i++){
	    m_bBitmapIsShow[i] = false;
		m_szConThreadExit[i] = 0;
		m_RecvTimeoutCnt[i] = 0;
	   }	    
	// One runnable per pane with its index fixed, so a receive thread posts it without arguments.
	// Each reads m_szBitMap at run time, so a bitmap swapped by a layout change is still picked
	// up.
	m_mUpdateResults[0] = new Runnable() {
         @Override
         public void run() {
        	  Video_Decoder(goal_value.g_select_serv_index,0,m_szBitMap[0]);
         }
      };
    m_mUpdateResults[1] = new Runnable() {
         @Override
         public void run() {
        	  Video_Decoder(goal_value.g_select_serv_index,1,m_szBitMap[1]);
         }
      };
     m_mUpdateResults[2] = new Runnable() {
         @Override
         public void run() {
        	 Video_Decoder(goal_value.g_select_serv_index,2,m_szBitMap[2]);
         }
      };
     m_mUpdateResults[3] = new Runnable() {
         @Override
         public void run() {
        	 Video_Decoder(goal_value.g_select_serv_index,3,m_szBitMap[3]);
         }
      };
     
    g_show_msg_str = new int[CAM_MAX_CH];
    g_old_cam_status = new int[CAM_MAX_CH];
    // See g_old_cam_status: -1 forces the first status to differ.
    g_old_cam_status[0] = -1;
    g_old_cam_status[1] = -1;
    g_old_cam_status[2] = -1;
    g_old_cam_status[3] = -1;
     m_mShowMsgResults[0] = new Runnable() {
         @Override
         public void run() {
        	 ShowMsg(0,g_show_msg_str[0]);
         }
      };
    m_mShowMsgResults[1] = new Runnable() {
         @Override
         public void run() {
        	 ShowMsg(1,g_show_msg_str[1]);
         }
      };
     m_mShowMsgResults[2] = new Runnable() {
         @Override
         public void run() {
        	 ShowMsg(2,g_show_msg_str[2]);
         }
      };
     m_mShowMsgResults[3] = new Runnable() {
         @Override
         public void run() {
        	 ShowMsg(3,g_show_msg_str[3]);
         }
      };
     
     m_mPostCloseCam[0] = new Runnable() {
         @Override
         public void run() {
        	 PostCloseCamConnect(0);
         }
      };
     m_mPostCloseCam[1] = new Runnable() {
         @Override
         public void run() {
        	 PostCloseCamConnect(1);
         }
      };
     m_mPostCloseCam[2] = new Runnable() {
         @Override
         public void run() {
        	 PostCloseCamConnect(2);
         }
      };
     m_mPostCloseCam[3] = new Runnable() {
         @Override
         public void run() {
        	 PostCloseCamConnect(3);
         }
      };

    
        m_szShowForm[0] = (video_image)findViewById(R.id.ch1);
        m_szShowForm[1] = (video_image)findViewById(R.id.ch2);
        m_szShowForm[2] = (video_image)findViewById(R.id.ch3);
        m_szShowForm[3] = (video_image)findViewById(R.id.ch4);
        layout1 = (LinearLayout)findViewById(R.id.linearLayouttop);
        layout2 = (LinearLayout)findViewById(R.id.linearLayoutbottom);
        m_image_id = 0;
        isOneScreen = false;
    // Runs on the UI thread. A one click activates the pane and, if it holds no camera, stops the
    // receive threads and opens the camera list. A double click toggles the enlarged view only for
    // panes with content. A form update comes from a thread that has just exited.
    mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {    
			   int index = msg.getData().getInt("value");	
		    switch (msg.what) {
		    case CAM_ONE_CLICK: 
       	      SetVideoImageActive(index);
		      if( 0 == goal_value.m_ShowFormStatus[index])
		      {
		    	  // UI exit stops the threads but leaves connect status and native connections as
		    	  // they are, unlike CamP2pThreadExit.
		    	  CamP2pUIThreadExit();
		    	  camlist_intent = new Intent();
					camlist_intent.setClass(camp2p_show.this,cam_list.class);  
					startActivity(camlist_intent);	
		          finish();
	          }
			break;
		 case CAM_DOUBLE_CLICK: 
			 if( goal_value.m_ShowFormStatus[index] > 0 )
			 {
				 Show_Curr_ScreenForm(index);
			 }
			break;
		 case CAM_FORM_UPDATE: 
			Update_Curr_ScreenForm(index);
			break;
		default:
			break;
		    }
		}
		};
		// Must come before the auto-connect loop. Receive threads lock on m_szBitMap entries and
		// decode into them, and synchronized on a null entry throws NullPointerException.
		Create_ScreenForm(CAM_MAX_CH);//初始化
		toastShow();
		for(int i=0;i<CAM_MAX_CH;i++){
	     CamAutoConnect(i);
		}
 }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first press of a held key acts: it stops and disconnects every pane, then
    	// returns to the service list. Other keys fall through to the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
    		CamP2pThreadExit();
            servlist_intent = new Intent();
            servlist_intent.setClass(camp2p_show.this, service_list.class);
            startActivity(servlist_intent);
            finish();
            return true;
          
    		} else {
    			return super.onKeyDown(keyCode, event);
    		}
	}

  private void Show_Curr_ScreenForm(int index) {
		if(!isOneScreen)
		{
			Show_OneScreenForm(index);
			isOneScreen = true;
		}
		else 
		{
			Create_ScreenForm(CAM_MAX_CH);
			isOneScreen = false;
		}
	}
  private void Show_OneScreenForm(int index) {
		Bitmap newBm;
		int inc_x,inc_y,w,h;
		 // Every pane leaves its layout and its paint switch goes off, so only the chosen pane is
		 // drawn afterwards.
		 for(int i=0;i<4;i++)
	     {
	      if(i<2)
	       {
	    	  layout1.removeView(m_szShowForm[i]);//把Layout1中的相应窗口移除
		   }
		  else
		   {
		      layout2.removeView(m_szShowForm[i]);//把Layout2中的相应窗口移除
		    }
		    m_szShowForm[i] = null; //清除窗口对象
	        m_bBitmapIsShow[i] = 	false;
	     }
		    m_image_id++;
			inc_x = g_screen_width;
			// A 4:3 pane across the full screen width; with a 720-pixel screen that is 720×540.
			inc_y = (int) (inc_x*0.75);
			if(goal_value.m_ShowFormStatus[index] == 0){
			newBm = scaleImg(add_bm,inc_x,inc_y);
			}
			else{
			newBm = scaleImg(bk_bm,inc_x,inc_y);
			}
	        m_szShowForm[index] = new video_image(this);//初始化窗口
		    m_szShowForm[index].setId(m_image_id);//为界面设置ID标识
		    m_szShowForm[index].setImageBitmap(newBm);//初始显示图片
		    m_szShowForm[index].m_isActive =  true;//当前窗口激活
		    m_szShowForm[index].m_index = index;//当前窗口序号	
		    m_szShowForm[index].activity = this;
		    // Locks the old bitmap, the one a running receive thread may be decoding into, while
		    // the entry is replaced.
		    synchronized(m_szBitMap[index])
	        {
		     m_szBitMap[index] = Bitmap.createBitmap(inc_x, inc_y, Bitmap.Config.ARGB_8888); 
	         w = m_szBitMap[index].getWidth();
			 h = m_szBitMap[index].getHeight();
			 Log.v("Thread","Change to ["+index+"]" +"w="+ w+" h="+ h);
			 m_bBitmapIsShow[index] = 	true;
	        }
		   	// The enlarged pane goes back into the layout row its index belongs to.
		   	if(index<2){
			 layout1.addView(m_szShowForm[index]);//把该窗口加入到Layout中去
		    }
		    else{
			 layout2.addView(m_szShowForm[index]);//把该窗口加入到Layout中去	
			}
	   }
private void Create_ScreenForm(int max_ch){	
Bitmap[] newBm = new Bitmap[max_ch];
int w,h,inc_x,inc_y;	
w = g_screen_width;
h = g_screen_height;
// Half the screen width at 4:3; with a 720-pixel screen each pane is 360×270. The screen height is
// read but does not set the size.
inc_x = w>>1;
inc_y = (int) (inc_x*0.75);
for(int i=0;i<CAM_MAX_CH;i++)
{
 if(i<2)
 {
  layout1.removeView(m_szShowForm[i]);//把Layout1中的相应窗口移除
 }
 else 
 {
  layout2.removeView(m_szShowForm[i]);//把Layout2中的相应窗口移除
 }
  m_szShowForm[i] = null; //清除窗口对象
  m_bBitmapIsShow[i] = 	false;
  // Empty panes (shown-form status 0) get the add image, the others the show image.
  if(goal_value.m_ShowFormStatus[i] == 0){
     newBm[i] = scaleImg(add_bm,inc_x,inc_y);
    }
    else{
	 newBm[i] = scaleImg(bk_bm,inc_x,inc_y);
	} 
}
for(int i=0;i<CAM_MAX_CH;i++)
{
 m_image_id++;
 m_szShowForm[i] = new video_image(this);//初始化窗口
 m_szShowForm[i].setId(m_image_id);//为界面设置ID标识
 m_szShowForm[i].setImageBitmap(newBm[i]);//初始显示图片
 m_szShowForm[i].m_isActive =  false;
 m_szShowForm[i].m_index = i;//当前窗口序号
 m_szShowForm[i].activity = this;
 m_bBitmapIsShow[i] = true;
 // A receive thread decodes under the bitmap's lock, so the swap waits for it. The first build has
 // no bitmap and no thread yet.
 synchronized(m_szBitMap[i] != null ? m_szBitMap[i] : m_szShowForm[i])
 {	
  m_szBitMap[i]  = Bitmap.createBitmap(inc_x, inc_y, Bitmap.Config.ARGB_8888); 	
 }
 if(i<2){
  layout1.addView(m_szShowForm[i]);//把该窗口加入到Layout中去
 }
 else
 {
  layout2.addView(m_szShowForm[i]);//把该窗口加入到Layout中去
 }
}
 // After the rebuild only the pane stored as current is active, and its camera name is loaded and
 // shown.
 m_szShowForm[goal_value.m_Curr_ShowFormIndex].m_isActive =  true;
 get_cam_name(goal_value.m_ShowFormCamIndex[goal_value.m_Curr_ShowFormIndex]);
 SetVideoImageActive(goal_value.m_Curr_ShowFormIndex);
 refresh_cam_name();
}
      
/**
 * Stores the index as current, marks just that pane active and redraws every present pane. It then
 * sets the connect button to play when the pane's status is 0, otherwise to stop.
 */
private void SetVideoImageActive(int index) {
		    goal_value.m_Curr_ShowFormIndex = index;
		    for(int i=0;i<CAM_MAX_CH;i++){
			  if(m_szShowForm[i] != null){
			  if(i == goal_value.m_Curr_ShowFormIndex)//当前窗口激活
			  {
			   m_szShowForm[i].m_isActive =  true;//当前窗口激活
               get_cam_name(goal_value.m_ShowFormCamIndex[goal_value.m_Curr_ShowFormIndex]);
			   refresh_cam_name();
			  }
			  else{
			   m_szShowForm[i].m_isActive = false;//其他窗口不激活
			  }
	          m_szShowForm[i].invalidate();
			  }
			}  	
		if( goal_value.m_CurrCamConnectStatus[index] == 0){
	     // update play buttom icon
	     m_Connect_bu.setImageDrawable(getResources().getDrawable(R.drawable.cam_play));
		}else{
		 m_Connect_bu.setImageDrawable(getResources().getDrawable(R.drawable.cam_stop));		
		}
	}
public  Bitmap  Bytes2Bitmap(byte[] b) {
        // Empty input gives null instead of a decode attempt.
        if(b.length!=0){
          return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
    else {
        return null;    
     }
  }
//图片缩放
protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
        int bmp_width = bm.getWidth();
        int bmp_height = bm.getHeight();
        // Width and height scale on their own, so the aspect ratio may change. For example, 100×75
        // into 360×270 scales both by 3.6.
        float scaleWidth = (float) newWidth / bmp_width;
        float scaleHeight = (float) newHeight / bmp_height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, bmp_width, bmp_height, matrix, true);
        return newbm;
 }
//刷新通道名称
private void get_cam_name(int ch) {
	int index = goal_value.g_select_serv_index;
	// The native call fills this 17-byte buffer, which goal_value converts from GB2312 into a Java
	// string.
	byte[] cam_name = new byte[17];
	goal_value.ffmpeg.native_Get_Curr_Cam_Ch_Name(index,ch,cam_name);
    m_str_cam_name = goal_value.gb2312toUTF(cam_name); 	
}

 private void Cam_Connect() {
    // Acts on the current pane. A positive status other than 255 is stopped and disconnected.
    // Status 255 does nothing. Status 0 on an empty pane opens the camera list.
    if(goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] > 0)
    {
    
     if(goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] == 255 )
     {
     	return;
     }
		// Painting goes off first, so no decode or image update reaches the pane while it shuts
		// down.
		m_bBitmapIsShow[goal_value.m_Curr_ShowFormIndex] = false;//当前窗口disable Paint
	    m_szConThreadExit[goal_value.m_Curr_ShowFormIndex] = 1;//Main_ConnectThread[index] Exit Now!
    	goal_value.ffmpeg.native_SetVideoStreamDecoderEnd(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[goal_value.m_Curr_ShowFormIndex],goal_value.m_Curr_ShowFormIndex);
        // Busy-waits on the UI thread until the receive thread leaves its loop and writes 2.
        while (m_szConThreadExit[goal_value.m_Curr_ShowFormIndex] !=2) //等待Connect Thread 返回
          {
          } 
      // Back to 0, so a later thread for this pane starts out running.
      m_szConThreadExit[goal_value.m_Curr_ShowFormIndex] = 0;
      // 255 lets the thread's exit message (CAM_FORM_UPDATE) reset the pane to empty in
      // Update_Curr_ScreenForm.
      goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] = 255;//stopped
      goal_value.ffmpeg.native_DisConnectCam(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[goal_value.m_Curr_ShowFormIndex],goal_value.m_Curr_ShowFormIndex);
      m_LinkLog_Text.setText("");//status:connect close  
    }
    else
    {
    	if(goal_value.m_ShowFormStatus[goal_value.m_Curr_ShowFormIndex] == 0)
	    {
	    	CamP2pUIThreadExit();
	        camlist_intent = new Intent();
	        camlist_intent.setClass(this,cam_list.class); 
		    startActivity(camlist_intent);
		    finish();
	    }
    }
	}
 private boolean CreateConThread(int index) 
 { 
	   // Each pane gets its own named thread running Main_ConnectThread with that pane's index. An
	   // index outside 0–3 starts nothing and returns false.
	   switch(index)
	   { 
	      	 case 0: 
	    	 m_szmainthread[index] = new Thread(null, doBackgroundThreadCH1, "BackgroundCH1");	
	    	 break;
	     	 case 1: 
	    	 m_szmainthread[index] = new Thread(null, doBackgroundThreadCH2, "BackgroundCH2");
	    	 break;
	    	 case 2: 
	    	 m_szmainthread[index] = new Thread(null, doBackgroundThreadCH3, "BackgroundCH3");	
	    	 break;
	    	 case 3: 
	    	 m_szmainthread[index] = new Thread(null, doBackgroundThreadCH4, "BackgroundCH4");
	    	 break;
	    	 default:  
	          return  false;
	      }
		  m_szmainthread[index].start();  
		  return  true;
  }
  private void refresh_cam_name() {
	 m_Ch_Name.setText(m_str_cam_name);
}
 private void toastShow() {
		Toast t1 = Toast.makeText(this, this.getString(R.string.CAM_TOAST_string), Toast.LENGTH_SHORT);
		t1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		t1.show();
	  }
 /**
  * Same stop sequence as Cam_Connect, but for any pane. Receive threads post it through
  * g_ui_handler after repeated receive timeouts.
  */
 private void PostCloseCamConnect(int index){
 
    if( goal_value.m_CurrCamConnectStatus[index] > 0 )
     {
      if( goal_value.m_CurrCamConnectStatus[index] == 255 )
      {
        return;
      }
      m_bBitmapIsShow[index] = false;//当前窗口disable Paint
      m_szConThreadExit[index] = 1;//Main_ConnectThread[index] Exit Now!
      goal_value.ffmpeg.native_SetVideoStreamDecoderEnd(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[index],index);
      while (m_szConThreadExit[index] !=2) //等待Connect Thread 返回
      {
      } 
      m_szConThreadExit[index] = 0;
      goal_value.m_CurrCamConnectStatus[index] = 255;//stopped
      goal_value.ffmpeg.native_DisConnectCam(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[index],index);
      m_LinkLog_Text.setText("");//status:connect close  
    }
 }
 
 private void ShowMsg(int index,int status){
 // Maps a status code to a string resource prefixed with the 1-based pane number, so pane 0 with
 // status 2 gives "[1]" plus the link text.
 String msg_str="";
 switch(status)
 {
 case 0:    
	 msg_str = "["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_ST);//status:connect close  
	 break;
 case 1:	
	 msg_str = "["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_PORTMAP);//status:portmap success
	 break;
 case 2:   
	 msg_str = "["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_P2PLINK);//status:p2p link_connect !
	 break;
 case 9: 
	 msg_str = "["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_PORTMAPLINKOK);
	 break;
 case 10:   
	 msg_str = "["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_P2PLINKREQ);//status:p2p link_connect req
	 break;
 case 11:   
	 msg_str = "["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_WAITDVRACK);//status:wait dvr ack
	 break;
 case 12: 
 // Codes 12 and 19 share one text and use the "CH[" prefix instead of "[".
 case 19: 
	 msg_str = "CH["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_P2PLinkSuccess);//status:link play ok
	 break;
 case 20:   
	 msg_str = "["+(index+1)+"]"+getResources().getString(R.string.LINK_S_CNDLink);//status:Link CND
	 break;
 case 21:   
	 msg_str = "["+(index+1)+"]"+getResources().getString(R.string.LINK_S_CNDLinkOK);//status:Link CND_OK
	 break;
 case 22:   
	 msg_str = "["+(index+1)+"]"+getResources().getString(R.string.LINK_S_CNDLinkNG);//status:Link CND_NG
	 break; 
 case 25:   
	 msg_str = "["+(index+1)+"]"+getResources().getString(R.string.LINK_S_CNDRECVTIMEOUT);
	 break;    	                 
 case 29:
	 msg_str = "["+(index+1)+"]"+ getResources().getString(R.string.LINK_S_CNDLinkOK);
	 break;
 case 30:   
	 msg_str = "["+(index+1)+"]"+getResources().getString(R.string.LINK_S_CNDLinkNG);
	 break;   	 
 // An unknown code leaves the text empty. The toast still shows and the link log is cleared.
 default: 
    break;
 }
 
	  Toast t1 = Toast.makeText(this, msg_str, Toast.LENGTH_SHORT);
	  t1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
	  t1.show();
	  m_LinkLog_Text.setText(msg_str);
 }
 /**
  * Status 1 is reset to 0, so the thread makes a fresh native connect. Status 3 becomes 1, so the
  * thread skips the connect and goes straight to receiving. Status 4 (another camera) disconnects,
  * then connects afresh as status 1 does.
  */
 private void CamAutoConnect(int index){
    if(goal_value.m_CurrCamConnectStatus[index] == 1)
     {
     goal_value.m_CurrCamConnectStatus[index] = 0; 
	 CreateConThread(index);
     }
    else{
     if(goal_value.m_CurrCamConnectStatus[index] == 3)
     {
      goal_value.m_CurrCamConnectStatus[index] = 1; //update
      CreateConThread(index);
      }
     if(goal_value.m_CurrCamConnectStatus[index] == 4)
     {
	  goal_value.ffmpeg.native_DisConnectCam(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[index],index);
	  goal_value.m_CurrCamConnectStatus[index] = 0;
	  CreateConThread(index);
     }
  }
}
 
private void CamP2pUIThreadExit() {
	for(int i=0;i<CAM_MAX_CH;i++)
	{
		CamP2pUIThreadExitByIndex(i);
	}
}
private void CamP2pUIThreadExitByIndex(int index)
{
	// Stops only the thread. The decoder stream is not ended, status and connection stay as they
	// are, and the exit depends on the thread reaching its loop check.
	if(goal_value.m_CurrCamConnectStatus[index] > 0 ){
	  m_bBitmapIsShow[index] = false;//当前窗口disable Paint
      m_szConThreadExit[index] = 1;//Main_ConnectThread[index] Exit Now!
      while (m_szConThreadExit[index] != 2) //等待Connect Thread 返回
       {
     	} 
      m_szConThreadExit[index] = 0;
      // Drops a close request the thread may have posted but the UI thread has not run yet.
      g_ui_handler.removeCallbacks(m_mPostCloseCam[index]);//its thread is gone
    }	
}
/**
 * Full teardown of one pane. The status ends at 0 rather than 255, so the exit message the thread
 * sends leaves the pane's form as it is.
 */
private void CamP2pThreadExitByIndex(int index)
{
	if(goal_value.m_CurrCamConnectStatus[index] > 0 )
	{
	 m_bBitmapIsShow[index] = false;//当前窗口disable Paint
     m_szConThreadExit[index] = 1;//Main_ConnectThread[index] Exit Now!
     goal_value.ffmpeg.native_SetVideoStreamDecoderEnd(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[index],index);
     while (m_szConThreadExit[index] !=2) //等待Connect Thread 返回
      {
    	} 
      m_szConThreadExit[index] = 0;
      goal_value.m_CurrCamConnectStatus[index] = 0;//disconnected
      goal_value.ffmpeg.native_DisConnectCam(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[index],index);
	}
}
private void CamP2pThreadExit() {
	for(int i=0;i<CAM_MAX_CH;i++)
	{
	 CamP2pThreadExitByIndex(i);
	}
}
//cam1  mainthread
private Runnable  doBackgroundThreadCH1 = new Runnable() {
    @Override
    public void run() {
    	Main_ConnectThread(0); 
    }
};
//cam2  mainthread
private Runnable  doBackgroundThreadCH2 = new Runnable() {
    @Override
    public void run() {
    	Main_ConnectThread(1); 
    }
};
//cam3  mainthread
private Runnable  doBackgroundThreadCH3 = new Runnable() {
    @Override
    public void run() {
    	Main_ConnectThread(2); 
    }
};
//cam4  mainthread
private Runnable  doBackgroundThreadCH4 = new Runnable() {
    @Override
    public void run() {
    	Main_ConnectThread(3); 
    }
};
private void Main_ConnectThread(int index){  
   int[] cam_status = new int[1];
   int recv_status,ret;
   // Status 0 means no native connection yet, so the thread connects first. Any other entry
   // status, such as 1 set by CamAutoConnect, skips straight to receiving.
   if(goal_value.m_CurrCamConnectStatus[index] == 0)
   {
	   goal_value.ffmpeg.native_CamConnect(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[index],index,1);
       goal_value.m_CurrCamConnectStatus[index] = 2;
   }
   else
   {
      goal_value.m_CurrCamConnectStatus[index] = 2;
   }
   // Runs until a stopper sets the exit flag to 1. Each turn polls the receive status once.
   while(m_szConThreadExit[index] <= 0){//main thread is running
	    recv_status = GetRecvDataStatus(goal_value.g_select_serv_index,goal_value.m_ShowFormCamIndex[index],index,cam_status);
        switch(recv_status)
        {
       	 // Status 1 from the receive poll is treated as frame data to decode.
       	 case 1:
              if( goal_value.m_CurrCamConnectStatus[index] == 2 )
              {//connect status
    	       // While painting is off the frame is not decoded, but the status update below still
    	       // runs.
    	       if(m_bBitmapIsShow[index])//avoid screen is null
    	        {
    	          // Decoding holds the bitmap's lock, so a layout rebuild cannot replace the
    	          // bitmap mid-frame. Width and height are read under the same lock.
    	          synchronized(m_szBitMap[index])
    	          {
    	        	int w = m_szBitMap[index].getWidth();
        			int h = m_szBitMap[index].getHeight();
    	           ret = goal_value.ffmpeg.native_VideoDecoder(goal_value.g_select_serv_index, goal_value.m_ShowFormCamIndex[index], index, w, h,m_szBitMap[index]);
    	          }
                  // Only a successful decode (non-negative result) asks the UI thread to show the
                  // frame.
                  if( ret >= 0){
    	          g_ui_handler.post(m_mUpdateResults[index]);
    	          }
    	       }
    	       break;
              }
              // not playing yet: skip the status update
              continue;
       	 default:
       	      break;
        }
       Update_Curr_Cam_Status(index,cam_status[0]);         
     }
   // Answers the stopper, which spins until it reads 2. The form-update message then lets the UI
   // thread reset a stopped pane.
   m_szConThreadExit[index] = 2;//main thread ret over!
   Message msg = new Message();
   Bundle bundle = new Bundle();
   bundle.putInt("value",index);
   msg.what = CAM_FORM_UPDATE;
   msg.setData(bundle);
   mHandler.sendMessage(msg);
   Log.v("Thread","Thread["+index+"]"+"Exit");
  }

private int GetRecvDataStatus(int serv_index,int cam_index,int form_index,int[] cam_status) {
	 return goal_value.ffmpeg.native_GetCamRecvStatus(serv_index, cam_index,form_index,cam_status);   
}
/**
 * Runs on the UI thread through m_mUpdateResults. It shows the pane's bitmap only while painting
 * is on, and returns 0 in every case.
 */
private int Video_Decoder(int serv_index, int form_index,  Bitmap bitmap) {	
     if(m_bBitmapIsShow[form_index])
     {	 
       synchronized(this)
       {
        m_szShowForm[form_index].setImageBitmap(bitmap);
       }
     }
    
	 return 0;   
}

private void Update_Curr_Cam_Status(int index,int status){
	  // Counts consecutive receive timeouts (status 25). The counter reaches 21 after 21 of them,
	  // so the 22nd asks the UI thread to close the pane and restarts the count.
	  if( status == 25)
	  {
		 if(m_RecvTimeoutCnt[index] >20)
		 { 
		   g_ui_handler.post(m_mPostCloseCam[index]);
           m_RecvTimeoutCnt[index] = 0;  
		 }
		 else
		 {
		   m_RecvTimeoutCnt[index]++; 	  
		 }
	  }
	  else
	  {
		 m_RecvTimeoutCnt[index] = 0; 
	  }
	  // Only the current pane reports, and only when its status changed since the last report, so
	  // a repeated status shows no new toast.
	  if((index==goal_value.m_Curr_ShowFormIndex)&&(g_old_cam_status[index]!=status))
	  {
	        g_show_msg_str[index] = status;
	        g_old_cam_status[index] = status;
			g_ui_handler.post(m_mShowMsgResults[index]);  
      }		
 	}
/**
 * Acts only when the pane's status is 255, as left by a stop. It then marks the pane empty
 * and disconnected and shows the add image at the pane's bitmap size.
 */
private void Update_Curr_ScreenForm(int index) {
		  if(goal_value.m_CurrCamConnectStatus[index] == 255 )
		   {
	        goal_value.m_CurrCamConnectStatus[index] = 0;  
        	goal_value.m_ShowFormStatus[index] = 0;
        	m_Connect_bu.setImageDrawable(getResources().getDrawable(R.drawable.cam_play));
            int w = m_szBitMap[index].getWidth();
    	    int h = m_szBitMap[index].getHeight();
    	    Bitmap newBm = scaleImg(add_bm,w,h);
	        // A pane hidden by the one-pane view has none: Create_ScreenForm shows its add image later.
	        if(m_szShowForm[index] != null)
	        synchronized(m_szShowForm[index])
		     {
        	    m_szShowForm[index] .setImageBitmap(newBm);
		     }
		  }
	}
@Override
protected void onRestart() {
	super.onRestart();
	 toastShow();
}
}
