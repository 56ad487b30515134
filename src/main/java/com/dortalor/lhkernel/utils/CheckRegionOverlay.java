/*
 * Positions camera-overlay views from OpenCV rectangles and decides whether a tracked position,
 * plus the angle in KernelHelper.params.lastOffset, sits in a central target cell around (centerX,
 * centerY). A frame runs updateCheck, then rectToBounds, layoutCheckBox, chooseRegion and
 * applyRegion, which sets colours and visibility through animateCheck and playBeep. All state is
 * static and shared between calls: isIdle picks the cell size and angle tolerance for the next
 * frame, while soundPlayed, frameCount, scale and the animation flags carry what happened in
 * earlier frames. smoothPosition keeps its own running average, and every layout method expects at
 * least four views in layoutItems.
 */
package com.dortalor.lhkernel.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortalor.lh.R;
import com.dortalor.lhkernel.camera.KernelSettings;

import org.opencv.core.Rect;

public class CheckRegionOverlay {

    /**
     * Cell side lengths in pixels; chooseRegion uses the small one while idle, so the target grows
     * once it has been reached.
     */
    private static final int DEFAULT_CHECK_BOX_SIZE = 40;
    private static final int DEFAULT_CHECK_BOX_SIZE_SMALL = 30;
    /**
     * Largest |angle| still counted as level in the centre cell: 3 while idle, 5 once inside.
     */
    private static final int DEFAULT_TOLERANCE = 5;
    private static final int DEFAULT_TOLERANCE_SMALL = 3;
    private static int centerX = 640;
    private static int centerY = 360;
    /**
     * True until the centre cell is hit and set back to true on any other outcome, so it gives the
     * grid a hysteresis between frames.
     */
    private static boolean isIdle = true;

    private static int pickBoxSize(boolean small) {
        return small ? DEFAULT_CHECK_BOX_SIZE_SMALL : DEFAULT_CHECK_BOX_SIZE;
    }

    /**
     * Mirrors rectToBounds with scales applied: with scaleX = scaleY = 1, (240, 125, 80, 50) gives
     * leftX 200 and topY 100, hence Rect(100, 200, 80, 50); w and h pass through unswapped.
     */
    public static Rect toRect(int x, int y, int w, int h) {
        int leftX = (int) (x - w * KernelHelper.params.scaleX / 2);
        int topY = (int) (y - h * KernelHelper.params.scaleY / 2);
        int width = (int) (h * KernelHelper.params.scaleX);
        int height = (int) (w * KernelHelper.params.scaleY);
        return new Rect((int) (topY / KernelHelper.params.scaleY), (int) (leftX / KernelHelper.params.scaleX), w, h);
    }

    private static boolean soundPlayed = false;

    /**
     * Loads the raw resource named "bee" by identifier; each player releases itself once playback
     * completes, so overlapping calls each own their own player.
     */
    private static void playBeep(Context mContext) {
        int identifier = mContext.getResources().getIdentifier("bee", "raw", mContext.getPackageName());
        MediaPlayer mp = MediaPlayer.create(mContext, identifier);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    private static boolean animateIn = true;
    private static boolean animateOut = true;

    /**
     * The two flags let each animation be attached only on the first call after a state change, so
     * repeated calls with the same value do nothing; both start true, so the very first call
     * animates either way.
     */
    public static void animateCheck(View view, boolean enabled) {
        if (enabled) {
            if (animateIn) {
                Animation animation = AnimationUtils.loadAnimation(KernelHelper.params.appContext, R.anim.kernel_check_sizein);
                view.setAnimation(animation);
                animateIn = false;
                animateOut = true;
            }
        } else {
            if (animateOut) {
                Animation animation = AnimationUtils.loadAnimation(KernelHelper.params.appContext, R.anim.kernel_check_sizeout);
                view.setAnimation(animation);
                animateIn = true;
                animateOut = false;
            }
        }
    }

    /**
     * Set by applyRegion after layoutCheckBox has already sized layoutItems[1], so the 0.96 shrink
     * only shows on the following frame.
     */
    public static float scale = 1;
    /**
     * Counts consecutive-style centre hits but is only cleared by reaching 5, not by leaving the
     * centre.
     */
    private static int frameCount = 0;

    private static void layoutCheckBox(ImageView targetView, int x, int y, int w, int h, double[] inRect, View[] layoutItems) {

        // Subtracts both scaled half sizes from each coordinate; with unit scales, centre (240,
        // 125) and w 80, h 50 give leftX 175 and topY 60.
        int leftX = (int) (x - w * KernelHelper.params.scaleX / 2 - h * KernelHelper.params.scaleY / 2);
        int topY = (int) (y - h * KernelHelper.params.scaleY / 2 - w * KernelHelper.params.scaleX / 2);
        int width = (int) (w * KernelHelper.params.scaleX);
        int height = (int) (h * KernelHelper.params.scaleY);
        targetView.setX(leftX);
        targetView.setY(topY);
        // Width and height are crossed here because the view is rotated by the angle on the next
        // lines.
        targetView.getLayoutParams().width = height;
        targetView.getLayoutParams().height = width;
        targetView.setRotation(-(float) KernelHelper.params.lastOffset);
        targetView.requestLayout();

        // The second item is placed from params.circleRect using the same formula, scaled by the
        // scale from the previous frame.
        int[] trect = CheckRegionOverlay.rectToBounds(KernelHelper.params.circleRect);
        leftX = (int) (trect[0] - trect[2] * KernelHelper.params.scaleX / 2 - trect[3] * KernelHelper.params.scaleY / 2);
        topY = (int) (trect[1] - trect[3] * KernelHelper.params.scaleY / 2 - trect[2] * KernelHelper.params.scaleX / 2);
        width = (int) (trect[2] * KernelHelper.params.scaleX * scale);
        height = (int) (trect[3] * KernelHelper.params.scaleY * scale);

        // Shifted left by sampleCount pixels at scaleX and down by 3.5 dp converted with the
        // screen density.
        layoutItems[1].setX(leftX - KernelHelper.params.sampleCount*KernelHelper.params.scaleX);
        layoutItems[1].setY(topY + 3.5f * KernelHelper.params.appContext.getResources().getDisplayMetrics().density);
        layoutItems[1].getLayoutParams().width = height;
        layoutItems[1].getLayoutParams().height = width;
        // Region selection runs after layout, so colour and visibility follow the newly placed
        // views.
        CheckRegionOverlay.chooseRegion(targetView, inRect, layoutItems);
    }

    /**
     * rect must hold at least the x and y of the tracked position at indexes 0 and 1; inRect only
     * drives placement.
     */
    public static void updateCheck(ImageView targetView, Rect inRect, double[] rect, View[] layoutItems) {
        int[] rvalues = rectToBounds(inRect);
        layoutCheckBox(targetView, rvalues[0], rvalues[1], rvalues[2], rvalues[3], rect, layoutItems);
    }

    // Picks one of nine cells around (centerX, centerY) from the tracked position
    private static void chooseRegion(ImageView targetView, double[] regionInRange, View[] layoutItems) {
        // Coordinates and angle are truncated to int, so a z of 0.9 becomes 0 and counts as level.
        int x = (int) regionInRange[0];
        int y = (int) regionInRange[1];
        int z = (int) KernelHelper.params.lastOffset;
        int[] region;
        // isIdle true selects 30: columns then split at centerX-60, -15, +15 and +45, rows at
        // centerY-45, -15, +15 and +45, using integer division.
        int boxSize = pickBoxSize(isIdle);
        // All bounds are strict, so a point exactly on a cell edge matches no cell and ends as out
        // of range; the left column spans one and a half cells, the others one.
        if (x < centerX - boxSize / 2 && x > centerX - boxSize * 2 && y > centerY - boxSize * 3 / 2 && y < centerY - boxSize / 2) {
            Log.d("TESTLH", "IN Number 1");
            region = new int[]{1, 0, 0, 0};
        } else if (x < centerX - boxSize / 2 && x > centerX - boxSize * 2 && y > centerY - boxSize / 2 && y < centerY + boxSize / 2) {
            Log.d("TESTLH", "IN Number 2");
            region = new int[]{1, 1, 0, 0};

        } else if (x < centerX - boxSize / 2 && x > centerX - boxSize * 2 && y > centerY + boxSize / 2 && y < centerY + boxSize * 3 / 2) {
            Log.d("TESTLH", "IN Number 3");
            region = new int[]{0, 1, 0, 0};

        } else if (x < centerX + boxSize / 2 && x > centerX - boxSize / 2 && y > centerY - boxSize * 3 / 2 && y < centerY - boxSize / 2) {
            Log.d("TESTLH", "IN Number 4");
            region = new int[]{1, 0, 1, 0};

        } else if (x < centerX + boxSize / 2 && x > centerX - boxSize / 2 && y > centerY - boxSize / 2 && y < centerY + boxSize / 2) {
            // In the centre cell with idle tolerance 3, z = -4 picks the right pattern, z = 4 the
            // left one, and only |z| of 3 or less gives all four flags.
            if (z != 0 && z < -pickTolerance(isIdle)) {
                Log.d("TESTLH", "IN Number 5 right");
                region = new int[]{0, 1, 1, 0};
            } else if (z != 0 && z > pickTolerance(isIdle)) {
                Log.d("TESTLH", "IN Number 5 left");
                region = new int[]{1, 0, 0, 1};
            } else {
                Log.d("TESTLH", "IN Number 5");
                region = new int[]{1, 1, 1, 1};
            }
        } else if (x < centerX + boxSize / 2 && x > centerX - boxSize / 2 && y > centerY + boxSize / 2 && y < centerY + boxSize * 3 / 2) {
            Log.d("TESTLH", "IN Number 6");
            region = new int[]{0, 1, 0, 1};

        } else if (x < centerX + boxSize * 3 / 2 && x > centerX + boxSize / 2 && y > centerY - boxSize * 3 / 2 && y < centerY - boxSize / 2) {
            Log.d("TESTLH", "IN Number 7");
            region = new int[]{0, 0, 1, 0};

        } else if (x < centerX + boxSize * 3 / 2 && x > centerX + boxSize / 2 && y > centerY - boxSize / 2 && y < centerY + boxSize / 2) {
            Log.d("TESTLH", "IN Number 8");
            region = new int[]{0, 0, 1, 1};

        } else if (x < centerX + boxSize * 3 / 2 && x > centerX + boxSize / 2 && y > centerY + boxSize / 2 && y < centerY + boxSize * 3 / 2) {
            Log.d("TESTLH", "IN Number 9");
            region = new int[]{0, 0, 0, 1};

        } else {
            // Any position outside the nine cells clears all flags, which applyRegion treats like
            // any partial pattern.
            region = new int[]{0, 0, 0, 0};
            Log.d("TESTLH", "Out Range");
        }
        applyRegion(targetView, layoutItems, region);
    }

    /**
     * Only the all-ones pattern counts as success; every other pattern, including partial hits,
     * takes the failure branch.
     */
    private static void applyRegion(ImageView targetView, View[] layoutItems, int[] region) {
        boolean applyColor = false;
        if (region[0] == 1 && region[1] == 1 && region[2] == 1 && region[3] == 1) {
            // Items 0 and 3 are shown and item 2 hidden only when the counter reaches 5, i.e. on
            // the sixth success call since its last reset.
            if (frameCount == 5) {
                layoutItems[0].setVisibility(View.VISIBLE);
                layoutItems[2].setVisibility(View.INVISIBLE);
                layoutItems[3].setVisibility(View.VISIBLE);
                frameCount = 0;
            } else {
                frameCount++;
            }
            // Leaving idle enlarges the cell and tolerance that chooseRegion will use on the next
            // frame.
            isIdle = false;
            applyColor = true;
            // The beep fires once per stay in the centre; any failure frame clears soundPlayed so
            // the next entry beeps again.
            if (!soundPlayed) {
                playBeep(KernelHelper.params.appContext);
                soundPlayed = true;
            }
        } else {
            // On failure the visibility of items 0, 2 and 3 is reset every frame, not just on the
            // transition.
            soundPlayed = false;
            isIdle = true;
            layoutItems[0].setVisibility(View.INVISIBLE);
            layoutItems[2].setVisibility(View.VISIBLE);
            layoutItems[3].setVisibility(View.INVISIBLE);
        }
        if (applyColor) {
            scale = 0.96f;
            layoutItems[1].setBackground(KernelHelper.params.appContext.getDrawable(R.drawable.lh_green_check_border));
            CheckRegionOverlay.animateCheck(layoutItems[1], true);
            targetView.setBackground(KernelHelper.params.appContext.getDrawable(R.drawable.lh_green_check));
        } else {
            scale = 1;
            CheckRegionOverlay.animateCheck(layoutItems[1], false);
            layoutItems[1].setBackground(KernelHelper.params.appContext.getDrawable(R.drawable.lh_red_check_border));
            targetView.setBackground(KernelHelper.params.appContext.getDrawable(R.drawable.lh_red_check));
        }

    }

    /**
     * Lays four views as a frame around the rectangle: 0 top edge, 1 bottom edge, 2 left edge, 3
     * right edge, each width pixels thick; the views must use RelativeLayout parameters because of
     * the cast below.
     */
    public static void layoutViews(View[] layoutItems, int x, int y, int w, int h, float width) {
        int leftX = (int) (x - w * KernelHelper.params.scaleX / 2);
        int topY = (int) (y - h * KernelHelper.params.scaleY / 2);
        int realWidth = (int) (w * KernelHelper.params.scaleX);
        int realHeight = (int) (h * KernelHelper.params.scaleY);
        // Indexes above 3 match no case and get their existing parameters set back unchanged.
        for (int i = 0; i < layoutItems.length; i++) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutItems[i].getLayoutParams();
            switch (i) {
                case 0:
                    params.width = realWidth;
                    params.height = (int) width;
                    params.leftMargin = leftX;
                    params.topMargin = topY;
                    break;
                case 1:
                    params.width = realWidth;
                    params.height = (int) width;
                    params.leftMargin = leftX;
                    params.topMargin = topY + realHeight;
                    break;
                case 2:
                    params.width = (int) width;
                    params.height = realHeight;
                    params.leftMargin = leftX;
                    params.topMargin = topY;
                    break;
                case 3:
                    params.width = (int) width;
                    params.height = realHeight;
                    params.leftMargin = leftX + realWidth;
                    params.topMargin = topY;
                    break;
            }
            layoutItems[i].setLayoutParams(params);
        }
    }

    /**
     * Converts the rectangle to a centre and swapped size first, so the frame follows the same
     * axis swap as the check box.
     */
    public static void layoutViewsFromRect(View[] layoutItems, Rect rect, float width) {
        int[] rvalues = rectToBounds(rect);
        CheckRegionOverlay.layoutViews(layoutItems, rvalues[0], rvalues[1], rvalues[2], rvalues[3], width);
    }

    /**
     * Always uses the large cell of 40 and tolerance 5, regardless of isIdle: with the default
     * centre, (630, 350, 4) is in range while z = 5 or x = 660 is out.
     */
    public static boolean isOutOfRange(double x, double y, double z) {
        boolean outRect = false;
        int boxSize = pickBoxSize(false);
        int tolerance = pickTolerance(false);
        if (x < centerX + boxSize / 2 && x > centerX - boxSize / 2 && y > centerY - boxSize / 2 && y < centerY + boxSize / 2) {
            if (!(Math.abs(z) < tolerance)) {
                outRect = true;
            }
        } else {
            outRect = true;
        }
        return outRect;
    }

    /**
     * Swaps axes: the first value is the rectangle's vertical centre times scaleX, the second its
     * horizontal centre times scaleY, then height and width; Rect(100, 200, 50, 80) at unit scale
     * gives {240, 125, 80, 50}.
     */
    public static int[] rectToBounds(Rect rect) {
        int[] rvalues = {
                (int) ((rect.y + rect.height / 2.0f) * KernelHelper.params.scaleX),
                (int) ((rect.x + rect.width / 2.0f) * KernelHelper.params.scaleY),
                rect.height,
                rect.width
        };
        return rvalues;
    }

    private static int pickTolerance(boolean small) {
        return small ? DEFAULT_TOLERANCE_SMALL : DEFAULT_TOLERANCE;
    }

    /**
     * Running average shared by all smoothPosition calls; it is updated only while pausedFlag is
     * set.
     */
    static double smoothedX = 0;
    static double smoothedY = 0;
    static double smoothedZ = 0;

    /**
     * Filtering happens only while KernelSettings.pausedFlag is set. Otherwise the input is returned
     * unchanged. A state of exactly (0, 0, 0) is treated as unset, so the next non-negative sample
     * seeds it.
     */
    public static double[] smoothPosition(double rectx, double recty, double rectz) {
        double[] outRect = new double[3];
        if (KernelSettings.pausedFlag) {
            double roundX = rectx;
            double roundY = recty;
            double roundZ = rectz;
            // A negative x or y marks a lost sample; the stored position, still zero here, is
            // returned instead.
            if (smoothedX == 0 && smoothedY == 0 && smoothedZ == 0)
                if (roundX < 0 || roundY < 0) {
                    roundX = smoothedX;
                    roundY = smoothedY;
                    roundZ = smoothedZ;
                } else {
                    smoothedX = roundX;
                    smoothedY = roundY;
                    smoothedZ = roundZ;
                }
            else {
                // After seeding, a lost sample returns the last smoothed position and leaves the
                // state as it was.
                if (roundX < 0 || roundY < 0) {
                    roundX = smoothedX;
                    roundY = smoothedY;
                    roundZ = smoothedZ;
                } else {
                    // smoothPositionFilter
                    float xyWeight = (float) (Math.abs(roundX - smoothedX) + Math.abs(roundY - smoothedY)) / 20.0f;
                    // Weight of the new sample grows with the combined x and y jump: a jump of 20
                    // + 20 gives 3, so x becomes (3 * new + 2 * old) / 5.
                    float smoothWeight = 1 + xyWeight;
                    // Past 4 the weight falls again to damp large jumps: a total jump of 100 gives
                    // 6, reduced to 2.8; 300 gives 16, reduced to 0.8 and held at 1.
                    if (smoothWeight > 4) {
                        smoothWeight = 4.0f - smoothWeight / 5.0f;
                        if (smoothWeight < 1) {
                            smoothWeight = 1;
                        }
                    }
                    roundX = (roundX * smoothWeight + smoothedX * 2.0f) / (smoothWeight + 2.0f);
                    roundY = (roundY * smoothWeight + smoothedY * 2.0f) / (smoothWeight + 2.0f);

                    // The angle uses its own weight, 1 plus half the change, with no upper cap: a
                    // change of 4 gives 3, so z becomes (3 * new + 2 * old) / 5.
                    smoothWeight = 1 + (float) Math.abs(roundZ - smoothedZ) / 2.0f;
                    roundZ = (roundZ * smoothWeight + smoothedZ * 2.0f) / (smoothWeight + 2.0f);
                    smoothedX = roundX;
                    smoothedY = roundY;
                    smoothedZ = roundZ;
                }
            }
            rectx = roundX;
            recty = roundY;
            rectz = roundZ;
        }
        outRect[0] = rectx;
        outRect[1] = recty;
        outRect[2] = rectz;
        return outRect;
    }


}
