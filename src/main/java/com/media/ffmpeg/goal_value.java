package com.media.ffmpeg;

import java.nio.charset.Charset;

/**
 * The app's shared state: the one FFMpeg instance, the login and link flags, the chosen server and
 * camera, and the four display panes of camp2p_show.
 */
public class goal_value {
	public static FFMpeg ffmpeg = null;
	public static int g_Language = 0;//0 zh, 1 other
	public static int g_tcp_p2p_en = 0;//1 p2p
	public static int g_save_en = 1;//1 save user/password
	// Set and read across threads: cam_show's UI thread waits on them.
	public static volatile int g_connecting = 0;
	public static volatile int g_video_thread_running = 0;
	public static int g_curr_max_serv_num = 0;
	public static int g_select_serv_index = 0;
	public static int g_select_serv_cam_cnt = 0;
	public static int g_select_cam_ch_num = 0;
	public static byte[] g_ExternalIpAddress;
	/* 四个显示窗口 */
	public static int[] m_ShowFormStatus = new int[4];
	public static int[] m_ShowFormCamIndex = new int[4];
	public static int[] m_CurrCamConnectStatus = new int[4];
	public static int m_Curr_ShowFormIndex = 0;

	/** A NUL-terminated GB2312 buffer as a String. */
	public static String gb2312toUTF(byte[] buf) {
		int len = 0;
		while (len < buf.length && buf[len] != 0)
			len++;
		return new String(buf, 0, len, Charset.forName("GB2312"));
	}
}
