/*
 * Streams one camera channel. A background thread connects to the selected server and channel
 * through goal_value.ffmpeg, then loops: it reads packets, passes them to the native decoder,
 * posts finished video frames to the UI thread and writes finished audio frames to an AudioTrack.
 * Threads coordinate through the goal_value flags g_connecting and g_video_thread_running and
 * through this activity's g_exit_done. The Back button or onDestroy clears g_video_thread_running
 * to stop the loop, and the thread sets g_exit_done to 2 after shutting the native receiver down.
 * Native calls return their outputs through one-element int arrays such as refBufMaxSize,
 * g_v_offset and g_video_data_offset.
 */
package mview.sys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.media.ffmpeg.goal_value;

public class cam_show extends Activity {
	private Button m_Back_bu;
	private TextView m_Ch_Name;
	private String m_str_cam_name;
	protected String m_strUID;
	private Intent intent;
	private Handler msg_handler;
	public ImageView g_Frame_show_Form;
	public Bitmap g_cam_bitmap;
	public int g_Thread_running;
	public TextView m_Thread_Text;
	public Thread g_mainthread;
	public Matrix g_matrix;
	public AudioTrack g_mAudioTrack;
	public Runnable g_mAudio_Runable;
	public int scaler_width;
	public int scaler_height;
	public int output_width;
	public int output_height;
	private TextView m_txtView_NetStatus;
	public float g_scaleWidth;
	public float g_scaleHeight;
	public int g_m_nSID = -1;
	public int g_SID;
	public int g_is_config_done;
	public int g_nRDTIndex;
	public int m_bStoped = 1;
	public int m_nSearchDev = 10;
	public static final int STATUS_INIT_SEARCH_DEV = 10;
	public static final int TIMEOUT_sec_SEARCH_DEV = 20;
	public static final int COMMAPIS_INVALID_PARA = -1000;
	public static final int COMMAPIS_STOPPED      = -1001;
	public static final int MAXNUM_DO_INDEX = 8;
	public static final int MIN_BUF_RAND_SIZE = 10;
	public static final int MAX_BUF_RAND_SIZE = 829440;
	public static final int MIN_BUF_BASE_SIZE = 1;
	public static final int MAX_BUF_BASE_SIZE = 4097;
	public static final int UDP_HEAD = 251;
	public static final int MSG_SERVER_TO_CLIENT = 0x01;//service to client
	public static final int MSG_CLIENT_TO_SERVER = 0x02; //client to service
	public static final int MSG_S_TO_C_OK        = 0x01;//service send ok to clent
	public static final int MSG_S_TO_C_DATA      = 0x02;//server send video data to client
	public static final int MSG_S_TO_C_CHECK     = 0x03;//server send check msg to client
	public static final int MSG_S_TO_C_NO_USER   = 0x04;
	public static final int MSG_S_TO_C_CHANNEL_CLOSE      = 0x05;
	public static final int MSG_S_TO_C_SERVER_CLOSE   = 0x06;
	public static final int MSG_S_TO_C_LOGIN_OK   = 0x07;
	public static final int MSG_S_TO_C_CHECK_TIME = 0x08;
	
	public static final int MSG_C_TO_S_LOGIN      = 0x01;//client login to server
	public static final int MSG_C_TO_S_LOGOUT     = 0x02;//client logout to server
	public static final int MSG_C_TO_S_OK         = 0x03;//client send ok to server
	public static final int MSG_C_TO_S_ERROR      = 0x04;//client send error to server
	public static final int MSG_C_TO_S_CHECK_OK   = 0x05;
	public static final int MSG_C_TO_S_CHECK_TIME = 0x06;
	public static final int MSG_C_TO_S_CLIENT_CLOSE       = 0x07;
	public static final int MSG_C_TO_S_CHANNEL_CLOSE      = 0x09;
	
	public static final int READ_DATA_SIZE = 10240;
	public static final int READ_BUF_SIZE  = 51200;
	public static final int mAudioFrequency    = 8000;
	public static final int mAudioChannel      = 1;
	public static final int mAudioSampBit      = 8;
	
	/**
	 * Takes each raw read; it holds READ_BUF_SIZE (51200) bytes, though each read requests only
	 * READ_DATA_SIZE (10240).
	 */
	public byte[] g_p2p_recv_buf = new byte[READ_BUF_SIZE];
	/**
	 * The native decoder writes decoded audio here, and the loop writes its first 396 bytes to the
	 * AudioTrack for each finished audio frame.
	 */
	public byte[] g_p2p_Audio_buf = new byte[1188];
	public byte[] szSendBuffer;
	/**
	 * Carries the read length both ways: it is set to the requested size before
	 * native_COM_TCP_Read and holds the bytes actually read afterwards, and Decoder_data_Thread
	 * uses it as the packet length.
	 */
	public int[] refBufMaxSize = new int[1];
	public int[] g_image_buf = new int[76800];
	/**
	 * The native decoder sets these to 1 when a whole video or audio frame is ready, and the loop
	 * clears them after handling it.
	 */
	public int[] g_videoframe_done = new int[1];
	public int[] g_audioframe_done = new int[1];
    /**
     * A negative g_v_offset marks a decode error, and a nonzero g_video_data_offset means buffered
     * data is still pending, so the loop decodes again without reading.
     */
    public int[] g_v_offset = new int[1];
    public int[] g_video_data_offset = new int[1];
    
  /**
   * 0 means idle, 1 means the receive thread is live and 2 means it has shut the native receiver
   * down; the Back button on the UI thread polls it, hence volatile.
   */
  public volatile int g_exit_done = 0;
  /**
   * Counts consecutive failed TCP reads; each decode with a nonnegative length resets it.
   */
  public int g_retry_cnt = 0;
  public int g_read_length = 0;
  
  /**
   * Read timeout passed to the native read: 1000 for the first read, 10 once a packet decodes, and
   * 40 after the TCP retry limit is hit.
   */
  public int g_Timeout_ms = 1000;
  public int g_offset = 0;
  final Handler g_ui_handler = new Handler();
  public ProgressBar m_show_bar; 
  
  public int g_mAudio_inBufSize = 0;
  /**
   * Is 0 before any audio, 1 after the first audio write and 2 once play() has started, so
   * playback begins on the second frame with two frames already buffered.
   */
  public int g_Audio_cnt = 0;
  
  /**
   * Stays 1 until the first frame is shown; show_cam_image then hides the progress bar and
   * switches the status text once.
   */
  public int g_pro_running = 1;//第一次初始化
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.cam_show_form);
		intent = getIntent();
    find_view();
    g_pro_running = 1;//初始化
    m_show_bar.setVisibility(View.VISIBLE);//显示
    get_cam_name();
    refresh_cam_name();
    
		// Created on the UI thread so the background thread can reach the views: message 0 closes
		// the activity after a failed connect, and message 1 shows the playing status.
		msg_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
          case 0:
          {
         	  Log.v("Cam_Show","Msg.what=" + msg.what);
         	  cam_show.this.setResult(RESULT_OK,intent);	
         	  cam_show.this.finish();
         	}   
          break;
          case 1:
          {
         	  m_txtView_NetStatus.setText(R.string.CH_PLAY_string);
         	} 
          break;
         
				}
				super.handleMessage(msg);
			}    	      
		};
		m_txtView_NetStatus.setText(getResources().getString(R.string.CH_LINK_string));
		// Set before the thread starts, so a Back press during the connect takes the abort path.
		goal_value.g_connecting = 1;
	  m_Back_bu.setOnClickListener(new View.OnClickListener() {
     public void onClick(View v) {
     	 // While connecting, Back asks the native layer to abort and waits for the background
     	 // thread to clear g_connecting; it does not finish here and leaves that to the thread's
     	 // handling of the connect result.
     	 if(goal_value.g_connecting == 1)
     	 {
     	 	  goal_value.ffmpeg.native_COM_TCP_StopConnect(goal_value.g_select_serv_index);
     	 	  while(goal_value.g_connecting == 1);
     	 } else {
		     // Clearing the flag ends the receive loop, then this polls every millisecond until
		     // the thread reports 2 and resets it to 0; if g_exit_done is already 0 the wait is
		     // skipped.
		     if (goal_value.g_video_thread_running == 1) {
		     	  goal_value.g_video_thread_running = 0;
		         /*destroy the thread who device view*/
		         cam_show.this.sleep(1);
		         while(cam_show.this.g_exit_done !=0)
		         {
		        	   if(cam_show.this.g_exit_done == 2)
		        	   {
		        	       cam_show.this.g_exit_done = 0;
		        	       break;   
		        	   }
		        	   cam_show.this.sleep(1);
		         }	         
		         // Drops any queued frame or audio posts so nothing runs against the views after
		         // finish().
		         cam_show.this.g_ui_handler.removeCallbacks(cam_show.this.g_mUpdateResults);
		         cam_show.this.g_ui_handler.removeCallbacks(cam_show.this.g_mAudio_Runable);
		         Log.d("DD","g_mainthread  Destroy\n");
		     }		
		     cam_show.this.setResult(RESULT_OK,intent);	
		     cam_show.this.finish();	
		 }
      } 
	 });	
	  goal_value.g_video_thread_running = 1;
	  g_Frame_show_Form = (ImageView)findViewById(R.id.show_Form);
	  
    /*绘制图片*/
    output_width = 320;
    output_height = 240;
    output_width = 470;
    output_height = 320;
    scaler_width = 470;
    scaler_height = 320;
    // Its size matches what native_VA_Recv_Init is given, so native_Recv_Show_Image fills it
    // exactly.
    g_cam_bitmap = Bitmap.createBitmap(output_width, output_height,Bitmap.Config.ARGB_8888);
    g_Timeout_ms = 1000;
    
	  g_mainthread = new Thread(null,doBackgroundThreadProcessing,"Background");
    g_mainthread.start(); 
    	
	}
  /**
   * Runs on the UI thread through g_mUpdateResults: the first call hides the progress bar,
   * refreshes the name and sends message 1, and every call has native code draw the latest frame
   * into g_cam_bitmap before showing it.
   */
  public void show_cam_image()
  {
    	if(g_pro_running == 1)
    	{
    		  m_show_bar.setVisibility(View.GONE);//隐藏
    		  refresh_cam_name();
    	    msg_handler.sendEmptyMessage(1);
    	    g_pro_running = 0;
    	}
      goal_value.ffmpeg.native_Recv_Show_Image(g_cam_bitmap);
      g_Frame_show_Form.setImageBitmap(g_cam_bitmap);
  }
  /**
   * Stays null until the background thread connects.
   */
  public Runnable g_mUpdateResults;
  /* Closed by the Back key or the system: the thread stops, releasing its stream and sound. */
  @Override
  protected void onDestroy() {
      super.onDestroy();
      // Unlike the Back button, this does not wait for the thread to finish tearing down.
      if(goal_value.g_connecting == 1)
          goal_value.ffmpeg.native_COM_TCP_StopConnect(goal_value.g_select_serv_index);
      goal_value.g_video_thread_running = 0;
  }
  /**
   * Interruption is ignored, so the wait may end early.
   */
  protected void sleep(int mSecond) {  
  	try {
  		Thread.sleep(mSecond);
  	} catch (InterruptedException e) {
  	}
  }
  private Runnable doBackgroundThreadProcessing = new  Runnable() {
  	   public void run() {
  	   	   	int ret;   
  	   	    // Zero offsets make the first pass read a fresh packet, and g_exit_done 1 makes the
  	   	    // Back button wait for teardown.
  	   	    g_v_offset[0] = 0;
  	   	    g_video_data_offset[0] = 0;
  	   	    g_exit_done = 1;
  	   	  	Log.v("Thread","Thread Start!");
    	   	 g_retry_cnt = 0;	
    	   	 
    	   	 g_Audio_cnt = 0;
	  	     String m_IP_Address = "127.0.0.0";
         goal_value.g_ExternalIpAddress = m_IP_Address.getBytes();
         goal_value.g_connecting = 1; //表示连接中
         ret = goal_value.ffmpeg.native_COM_TCP_Connect(goal_value.g_select_serv_index,
                                                        goal_value.g_select_cam_ch_num,
                                                        goal_value.g_ExternalIpAddress);
         // Cleared whether the connect succeeded or not, which releases the Back button's wait.
         goal_value.g_connecting = 0;//去除连接中状态标志位
         // Only 1 counts as connected; any other result sends message 0 to close the activity.
         if(ret != 1)
         {
         	    goal_value.g_video_thread_running = 0;
         	    Log.v("Cam_Show","Time out");
         	    msg_handler.sendEmptyMessage(0);//超时--返回--界面
         	    return ;
         }    
         g_mUpdateResults = new  Runnable() {
  	   	   public void run() {
  	   	   	   
  	   	   	   cam_show.this.show_cam_image();
  	   	   	   
               if(g_exit_done == 2)
               	   g_exit_done = 0;
  	   	   }
         };    
  	 	 // 1 starts the receiver with the bitmap's size, and 0 means success.
  	 	 ret = goal_value.ffmpeg.native_VA_Recv_Init(1,goal_value.g_tcp_p2p_en,output_width,output_height);
  	 	 if(ret == 0)
  	 	 {
  	 	 	 

  	 	 	 // Minimum buffer for 8000 Hz mono 8-bit PCM; MODE_STREAM lets each write() add data
  	 	 	 // while the track plays.
  	 	 	 g_mAudio_inBufSize = AudioTrack.getMinBufferSize(mAudioFrequency, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
  	 	   g_mAudioTrack = new AudioTrack (AudioManager.STREAM_MUSIC, mAudioFrequency, 
	               											AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, g_mAudio_inBufSize , AudioTrack.MODE_STREAM);
         	
  	 	   while((goal_value.g_video_thread_running == 1)) {	
  	 	       /*处理数据接收*/
  	 	       if(g_video_data_offset[0] == 0)//接收数据包
  	 	       {
  	 	         /*接收数据包*/	
  	 	       	     g_read_length = READ_DATA_SIZE;
  	 	       	 // Reads only when the decoder has used up the last packet; Recv_Data_Thread
  	 	       	 // returns the native status, or -1 when zero bytes arrived.
  	 	       	 ret = Recv_Data_Thread();
  	 	       	 if(ret != 0)
  	 	       	 {
  	 	       	 	  // In P2P mode only a negative status ends the loop, and a positive one just
  	 	       	 	  // skips decoding this pass.
  	 	       	 	  if(goal_value.g_tcp_p2p_en == 1) //p2p端口
  	 	       	 	  {
	  	 	       	 	   if(ret<0)
	  	 	       	 	   {
	  	 	       	 	   	   Log.d("P2P","Recv  fail exit ret=" +ret);
	  	 	       	 	   	   break;
	  	 	       	 	   }
  	 	       	 	  }
  	 	       	 	  else
  	 	       	 	  {
  	 	       	 	  	  // The counter is checked before it grows, so the 101st consecutive
  	 	       	 	  	  // failure breaks the loop.
  	 	       	 	  	  if(g_retry_cnt == 100)
  	 	                {
  	 	                	  g_retry_cnt = 0;
  	 	                	  g_Timeout_ms = 40;
  	 	                	  Log.d("TCP","xxx fail exit ret=" +ret);
  	 	                	  break;
  	 	                } else {
  	 	                	  g_retry_cnt++;
  	 	                }
  	 	       	 	 }
  	 	       	 }
  	 	       } else
  	 	       	 	 ret = 0;
  	 	       	 	 
              /*解码数据包---------------*/
  	 	       if(ret == 0)
  	 	       {
  	 	          // With data pending, ret was forced to 0 above, so the same buffer is decoded
  	 	          // again without a new read.
  	 	          ret = Decoder_data_Thread();	    
  	 	          if(ret == 1)
  	 	          {
  	 	          	 // The flag is cleared after posting so the same frame is not posted again.
  	 	          	 if(g_videoframe_done[0] == 1)
  	 	          	 {
            	      /*显示画面*/
            	      g_ui_handler.post(g_mUpdateResults);
            	      g_videoframe_done[0] = 0;
            	    } 
            	    if(g_audioframe_done[0] == 1)
            	    {
            	    	     if(g_mAudioTrack != null)
          	           {
          	              g_mAudioTrack.write(g_p2p_Audio_buf,0,396);
          	              
          	              // Playback starts on the second audio frame: 0 becomes 1 on the first,
          	              // and play() runs on the second.
          	              if(g_Audio_cnt == 1)
          	              {
          	               	  g_mAudioTrack.play();
          	               	  g_Audio_cnt = 2;
          	              } else if(g_Audio_cnt == 0)
          	              	  g_Audio_cnt++;
          	           }
								 	  g_ui_handler.post(g_mAudio_Runable);
            	            	      
            	       g_audioframe_done[0] = 0;	
            	    } 	  	 	            	       	  	 	               
  	 	          }
  	 	       }
       }	
       // 0 shuts the native receiver down.
       goal_value.ffmpeg.native_VA_Recv_Init(0,goal_value.g_tcp_p2p_en,0,0);
   	 	 // Tells the Back button's wait loop that teardown has been reached.
   	 	 g_exit_done = 2;
       if(g_mAudioTrack != null)
       {
         g_mAudioTrack.stop();
         g_mAudioTrack.release();
           
       }
          Log.d("DD","Thread  Exit");
          // ret is nonzero after any loop pass, since a pass ends with a nonzero read status or a
          // decoder result of 1 or -1; it stays 0 only if the loop body never ran.
          if(ret != 0)
          {
      	     g_ui_handler.removeCallbacks(g_mUpdateResults);
      	     goal_value.g_video_thread_running = 0; 	 	   	   	   
             cam_show.this.setResult(RESULT_OK,intent);	
             cam_show.this.finish();		  	 	    
          }
  	 	} else  
  	 	{
  	 		     // Receiver init failed, so the activity closes without streaming.
  	 		     cam_show.this.setResult(RESULT_OK,intent);	
  	 		     goal_value.g_video_thread_running = 0;
             cam_show.this.finish();
  	 	}
  	 }  
  	        
  };
    
  /**
   * Returns 1 when a packet of nonnegative length was given to the native decoder without error,
   * and -1 when the length is negative or g_v_offset comes back negative.
   */
  public int Decoder_data_Thread()
  {
  	  int ret = -1;
      int len = refBufMaxSize[0];
      if(len >= 0)
      {	      	
      	  // After the first decoded packet the 1000 ms start timeout drops to 10; 40 is at most
      	  // 100 and stays.
      	  if(g_Timeout_ms > 100)
      	      g_Timeout_ms = 10;
          g_retry_cnt = 0;
          if(g_video_data_offset[0] == 0)
          {
             goal_value.ffmpeg.native_VA_Recv_data(g_p2p_recv_buf,len,g_p2p_Audio_buf,g_v_offset,g_video_data_offset,g_videoframe_done,g_audioframe_done);  
             if(g_v_offset[0] < 0)
             {
           	     g_v_offset[0] = 0;
           	     return -1;
             }
          }else
          {
          	  // When continuing pending data, g_v_offset restarts at 0 before the native call
          	  // updates the offsets and frame flags.
          	  g_v_offset[0] = 0;
          	  Log.d("P2P---","native_VA_Recv_data [" +len + "]-[" + g_v_offset[0] + "]["+g_video_data_offset[0]+"]");
             goal_value.ffmpeg.native_VA_Recv_data(g_p2p_recv_buf,len,g_p2p_Audio_buf,g_v_offset,g_video_data_offset,g_videoframe_done,g_audioframe_done);
             if(g_v_offset[0] < 0)
             {
           	     g_v_offset[0] = 0;
           	     return -1;
             }  
          }
          ret = 1;  
      }   
      return ret;
  } 
  public int Recv_Data_Thread()
  {
  	  int ret = 0;

      // Returns 0 without reading when g_read_length is 0.
      if(g_read_length != 0)	
      {
          refBufMaxSize[0] = g_read_length;
          ret = goal_value.ffmpeg.native_COM_TCP_Read(goal_value.g_select_serv_index,g_p2p_recv_buf,refBufMaxSize,g_Timeout_ms);
          if(refBufMaxSize[0] == 0)
          	ret = -1;
      } 
      return ret;     
  } 
  /*获取栏目名*/
  private void get_cam_name()
  {
 	    int index = goal_value.g_select_serv_index;
 	    int cam_index = goal_value.g_select_cam_ch_num;
 	    // native_Get_Curr_Cam_Ch_Name fills a 17-byte buffer, which goal_value.gb2312toUTF turns
 	    // into the label text.
 	    byte[] cam_name = new byte[17];
 	    goal_value.ffmpeg.native_Get_Curr_Cam_Ch_Name(index,cam_index,cam_name);
 	    m_str_cam_name = goal_value.gb2312toUTF(cam_name);
  }
  /*刷新栏目*/
  private void refresh_cam_name()
  {
      this.m_Ch_Name.setText(this.m_str_cam_name);
  }
  /**
   * Must run before any view is touched; onCreate calls it first.
   */
  private void find_view()
  {
      m_Back_bu = (Button)findViewById(R.id.camshow_back_bu);
      m_Ch_Name = (TextView)findViewById(R.id.cam_ch_text);
    	m_txtView_NetStatus = (TextView)findViewById(R.id.textViewNetStatus);
    	m_show_bar = (ProgressBar)findViewById(R.id.probar);
  }
}
