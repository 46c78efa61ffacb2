/*
 * Stand-in for the maker's JNI wrapper com.media.ffmpeg.FFMpeg (a native network client and ffmpeg
 * decoder), which can't be had. Behind it the DVR service and the DVRs are a data folder, the
 * system property dvr.data (default stubs/dvr):
 *   <dvr>/<user>/password                  first line: the account's password
 *   <dvr>/<user>/<server>/<camera>/        DVRs and their channels, in name order
 *   <camera>/*.png, *.jpg, audio.pcm       the channel's frames and its 8 kHz 8-bit mono sound
 * A channel with no frames is offline. Names go to the callers as GB2312, NUL-terminated.
 */
package com.media.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

public class FFMpeg {
	private static final Charset GB2312 = Charset.forName("GB2312");
	private final File root = new File(System.getProperty("dvr.data", "stubs/dvr"));
	private String m_user;
	private File[] m_servers = new File[0];

	public FFMpeg() throws FFMpegException {
	}

	/** 1 when the account exists and the password matches, else 0. */
	public int native_Login(int retry, String user, String password) {
		try {
			String saved = Files.readAllLines(new File(new File(root, user), "password").toPath()).get(0);
			if (!saved.equals(password))
				return 0;
		} catch (IOException | IndexOutOfBoundsException e) {
			return 0;
		}
		m_user = user;
		return 1;
	}

	/** The logged-in account's id: its position among the accounts. */
	public int native_GetCurr_UserId() {
		return Arrays.asList(list(root)).indexOf(new File(root, m_user));
	}

	/** Loads that account's DVRs: 1 when done. */
	public int native_GetDvrFromUser(int userId) {
		File[] users = list(root);
		if (userId < 0 || userId >= users.length)
			return 0;
		m_servers = list(users[userId]);
		return 1;
	}

	public int native_Get_Curr_Max_Serv_Cnt() {
		return m_servers.length;
	}

	public int native_Get_Curr_Serv_Name(int server, byte[] name) {
		return putName(m_servers[server].getName(), name);
	}

	public int native_Get_Curr_Max_Cam_Cnt(int server) {
		return list(m_servers[server]).length;
	}

	/** An unknown channel gets an empty name and -1. */
	public int native_Get_Curr_Cam_Ch_Name(int server, int channel, byte[] name) {
		File cam = camera(server, channel);
		return cam == null ? putName("", name) - 1 : putName(cam.getName(), name);
	}

	/* Four-pane view: not yet served. */
	public int native_CamConnect(int server, int camera, int form, int mode) {
		return 0;
	}

	public int native_GetCamRecvStatus(int server, int camera, int form, int[] status) {
		status[0] = 0;
		return 0;
	}

	public int native_VideoDecoder(int server, int camera, int form, int w, int h, android.graphics.Bitmap bitmap) {
		return -1;
	}

	public int native_SetVideoStreamDecoderEnd(int server, int camera, int form) {
		return 0;
	}

	public int native_DisConnectCam(int server, int camera, int form) {
		return 0;
	}

	/* Single camera: not yet served. */
	public int native_COM_TCP_Connect(int server, int channel, byte[] ip) {
		return 0;
	}

	public int native_COM_TCP_StopConnect(int server) {
		return 0;
	}

	public int native_VA_Recv_Init(int init, int p2p, int w, int h) {
		return -1;
	}

	public int native_COM_TCP_Read(int server, byte[] buf, int[] len, int timeout_ms) {
		len[0] = 0;
		return 0;
	}

	public int native_VA_Recv_data(byte[] buf, int len, byte[] audio, int[] v_offset, int[] vdata_offset,
			int[] vdone, int[] adone) {
		v_offset[0] = -1;
		return 0;
	}

	public int native_Recv_Show_Image(android.graphics.Bitmap bitmap) {
		return 0;
	}

	private File camera(int server, int channel) {
		File[] cams = list(m_servers[server]);
		return channel >= 0 && channel < cams.length ? cams[channel] : null;
	}

	/** The sub-folders in name order. */
	private static File[] list(File dir) {
		File[] dirs = dir.listFiles(File::isDirectory);
		if (dirs == null)
			return new File[0];
		Arrays.sort(dirs);
		return dirs;
	}

	/** GB2312, cut to fit whole characters before the NUL. */
	private static int putName(String name, byte[] buf) {
		byte[] b = name.getBytes(GB2312);
		int n = 0;
		while (n < b.length && n + (b[n] < 0 ? 2 : 1) < buf.length)
			n += b[n] < 0 ? 2 : 1;
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(b, 0, buf, 0, n);
		return n;
	}
}
