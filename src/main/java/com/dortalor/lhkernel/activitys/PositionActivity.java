/*
 * Lets the user set a horizontal position, stored under the KernelSettings key "X", by swiping on
 * a thin transparent strip that is added as an overlay window at the top of the screen. The
 * strip's touches go to a GestureDetector. A scroll that drifts less than 40 px sideways sets the
 * touch position, computes the offset fixX, sizes and places the board image, and only then
 * enables direct dragging on the touch area. Both paths turn a pixel x into a dp offset of the
 * board's left edge from the stored width "W". When the activity is destroyed, the overlay is
 * removed and fixX is saved.
 */
package com.dortalor.lhkernel.activitys;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.utils.KernelHelper;

public class PositionActivity extends Activity{



	private TextView infoText;
	private ImageView boardImage;
	private View touchLine;
	private RelativeLayout touchArea;
	/**
	 * Last touch position in view pixels, shared by the drag listener and the scroll handler.
	 */
	private int touchX =0;
	private int touchY = 0;

	View overlayView;

	/**
	 * Reused on each touch to read the current screen width for the info text.
	 */
	DisplayMetrics metrics = new DisplayMetrics();
	float density;
	GestureDetector gestureDetector;
	/**
	 * Board offset in dp. It starts from the stored "X" value and is written back when the
	 * activity is destroyed.
	 */
	int fixX = 0;


	/**
	 * Must run before addOverlay, because the overlay's touch listener calls the gestureDetector
	 * that is created here.
	 */
	private void initViews(){
		density = this.getResources().getDisplayMetrics().density;
		infoText = this.findViewById(this.getResources().getIdentifier("touch_text_info","id",this.getPackageName()));
		boardImage = this.findViewById(this.getResources().getIdentifier("touch_img_board","id",this.getPackageName()));
		touchLine = this.findViewById(this.getResources().getIdentifier("touch_line","id",this.getPackageName()));
		touchArea = this.findViewById(this.getResources().getIdentifier("area_touch","id",this.getPackageName()));
		gestureDetector = new GestureDetector(this,gestureListener);
	}

	// Adds a thin strip along the top of the screen whose touches are fed to the gesture detector
	private void addOverlay(){
		WindowManager mWinMgr = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		// From API 26 apps must use TYPE_APPLICATION_OVERLAY for overlay windows; earlier releases
		// use the older system window type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}  else {
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}


		params.gravity = Gravity.TOP ;
		// With NOT_TOUCH_MODAL, touches outside the strip pass to windows behind it. NOT_FOCUSABLE
		// keeps key input with the activity.
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		float scale = this.getResources().getDisplayMetrics().scaledDensity ; // instead of density

		// The height is 30 scaled pixels, so a scale of 3 gives a 90 px strip.
		params.height = (int)(30*scale);
		params.format = PixelFormat.TRANSPARENT;
		overlayView = new View(this);
		overlayView.setOnTouchListener(overlayTouchListener);
		mWinMgr.addView(overlayView, params);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("pixo_activity_position","layout",getPackageName()));
		initViews();
		fixX = KernelSettings.getScreenLightInt("X");

		addOverlay();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		WindowManager mWinMgr = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// The overlay was added through the window manager rather than the layout, so it must be
		// removed here or it would outlive the activity.
		mWinMgr.removeView(overlayView);
		// Keeps the stored value if no touch or scroll ever changed it.
		KernelSettings.setScreenLightString("X",String.valueOf(fixX));
	}

	/**
	 * This listener is attached to touchArea only after the first accepted scroll. It handles
	 * down, move and up events and ignores every other action.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if ((event.getAction()==MotionEvent.ACTION_UP)||
					(event.getAction()==MotionEvent.ACTION_DOWN)||
					(event.getAction()==MotionEvent.ACTION_MOVE))
			{
				touchX = (int)event.getX();
				touchY = (int)event.getY();



				touchLine.setX(touchX);
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;
				String sInfo = "x:"+touchX+"/變形"+KernelHelper.params.scaleX+"/density:"+density+"\nw:"+screenWidth;

				// The offset subtracts half the board width in pixels and converts the result to
				// dp. For example, with density 2, W=100 and touchX=500, the result is (500-100)/2
				// = 200 dp, which centres the board under the touch.
				fixX = Math.round(((touchX - Math.round(KernelSettings.getScreenLightInt("W")*density/2))/density));
				sInfo += "\n Fix:"+fixX;


				infoText.setText(sInfo);
				// Converts the dp offset back to pixels for the board's left edge: 400 px in the
				// example above.
				boardImage.setX(fixX * density);

				return true;
			}

			return false;
		}
	};

	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {


			// Only scrolls that stay nearly vertical count. For e1.x=300 and e2.x=320, the drift
			// of 20 is below 40, and touchX becomes the midpoint, 310.
			if(Math.abs(e2.getX() - e1.getX())<40){
				touchX = (int)((e1.getX()+e2.getX())/2);
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;
				String sInfo = "x:"+touchX+"/變形"+KernelHelper.params.scaleX+"/density:"+density+"\nw:"+screenWidth;

				fixX = Math.round(((touchX - Math.round(KernelSettings.getScreenLightInt("W")*density/2))/density));
				sInfo += "\n Fix:"+fixX;

				infoText.setText(sInfo);

				// The board is sized from the stored W and H in dp, converted to pixels, before it
				// is positioned and shown.
				boardImage.getLayoutParams().width = (int)(KernelSettings.getScreenLightInt("W")*density);
				boardImage.getLayoutParams().height = (int)(KernelSettings.getScreenLightInt("H")*density);
				boardImage.setX(fixX * density);
				boardImage.requestLayout();
				boardImage.setVisibility(View.VISIBLE);
				// Enables direct dragging on touchArea from now on.
				touchArea.setOnTouchListener(touchListener);

				touchLine.setX(touchX);
				touchLine.setVisibility(View.VISIBLE);

				return true;
			} else {
				// A scroll with too much sideways drift hides the board and is not consumed.
				boardImage.setVisibility(View.INVISIBLE);
				return false;
			}
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	};

	View.OnTouchListener overlayTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event is consumed by the strip and passed to the detector, so the detector
			// receives each complete touch sequence.
			gestureDetector.onTouchEvent(event);
			return true;
		}
	};
}
