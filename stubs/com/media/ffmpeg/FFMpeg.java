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

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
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

	/* Four-pane view: one stream a pane 0..3, each read by its own thread. */
	private final Feed[] m_panes = new Feed[4];

	public int native_CamConnect(int server, int camera, int form, int mode) {
		File cam = camera(server, camera);
		m_panes[form] = new Feed(cam);
		return cam == null ? 0 : 1;
	}

	/** Waits for the pane's next frame: 1 with status 12 (link OK), else 0 with status 25 (timeout) or 0 (ended). */
	public int native_GetCamRecvStatus(int server, int camera, int form, int[] status) {
		Feed pane = m_panes[form];
		byte[] frame = pane == null ? null : pane.next(Feed.FRAME_MS);
		if (frame != null)
			pane.pending = frame;
		status[0] = frame != null ? 12 : pane == null || pane.ended ? 0 : 25;
		return frame != null ? 1 : 0;
	}

	/** Draws the pane's pending frame into the bitmap at w x h: 0, or -1 when none is pending. */
	public int native_VideoDecoder(int server, int camera, int form, int w, int h, Bitmap bitmap) {
		Feed pane = m_panes[form];
		byte[] frame = pane == null ? null : pane.pending;
		if (frame == null)
			return -1;
		pane.pending = null;
		return draw(frame, bitmap, w, h);
	}

	/** Ends the pane's stream: a waiting native_GetCamRecvStatus returns at once. */
	public int native_SetVideoStreamDecoderEnd(int server, int camera, int form) {
		Feed pane = m_panes[form];
		if (pane != null)
			pane.end();
		return 0;
	}

	public int native_DisConnectCam(int server, int camera, int form) {
		native_SetVideoStreamDecoderEnd(server, camera, form);
		m_panes[form] = null;
		return 0;
	}

	/*
	 * Single camera: a byte stream of packets, 1 byte type ('V' video, 'A' audio), 4 bytes
	 * big-endian length, payload (a frame file's bytes, or AUDIO_BYTES of audio.pcm).
	 */
	private static final int CONNECT_MS = 1000, AUDIO_BYTES = 396;
	private volatile Feed m_connecting, m_tcp;
	private byte[] m_sound = new byte[0];
	private int m_soundPos;
	private ByteBuffer m_unread = ByteBuffer.allocate(0);
	private byte[] m_held = new byte[0];
	private Bitmap m_picture;

	/** 1 when the channel is online; an offline one never answers, so the connect times out: 0. */
	public int native_COM_TCP_Connect(int server, int channel, byte[] ip) {
		File cam = camera(server, channel);
		Feed feed = new Feed(cam);
		m_connecting = feed;
		try {
			if (feed.frames.length == 0) {
				feed.next(CONNECT_MS);
				return 0;
			}
			File sound = new File(cam, "audio.pcm");
			m_sound = sound.isFile() ? Files.readAllBytes(sound.toPath()) : new byte[0];
		} catch (IOException e) {
			return 0;
		} finally {
			m_connecting = null;
		}
		m_soundPos = 0;
		m_unread = ByteBuffer.allocate(0);
		m_tcp = feed;
		return 1;
	}

	public int native_COM_TCP_StopConnect(int server) {
		Feed feed = m_connecting;
		if (feed != null)
			feed.end();
		return 0;
	}

	/** init 1: prepares a w x h picture, 0; init 0: releases it. */
	public synchronized int native_VA_Recv_Init(int init, int p2p, int w, int h) {
		m_held = new byte[0];
		m_picture = init == 1 ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
		return 0;
	}

	/**
	 * Waits up to timeout_ms for bytes: copies at most len[0] of them, sets len[0] to the count and
	 * returns 0. Nothing came: 1, len untouched. Stream closed: len[0] = 0.
	 */
	public int native_COM_TCP_Read(int server, byte[] buf, int[] len, int timeout_ms) {
		Feed feed = m_tcp;
		if (!m_unread.hasRemaining() && feed != null && !feed.ended) {
			byte[] frame = feed.next(timeout_ms);
			if (frame == null && !feed.ended)
				return 1;
			if (frame != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				packet(out, 'V', frame);
				for (int i = 0; i < 2 && m_sound.length > 0; i++) {
					byte[] sound = new byte[AUDIO_BYTES];
					for (int k = 0; k < AUDIO_BYTES; k++)
						sound[k] = m_sound[m_soundPos++ % m_sound.length];
					packet(out, 'A', sound);
				}
				m_unread = ByteBuffer.wrap(out.toByteArray());
			}
		}
		int n = Math.min(len[0], m_unread.remaining());
		m_unread.get(buf, 0, n);
		len[0] = n;
		return 0;
	}

	/**
	 * Takes buf[0..len) when vdata_offset[0] is 0, then handles one whole packet: video into the
	 * picture (vdone[0] = 1), audio into audio (adone[0] = 1). vdata_offset[0] stays non-zero while
	 * another whole packet waits; a malformed packet sets v_offset[0] = -1.
	 */
	public synchronized int native_VA_Recv_data(byte[] buf, int len, byte[] audio, int[] v_offset,
			int[] vdata_offset, int[] vdone, int[] adone) {
		if (vdata_offset[0] == 0) {
			byte[] held = Arrays.copyOf(m_held, m_held.length + len);
			System.arraycopy(buf, 0, held, m_held.length, len);
			m_held = held;
		}
		int size = wholePacket();
		if (size == -2) {
			m_held = new byte[0];
			v_offset[0] = -1;
		} else if (size >= 0) {
			byte type = m_held[0];
			byte[] payload = Arrays.copyOfRange(m_held, 5, 5 + size);
			m_held = Arrays.copyOfRange(m_held, 5 + size, m_held.length);
			if (type == 'A') {
				System.arraycopy(payload, 0, audio, 0, Math.min(size, audio.length));
				adone[0] = 1;
			} else if (m_picture != null && draw(payload, m_picture, m_picture.getWidth(), m_picture.getHeight()) == 0)
				vdone[0] = 1;
			else
				v_offset[0] = -1;
		}
		vdata_offset[0] = wholePacket() >= 0 ? m_held.length : 0;
		return 0;
	}

	public synchronized int native_Recv_Show_Image(Bitmap bitmap) {
		if (m_picture == null)
			return -1;
		new Canvas(bitmap).drawBitmap(m_picture, 0, 0, null);
		return 0;
	}

	/** The payload size of the first held packet once all of it is here; -1 not yet, -2 malformed. */
	private int wholePacket() {
		if (m_held.length < 5)
			return -1;
		int size = ByteBuffer.wrap(m_held, 1, 4).getInt();
		if ((m_held[0] != 'V' && m_held[0] != 'A') || size < 0)
			return -2;
		return m_held.length - 5 >= size ? size : -1;
	}

	private static void packet(ByteArrayOutputStream out, char type, byte[] payload) {
		out.write(type);
		out.writeBytes(ByteBuffer.allocate(4).putInt(payload.length).array());
		out.writeBytes(payload);
	}

	/** Decodes an image file's bytes and draws it scaled to w x h into the bitmap: 0, or -1. */
	private static int draw(byte[] data, Bitmap into, int w, int h) {
		Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (frame == null)
			return -1;
		new Canvas(into).drawBitmap(frame, null, new Rect(0, 0, w, h), null);
		frame.recycle();
		return 0;
	}

	/** A channel's frames in name order, again and again, one due every FRAME_MS; none when offline. */
	private static class Feed {
		static final int FRAME_MS = 100;
		private final File[] frames;
		private int next;
		private long due = System.currentTimeMillis();
		volatile boolean ended;
		volatile byte[] pending;

		Feed(File camera) {
			File[] files = camera == null ? null
					: camera.listFiles((dir, name) -> name.endsWith(".png") || name.endsWith(".jpg"));
			frames = files == null ? new File[0] : files;
			Arrays.sort(frames);
		}

		/** Waits up to wait_ms for the next frame: its bytes, or null when it timed out or ended. */
		synchronized byte[] next(long wait_ms) {
			long now = System.currentTimeMillis(), end = now + wait_ms;
			while (!ended && now < end && (frames.length == 0 || now < due)) {
				try {
					wait(Math.min(end, frames.length == 0 ? end : due) - now);
				} catch (InterruptedException e) {
					return null;
				}
				now = System.currentTimeMillis();
			}
			if (ended || frames.length == 0 || now < due)
				return null;
			due = Math.max(due, now) + FRAME_MS;
			try {
				return Files.readAllBytes(frames[next++ % frames.length].toPath());
			} catch (IOException e) {
				return null;
			}
		}

		synchronized void end() {
			ended = true;
			notifyAll();
		}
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
