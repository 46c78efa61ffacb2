/*
 * Lists the camera channels of the server chosen in goal_value, reading the count and each name
 * from the native ffmpeg object, and goes to camp2p_show when a row, the back button or the Back
 * key is used. Each of these three paths first rewrites the goal_value status array for the four
 * display slots before starting camp2p_show. Only a row tap also records the chosen channel for
 * the current slot. The activity keeps no other state beyond its views and intents.
 */
package mview.sys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.media.ffmpeg.goal_value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class cam_list extends Activity {
	/**
	 * Rows built by getData; the adapter reads each map's title and img keys.
	 */
	private List<Map<String, Object>> mData;
	private Intent cam_show_intent;
	private Intent Camp2p_intent;
	private Button m_Back_bu;
	private ListView m_cam_list_view;
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cam_list_form);
		intent = this.getIntent();
		/* 获取控件 */
		m_Back_bu = (Button) findViewById(R.id.cam_back_bu);
		m_cam_list_view = (ListView) findViewById(R.id.cam_list_view);
		/* 注册按钮监听 */
		m_Back_bu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every other of the four slots whose status is 2 is moved to 3, while the current
				// slot keeps its status.
				for (int i = 0; i < 4; i++) {
					if (i != goal_value.m_Curr_ShowFormIndex) {
						if (goal_value.m_CurrCamConnectStatus[i] == 2)
							goal_value.m_CurrCamConnectStatus[i] = 3;
					}
				}
				Camp2p_intent = new Intent();
				Camp2p_intent.setClass(cam_list.this, camp2p_show.class);
				startActivity(Camp2p_intent);
				// finish closes this list so it is not left on the back stack under camp2p_show.
				finish();
			}
		});
		mData = getData();
		// 适配器
		SimpleAdapter adapter = new SimpleAdapter(this, mData,
				R.layout.vlist, // XML布局实现
				new String[] { "title", "img" }, new int[] { R.id.title,
						R.id.img });
		m_cam_list_view.setAdapter(adapter);
		toastShow();
		m_cam_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, // The AdapterView
															// where the click
															// happened
			View view, // The view within the AdapterView that was clicked
			int position, // The position of the view in the adapter
			long id // The row id of the item that was clicked
			) {
				goto_camp2p_show_form(position);
			}
		});

	}

	// Prepare some data to use in the list
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int index = goal_value.g_select_serv_index;
		goal_value.g_select_serv_cam_cnt = goal_value.ffmpeg
				.native_Get_Curr_Max_Cam_Cnt(index);
		// Buffer filled by the native call for each channel and then converted from GB2312 by
		// gb2312toUTF.
		byte[] cam_name = new byte[17];
		String cam_name_string;
		// The list position equals the channel number, which goto_camp2p_show_form relies on. A
		// count of zero or less gives an empty list.
		for (int i = 0; i < goal_value.g_select_serv_cam_cnt; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			goal_value.ffmpeg
					.native_Get_Curr_Cam_Ch_Name(index, i, cam_name);
			cam_name_string = goal_value.gb2312toUTF(cam_name);
			map.put("title", cam_name_string);
			map.put("info", "google 1");
			map.put("img", R.drawable.camlist);
			list.add(map);
		}
		return list;
	}

	/**
	 * Picking the channel already shown in the current slot turns status 2 into 3, and picking
	 * another channel turns 2 into 4. Status 0 becomes 1 in both cases, and other values stay. For
	 * example, if slot 1 shows channel 0 with status 2 and row 2 is tapped, slot 1 gets status 4,
	 * channel 2 and show status 1.
	 */
	public void goto_camp2p_show_form(int index) {
		goal_value.g_select_cam_ch_num = index;
		// 当前界面所显示的初始para
		int old_index = goal_value.m_ShowFormCamIndex[goal_value.m_Curr_ShowFormIndex];
		if (old_index == index) {
			// 当前界面状态控制
			if (goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] == 2)
				goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] = 3;
			else if (goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] == 0)
				goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] = 1;
		} else {
			// 当前界面状态控制
			if (goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] == 2)
				goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] = 4;
			else if (goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] == 0)
				goal_value.m_CurrCamConnectStatus[goal_value.m_Curr_ShowFormIndex] = 1;
		}
		// Same rule as the back button: other slots at status 2 go to 3.
		for (int i = 0; i < 4; i++) {
			if (i != goal_value.m_Curr_ShowFormIndex) {
				if (goal_value.m_CurrCamConnectStatus[i] == 2)
					goal_value.m_CurrCamConnectStatus[i] = 3;
			}
		}
		// Written only after the status checks, because they compare against the channel the slot
		// held before.
		goal_value.m_ShowFormCamIndex[goal_value.m_Curr_ShowFormIndex] = index;
		goal_value.m_ShowFormStatus[goal_value.m_Curr_ShowFormIndex] = 1;

		cam_show_intent = new Intent();
		cam_show_intent.setClass(cam_list.this, camp2p_show.class);
		startActivity(cam_show_intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of Back is handled here; repeats and other keys go to super.
		// This path starts camp2p_show without calling finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 响应事件
			for (int i = 0; i < 4; i++) {
				if (i != goal_value.m_Curr_ShowFormIndex) {
					if (goal_value.m_CurrCamConnectStatus[i] == 2)
						goal_value.m_CurrCamConnectStatus[i] = 3;
				}
			}
			cam_show_intent = new Intent();
			cam_show_intent.setClass(cam_list.this, camp2p_show.class);
			startActivity(cam_show_intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shown near the bottom centre, 10 pixels up, on create and again on every restart.
	 */
	private void toastShow() {
		Toast t1 = Toast.makeText(this, getString(R.string.CAM_TOAST_string),
				Toast.LENGTH_SHORT);
		t1.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 10);
		t1.show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		toastShow();
	}

}
