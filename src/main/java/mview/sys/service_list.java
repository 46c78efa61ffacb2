/*
 * Lists the servers reported by the native layer and lets the user pick one or go back. onCreate
 * fills a SimpleAdapter from getData, which asks goal_value.ffmpeg for the server count and each
 * name. Tapping a row passes its position to goto_camp2p_show_form, which records the choice and
 * resets four view slots in shared goal_value state before opening camp2p_show. The back button
 * and the back key both open main_form.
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

public class service_list extends Activity 
{
	private ListView m_serv_list_view;
	private Button   m_Back_bu;
	/**
	 * Rows backing the adapter; each map holds a "title" string and an "img" drawable id, matching
	 * the keys in the adapter's from array.
	 */
	private List<Map<String, Object>> mData; 
	private Intent main_intent = null;
	private Intent cam_intent  = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_form);
		main_intent=this.getIntent();
		m_Back_bu = (Button)findViewById(R.id.back_bu);
		m_serv_list_view = (ListView)findViewById(R.id.serv_list_view);
		
		m_Back_bu.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Finishing after the start keeps this list off the back stack.
				main_intent = new Intent();
				main_intent.setClass(service_list.this, main_form.class);
				service_list.this.startActivity(main_intent);
				service_list.this.finish();
			}
		});
		
		mData = getData();  
		SimpleAdapter adapter = new SimpleAdapter(this, mData, R.layout.vlist,  
				new String[] {"title", "img"},  
				new int[] {R.id.title, R.id.img});  
		 m_serv_list_view.setAdapter(adapter);
		 
		 showToast();
		 
		 m_serv_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		 {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The row position equals the server index i from getData because rows are added in
				// that order.
				goto_camp2p_show_form(position);
			}
		});
	}
	
	private List<Map<String, Object>> getData()
	{  
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();  
		
		// The count is also stored in goal_value so other screens see the same total; a count of
		// zero gives an empty list.
		goal_value.g_curr_max_serv_num = goal_value.ffmpeg.native_Get_Curr_Max_Serv_Cnt();
		int serv_cnt = goal_value.g_curr_max_serv_num;
		
		// One buffer is reused for every server, and each native call fills it before conversion.
		byte[] server_name = new byte[32];
		
		for(int i =0;i<serv_cnt;i++)
		{  
			Map<String, Object> map = new HashMap<String, Object>();  
			
			goal_value.ffmpeg.native_Get_Curr_Serv_Name(i, server_name);
			String server_name_string= goal_value.gb2312toUTF(server_name);
			map.put("title", server_name_string);  
			map.put("img", R.drawable.data_server); 
			list.add(map);
		}  

		return list;  
	}
	
	public void goto_camp2p_show_form(int index)
	{
		// Example: picking row 2 sets the index to 2 and leaves status {1,0,0,0}, camera index
		// {0,1,2,3} and connection {1,0,0,0}, so only slot 0 starts shown and connected.
		goal_value.g_select_serv_index = index;
		// New arrays each time, so slot states from an earlier selection are dropped.
		goal_value.m_ShowFormStatus     = new int[4];
    	goal_value.m_ShowFormCamIndex   = new int[4];
    	goal_value.m_CurrCamConnectStatus = new int[4];

    	goal_value.m_Curr_ShowFormIndex = 0;
    	for(int i =0;i<4;i++)
    	{
    		goal_value.m_ShowFormStatus[i] = 0;
    		goal_value.m_ShowFormCamIndex[i]=i;
    		goal_value.m_CurrCamConnectStatus[i] = 0;
    	}		
    	
    	goal_value.m_CurrCamConnectStatus[0] = 1;
    	goal_value.m_ShowFormCamIndex[0] = 0;
    	goal_value.m_Curr_ShowFormIndex = 0;
    	goal_value.m_ShowFormStatus[0] = 1;
    	cam_intent = new Intent();
    	
		cam_intent.setClass(service_list.this, camp2p_show.class);
		service_list.this.startActivity(cam_intent);
		service_list.this.finish();				
	}
	
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first event of a held back key is handled, and returning true skips the default
		// handling, so this activity is not finished here, unlike with the back button.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getRepeatCount() == 0)) 
		{
			main_intent = new Intent();
			main_intent.setClass(service_list.this, main_form.class);
			service_list.this.startActivity(main_intent);
			return true;
		}
		else 
		{
			return super.onKeyDown(keyCode, event);// 处理其它事件
		}
	}	
	

	
	private void showToast()
	{
		String toast=this.getString(R.string.SERVER_TOAST_string);
		Toast t1 = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
		t1.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL, 0, 10);
		t1.show();			
	}  
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		showToast();
	}
}
