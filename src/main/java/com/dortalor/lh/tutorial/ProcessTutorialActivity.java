/*
 * Runs a three-page swipe tutorial with three indicator dots. On each settled page change it
 * animates the clips, clip board, hint board and arrows into that page's pose, and fades a bottom
 * button area in or out. onCreate binds views, reads layout values from preferences, wires
 * listeners and installs the pager adapter, in that order. Page changes go from the page-change
 * listener to updateDots, which saves the clips' resting Y values once and then calls animatePage.
 * animatePage records currentPage, which the animator listener reads to decide when the bottom
 * area is shown or hidden.
 */
package com.dortalor.lh.tutorial;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortalor.custom.ViewPagerCustomDuration;
import com.dortalor.custom.chart.DensityUtil;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.analysis.ProcessActivity;
import com.dortalor.lh.tutorial.adapter.TutorialPagerAdapter;
import com.dortalor.lh.tutorial.fragment.ProcessTutorialFragment;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessTutorialActivity extends BasicActivity
{
	private ViewPagerCustomDuration viewPager;
	
	//Dot
	private ImageView dotOne;
	private ImageView dotTwo;
	private ImageView dotThree;
	
	private Button nextButton;
	private RelativeLayout btnCancelLayout;
	private RelativeLayout bottomArea;
	
	private RelativeLayout hintBoardArea;
	private ImageView clipUp;
	private ImageView clipDown;
	private ImageView clipBoard;
	
	private ImageView hintBoard;
	private ImageView hintBoardArrow;
	private ImageView clipBoardArrow;
	
	private Context context;
	
	//Clip positions
	private float clipUpStartY = 0;
	/**
	 * Resting Y values filled in by savePositions. animatePage compares a clip's live Y against
	 * them with exact equality, so a clip still moving between poses matches none of them and is
	 * left alone.
	 */
	private float clipUpShiftedY = 0;
	private float clipUpFinalY = 0;
	private float clipDownStartY = 0;
	private float clipDownShiftedY = 0;
	
	//Clip Y position offset
	private float clipUpOffset = 0;
	/**
	 * Dip distances chosen by initLayout from the screen width. clipUp moves by clipUpOffset
	 * between start and shifted and by clipDownOffset between shifted and final; clipDown moves by
	 * clipDownOffset.
	 */
	private float clipDownOffset = 0;
	
	/**
	 * Set by savePositions so the resting positions are captured only once, on the first page
	 * change.
	 */
	private boolean positionsSaved = false;
	
	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				// No break follows startActivity, so a tap on next also runs finish() below,
				// closing this tutorial after ProcessActivity is started.
				case R.id.process_tutorial_btn_next:
					Intent i = new Intent();
					i.setClass(ProcessTutorialActivity.this, ProcessActivity.class);
					startActivity(i);
					
				case R.id.process_tutorial_lay_btn_cancel:
					finish();
				default:
					break;
			}

		}
	};
	
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		
		@Override
		public void onPageSelected(int position)
		{
			// Paging is switched off here and back on only when the scroll state returns to idle.
			// While it is off this branch is skipped, so dots and animations update once per
			// settled transition.
			if (viewPager.getPagingEnabled())
			{
				viewPager.setPagingEnabled(false);
				updateDots(position);
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}
		
		@Override
		public void onPageScrollStateChanged(int state)
		{
			if (state==ViewPagerCustomDuration.SCROLL_STATE_IDLE)
			{
				viewPager.setPagingEnabled(true);
			}
		}
	};
	
	private int currentPage = 0;
	Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
	{
		
		@Override
		public void onAnimationStart(Animator arg0)
		{
			// Page 2 loads the fade-in set, so the bottom area is made visible before it fades in.
			// Page 1 loads the fade-out set and hides the area only once that fade ends. Page 0
			// runs no set, so the area is not touched.
			if (currentPage == 2)
			{
				bottomArea.setVisibility(View.VISIBLE);
			}

		}
		
		@Override
		public void onAnimationRepeat(Animator arg0)
		{
		}
		
		@Override
		public void onAnimationEnd(Animator arg0)
		{
			if(currentPage == 1)
			{
				bottomArea.setVisibility(View.INVISIBLE);
			}

		}
		
		@Override
		public void onAnimationCancel(Animator arg0)
		{
		}
	};
	
	private void updateDots(int position)
	{
		// Positions are saved lazily on the first page change rather than in onCreate, where the
		// views have not yet been laid out.
		if(!positionsSaved)
		{
			savePositions();
		}
		
		// Any position outside 0 to 2 is treated like the first page.
		switch (position)
		{
			case 0:
				animatePage(0);
				dotOne.setBackgroundResource(R.drawable.login_scroll_dot_select);
				dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				dotThree.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				break;
			case 1:
				animatePage(1);
				dotOne.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_select);
				dotThree.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				break;
			case 2:
				animatePage(2);
				dotOne.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				dotThree.setBackgroundResource(R.drawable.login_scroll_dot_select);
				break;
			default:
				animatePage(0);
				dotOne.setBackgroundResource(R.drawable.login_scroll_dot_select);
				dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				dotThree.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
				break;
		}
	}
	
	
	private void animatePage(int page)
	{
		// Stored before any animator starts, because animatorListener reads it when the
		// bottom-area set begins and ends.
		currentPage = page;
		AnimatorSet set = null;
		switch (page)
		{
			case 0:
				//Clip animation
				if(clipUp.getY() == clipUpShiftedY)
				{
					// Page 0 pose: clipUp returns from shifted to start, clipDown shrinks to 0.8
					// at half alpha, both arrows and the hint board fade out, and the clip board
					// returns to full alpha. Each step runs only if the view is in the pose it is
					// animated from.
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipUp, "Y", clipUp.getY(), clipUp.getY() - DensityUtil.dipToPx(context, clipUpOffset));
					alpha.setDuration(300);
					alpha.start();
				}
				if (clipDown.getScaleX() == 1.0f && clipDown.getScaleY() == 1.0f)
				{
					ObjectAnimator  scaleX = ObjectAnimator.ofFloat(clipDown, "scaleX", 1.0f, 0.8f);
					ObjectAnimator  scaleY = ObjectAnimator.ofFloat(clipDown, "scaleY", 1.0f, 0.8f);
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipDown, "alpha", 1.0f ,0.5f);
					scaleX.setDuration(300);
					scaleY.setDuration(300);
					alpha.setDuration(300);
					scaleX.start();
					scaleY.start();
					alpha.start();
				}
				
				if (hintBoardArrow.getAlpha() == 1.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(hintBoardArrow, "alpha", 1.0f, 0.0f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				if (hintBoard.getAlpha() == 0.5)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(hintBoard, "alpha", 0.5f, 0.0f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				if (clipBoardArrow.getAlpha() == 1.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipBoardArrow, "alpha", 1.0f, 0.0f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				if (clipBoard.getAlpha() == 0.5f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipBoard, "alpha", 0.5f, 1.0f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				return;
			case 1:
				//Clip animation
				if(clipUp.getY() == clipUpStartY)
				{
					// Coming from page 0, clipUp moves down from start to shifted by clipUpOffset.
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipUp, "Y", clipUp.getY(), clipUp.getY() + DensityUtil.dipToPx(context, clipUpOffset));
					alpha.setDuration(300);
					alpha.start();
				}
				else if (clipUp.getY() == clipUpFinalY)
				{
					// Coming from page 2, clipUp moves back up from final to shifted by
					// clipDownOffset, the same distance page 2 added.
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipUp, "Y", clipUp.getY(), clipUp.getY() - DensityUtil.dipToPx(context, clipDownOffset));
					alpha.setDuration(300);
					alpha.start();
				}
				
				// Undoes page 2's move, bringing clipDown from shifted back to start.
				if(clipDown.getY() == clipDownShiftedY )
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipDown, "Y", clipDown.getY(), clipDown.getY() - DensityUtil.dipToPx(context, clipDownOffset));
					alpha.setDuration(300);
					alpha.start();
				}
				if (clipDown.getScaleX() == 0.8f && clipDown.getScaleY() == 0.8f)
				{
					ObjectAnimator  scaleX = ObjectAnimator.ofFloat(clipDown, "scaleX", 0.8f, 1.0f);
					ObjectAnimator  scaleY = ObjectAnimator.ofFloat(clipDown, "scaleY", 0.8f, 1.0f);
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipDown, "alpha", 0.5f ,1.0f);
					scaleX.setDuration(300);
					scaleY.setDuration(300);
					alpha.setDuration(300);
					scaleX.start();
					scaleY.start();
					alpha.start();
				}
				
				if (clipBoard.getAlpha() == 1.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipBoard, "alpha", 1.0f, 0.5f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				if (clipBoardArrow.getAlpha() == 0.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipBoardArrow, "alpha", 0.0f, 1.0f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				if (hintBoardArrow.getAlpha() == 0.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(hintBoardArrow, "alpha", 0.0f, 1.0f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				// The hint board reaches half alpha from either neighbour: fully hidden after page
				// 0 or fully shown after page 2.
				if (hintBoard.getAlpha() == 0.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(hintBoard, "alpha", 0.0f, 0.5f);
					alpha.setDuration(300);
					alpha.start();
				}
				else if (hintBoard.getAlpha() == 1.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(hintBoard, "alpha", 1.0f, 0.5f);
					alpha.setDuration(300);
					alpha.start();
				}
				
				// Only pages 1 and 2 load a set for the bottom area; page 0 returns before the set
				// is used.
				set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.process_bottom_anim_fade_out);
				break;
			case 2:
				//Clip animation
				if (clipUp.getY() == clipUpShiftedY)
				{
					// Page 2 pose: clipUp goes from shifted to final, clipDown from start to
					// shifted, the clip board goes to full alpha and the hint board to full alpha.
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipUp, "Y", clipUp.getY(), clipUp.getY() + DensityUtil.dipToPx(context, clipDownOffset));
					alpha.setDuration(300);
					alpha.start();
				}

				if (clipDown.getY() == clipDownStartY)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipDown, "Y", clipDown.getY(), clipDown.getY() + DensityUtil.dipToPx(context, clipDownOffset));
					alpha.setDuration(300);
					alpha.start();
				}

				// Any alpha below 1 triggers this, but the animation always starts from 0.5 rather
				// than from the current alpha.
				if (clipBoard.getAlpha() < 1.0f)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(clipBoard, "alpha", 0.5f, 1.0f);
					alpha.setDuration(300);
					alpha.start();
				}

				if (hintBoard.getAlpha() == 0.5)
				{
					ObjectAnimator  alpha = ObjectAnimator.ofFloat(hintBoard, "alpha", 0.5f, 1.0f);
					alpha.setDuration(300);
					alpha.start();
				}

				set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.process_bottom_anim_fade_in);
				break;
			default:
				return;
		}
		// The inflated set is aimed at bottomArea, and its listener toggles that area's visibility
		// around the fade.
		set.addListener(animatorListener);
		set.setTarget(bottomArea);
		set.start();
	}
	
	
	private void bindViews()
	{
		context = this;
		viewPager = (ViewPagerCustomDuration)findViewById(R.id.process_tutorial_viewpager);
		dotOne = (ImageView)findViewById(R.id.process_tutorial_dot_one);
		dotTwo = (ImageView)findViewById(R.id.process_tutorial_dot_two);
		dotThree = (ImageView)findViewById(R.id.process_tutorial_dot_three);
		nextButton = (Button)findViewById(R.id.process_tutorial_btn_next);
		btnCancelLayout = (RelativeLayout)findViewById(R.id.process_tutorial_lay_btn_cancel);
		bottomArea = (RelativeLayout) findViewById(R.id.process_tutorial_lay_btn_bottom_area);
		hintBoardArea = (RelativeLayout) findViewById(R.id.process_tutorial_img_hint_board_area);
		clipUp = (ImageView)findViewById(R.id.process_tutorial_img_clip_up);
		clipDown = (ImageView)findViewById(R.id.process_tutorial_img_clip_down);
		clipBoard = (ImageView) findViewById(R.id.process_tutorial_img_clip_board);
		hintBoard = (ImageView)findViewById(R.id.process_tutorial_img_hint_board);
		hintBoardArrow = (ImageView) findViewById(R.id.process_tutorial_img_hint_board_arrow);
		clipBoardArrow = (ImageView) findViewById(R.id.process_tutorial_img_clip_board_arrow);
	}
	
	private void initLayout()
	{
		// Clears the tutorial-process-again preference as soon as the tutorial is shown.
		AppPrefs.setTutorialProcessAgain(context, false);
		
		//Get board position
		try
		{
			// The stored x is in density-independent units and is multiplied by density to place
			// the hint board area. With x of 20 and density 2.0, setX receives 40. If the text is
			// not valid JSON or has no "x", the JSONException is printed and the area keeps its
			// layout position.
			float dpi = this.getResources().getDisplayMetrics().density;
			JSONObject jsonObj = new JSONObject(AppPrefs.getDeviceSupportBoardJson(context, ""));
			int boardPositionX = Integer.valueOf(jsonObj.getString("x"));
			hintBoardArea.setX(boardPositionX * dpi);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// Narrow screens get shorter clip travel. A 320 dp wide screen gets 80 and 56; a 360 dp
		// screen gets 100 and 70.
		if (AppHelper.getScreenWidthDp(context) <= 320)
		{
			clipUpOffset = 80.0f;
			clipDownOffset = 56.0f;
		}
		else
		{
			clipUpOffset = 100.0f;
			clipDownOffset = 70.0f;
		}
	}
	
	private void savePositions()
	{
		positionsSaved = true;
		clipUpStartY = clipUp.getY();
		// With offsets of 100 and 70, shifted is start plus dipToPx(100), final is shifted plus
		// dipToPx(70), and clipDown's shifted Y is its start plus dipToPx(70).
		clipUpShiftedY = clipUpStartY + DensityUtil.dipToPx(context, clipUpOffset);
		clipUpFinalY = clipUpShiftedY + DensityUtil.dipToPx(context, clipDownOffset);
		
		clipDownStartY = clipDown.getY();
		clipDownShiftedY = clipDownStartY + DensityUtil.dipToPx(context, clipDownOffset);
	}
	
	private void bindListeners()
	{
		viewPager.addOnPageChangeListener(pageChangeListener);
		nextButton.setOnClickListener(clickListener);
		btnCancelLayout.setOnClickListener(clickListener);
	}
	
	private void setupViewPager()
	{
		List<Fragment> frgs = createFragments();
		TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager(), frgs);
		viewPager.setAdapter(adapter);
	}
	
	private List<Fragment> createFragments()
	{
		List<Fragment> frgs = new ArrayList<Fragment>();
		// Three steps to match the three dots; positions 0, 1 and 2 map to steps "1", "2" and "3".
		ProcessTutorialFragment step1Fragment = ProcessTutorialFragment.newInstance("1");
		ProcessTutorialFragment step2Fragment = ProcessTutorialFragment.newInstance("2");
		ProcessTutorialFragment step3Fragment = ProcessTutorialFragment.newInstance("3");
		frgs.add(step1Fragment);
		frgs.add(step2Fragment);
		frgs.add(step3Fragment);
		return frgs;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both the no-title request and the fullscreen flags are set before setContentView, as
		// requestWindowFeature must precede adding content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_process_tutorial_contain);
		// bindViews must run first: it sets context and the view fields that initLayout and
		// bindListeners use.
		bindViews();
		initLayout();
		bindListeners();
		setupViewPager();
	}
}
