/*
 * An image view that, when the white-label setting is on, shows the app's drawable named
 * whitelabel and opens a web page tagged with the app's package on a tap. Every constructor runs
 * init, which reads the setting once to set the image. The tap handler reads the setting again on
 * each release.
 */
package com.cyveria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class WhiteLabel extends ImageView {
	private Context context;
	UserPreferences settings;

	public WhiteLabel(Context context) {
		super(context);
		init(context);
	}

	public WhiteLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WhiteLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

//==============================================================================================
//  Initialisation
//==============================================================================================
	private void init(Context context){
		this.context = context;
		settings = UserPreferences.getInstance(context);
		try{
			if(settings.isWhiteLabel()){
				// getIdentifier returns 0 when no such drawable exists, and
				// setBackgroundResource(0) then leaves no background.
				int imageRes = context.getResources().getIdentifier("whitelabel", "drawable", context.getPackageName());
				setBackgroundResource(imageRes);
				setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			final int action = ev.getAction();
			switch (action) {
				case MotionEvent.ACTION_UP: {
					// A finger lifted outside the view cancels the tap.
					if(settings.isWhiteLabel() && ev.getX() >= 0 && ev.getX() < getWidth() && ev.getY() >= 0 && ev.getY() < getHeight()){
						Intent browser = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.referralsdk.example/?utm_source="+context.getPackageName()));
						context.startActivity(browser);
					}
					break;
				}
				default:
					// unhandled event
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning true consumes every event, including ACTION_DOWN, so the view keeps receiving
		// the gesture and its ACTION_UP.
		return true;
	}

}
