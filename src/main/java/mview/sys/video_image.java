/*
 * Image view for one camera slot that draws a frame showing whether it is selected and reports
 * taps to its camp2p_show activity. Each touch-down toggles m_isActive and classifies the tap as
 * single or double from the click timestamps. It then posts CAM_ONE_CLICK or CAM_DOUBLE_CLICK to
 * activity.mHandler, with m_index under "value". onDraw reads m_isActive to choose a green or
 * white frame.
 */
package mview.sys;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class video_image extends ImageView {

	public int m_index= 0;
	public int m_Clickcount=0;
	public boolean m_isActive = false;
	public long m_ClickFirst  = 0;
	public long m_ClickSecond = 0;
	public static final  int CAM_ONE_CLICK   =  0;
	public static final  int CAM_DOUBLE_CLICK =  1;
	/**
	 * Must be set by the owner for taps to be posted; while null, taps still update the click
	 * state.
	 */
	public camp2p_show activity = null;
	public video_image(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	public video_image(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	/**
	 * Only this constructor installs the touch listener; views made through the attribute
	 * constructors get none.
	 */
	public video_image(Context context)
	{
		super(context);
		this.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
					case MotionEvent.ACTION_DOWN:
						boolean isDoubleClick = false;
						if(m_isActive){
							m_isActive = false ;
						}
						else
							m_isActive = true ;
						
						
		                // More than 1000 ms since the first tap starts a new sequence, and the
		                // zero start value makes the very first tap do so.
		                if((System.currentTimeMillis() - m_ClickFirst)>1000)
		                {
		                    m_Clickcount = 0;
		                }

		                m_Clickcount ++;
		                if(m_Clickcount == 1)
		                {
		                    m_ClickFirst = System.currentTimeMillis();
		                }
		                else if (m_Clickcount == 2)
		                {
		                    m_ClickSecond = System.currentTimeMillis();
		                   
		                    String logstr = ""+ (m_ClickSecond - m_ClickFirst);
		                    Log.v("----------", logstr);
		                    
		                    // Example: taps at 0 and 500 ms give a gap of 500, a double click.
		                    // Taps at 0 and 900 ms exceed 800, so the count resets and the second
		                    // tap is posted as single. The first tap of any pair is posted as
		                    // single.
		                    if( (m_ClickSecond - m_ClickFirst) <= 800)
		                    {
		                    	m_Clickcount = 0;
		                    	m_ClickFirst = 0;
		                    	m_ClickSecond= 0;
		                        Log.v("ddd", "double click");
		                        isDoubleClick = true;
		                    }
		                    else
		                    {
		                    	m_Clickcount = 0;
		                    }
		                }
		                else if(m_Clickcount > 2)
		                {
		                    m_Clickcount = 0;
		                }

		                if(activity != null)
		                {
		                	Message msg = new Message();
		                	Bundle bundle=new Bundle();
		                	bundle.putInt("value", m_index);
		                	if(isDoubleClick)
		                		msg.what = CAM_DOUBLE_CLICK;
		                	else
		                		msg.what = CAM_ONE_CLICK;
							msg.setData(bundle);
		                	activity.mHandler.sendMessage(msg);
		                }						
						
						break;
					default :
				}
				// Every event is consumed, including moves and ups.
				return true;
			}});
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);  

		Rect rec = canvas.getClipBounds();  
		
		
		// The clip's right and bottom edges are exclusive, so they move in one pixel to keep the
		// frame visible.
		rec.bottom--;  
		rec.right--;  
		  
		Paint paint = new Paint();  
		
		if(m_isActive){
			paint.setColor(Color.GREEN);
		}
		else
			paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);  
		paint.setStrokeWidth(2);
		canvas.drawRect(rec, paint);  			
	}	
}
