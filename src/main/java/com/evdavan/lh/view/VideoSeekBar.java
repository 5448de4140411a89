/*
 * Draws a strip of video frame thumbnails and lets the user pick either a time range, with two
 * draggable slider images, or a single cover frame, with a movable rectangle. The caller passes a
 * local video path and a mode to setVideoUri before the view's first layout; that layout scales
 * the slider images to the view height and starts a background thread that fills the thumbnail
 * slots and redraws as each one arrives. Touches pass through a GestureDetector into reckonSlide
 * or into the cover rectangle. The slider positions leftSX and rightSX are pixels, turned into
 * milliseconds through xTime, the video duration per pixel. On finger up a listener receives the
 * pixel edges of the range.
 */
package com.evdavan.lh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evdavan.lh.R;
import com.evdavan.lh.util.TimeUtil;
import com.evdavan.lh.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VideoSeekBar extends View {
    private static final String TAG = "VideoSeekBar";
    /**
     * Mode values accepted by setMode; any other value makes it throw IllegalArgumentException.
     */
    public static final int CUT_MODE = 1;
    public static final int COVER_MODE = 2;
    /**
     * Holds 0, which is neither mode, until setMode runs, so no cover rectangle is drawn before
     * then.
     */
    private int curMode;
    private TimerTask refTask;
    private Timer refTimer;

    /**
     * One slot per thumbnail, filled in order by the loading thread; onDraw places slot i at x
     * equal to the thumbnail width times i and skips empty slots.
     */
    private Bitmap[] thumbBitmaps;
    private MediaMetadataRetriever mediaRetriever;

    private int vWidth;
    private int vHeight;
    /**
     * Video duration in milliseconds as text from the metadata, parsed again in buildThumbsToLocal
     * to space the thumbnails.
     */
    private String vTime;
    /**
     * Pixels in one density-independent pixel; used for the progress line width, the stroke widths
     * and the right-edge margin of the progress shade.
     */
    private int dip = 0;

    private String videoUri = null;

    private int videoDuration = 0;
    private int videoPlayProgress = 0;
    /**
     * Milliseconds per horizontal pixel, -1 until both width and duration are known; 70000 ms over
     * 700 px gives 100.
     */
    private float xTime = -1;

    private boolean isCutMode = false;
    private boolean isDrawProgressLine = false;
    private boolean isDrawProgressBG = false;

    /**
     * Replaced in getSliderBitmap by copies scaled to the view height, whose width then becomes
     * sliderIgWidth.
     */
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;

    private Paint thumbPaint = new Paint();
    private Paint progressPaint = new Paint();
    private Paint progressBgPaint = new Paint();
    private Paint chooseCoverPaint = new Paint();
    private int thumbCount = 7;
    /**
     * Largest x the right slider's left edge may reach: view width minus slider width, or lower
     * after setMaxGap.
     */
    private float rightMarginX = 0;
    /**
     * Left edges of the two sliders in view pixels; the selected range runs from leftSX to rightSX
     * plus sliderIgWidth.
     */
    private float leftSX = 0;
    private float rightSX = 0;
    private int sliderIgWidth = 0;
    private float progressLineStartX;
    /**
     * Which part onDown hit, one of the TOUCH constants or -1; reset to -1 on finger up.
     */
    private int touchView = -1;
    private final int TOUCH_LEFT_VIEW = 1;
    private final int TOUCH_RIGHT_VIEW = 2;
    private final int TOUCH_MIDST_VIEW = 3;
    private RectF choose_cover_rectF = new RectF();
    private TouchFinishedListener touchFinishedListener;
    /**
     * Bounds in pixels on the range width, rightSX minus leftSX plus sliderIgWidth. They must be
     * set before dragging, because with maxGap at its default 0 any positive width counts as too
     * wide.
     */
    private float minGap;
    private float maxGap;
    /**
     * Start time in milliseconds, as text, of each thumbnail in order; getCoverImage searches it
     * to map a position to a frame.
     */
    private ArrayList<String> timeStamps = new ArrayList<String>();

    /**
     * Receives the left and right pixel edges of the selected range on each finger up, in either
     * mode.
     */
    public interface TouchFinishedListener {
        void onTouchFinished(float startx, float endx);
    }

    /**
     * The two shorter constructors delegate here, so init runs once per instance.
     */
    public VideoSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSeekBar(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        vWidth = getMeasuredWidth();
        vHeight = getMeasuredHeight();
        getSliderBitmap(true);
        // Comes after the scaling above because it reads sliderIgWidth, which the scaling may have
        // just changed.
        reckonRightSX();
        if (curMode == COVER_MODE) {
            initRectF();
        }
        getViewWidthConvertTime();
        // The thumbnails are built on the first layout pass only: the loading thread releases the
        // retriever after its pass.
        if (thumbBitmaps == null) {
            buildThumbs();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumbBitmaps != null) {
            for (int i = 0; i < thumbCount; i++) {
                if (thumbBitmaps[i] != null) {
                    try {
                        canvas.drawBitmap(thumbBitmaps[i], (thumbBitmaps[i].getWidth() * i), 0, thumbPaint);
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (!isCutMode && isDrawProgressBG && getViewWidthConvertTime() != -1 && vHeight != 0) {
            // Converts playback milliseconds to pixels: 35000 ms at 100 ms per px gives 350. Near
            // the right edge it is pulled back; with width 700 and dip 3, 699 becomes 700 minus 4,
            // so 696.
            float convX = videoPlayProgress / xTime;
            if (convX + dip >= vWidth) {
                convX = vWidth - (int) (dip * 1.5);
            }
            // dip / 2 is integer division, so with dip 1 the extra width is 0.
            canvas.drawRect(0, 0, convX + dip / 2, vHeight, progressBgPaint);
        }
        if (isDrawProgressLine) {
            canvas.drawRect(progressLineStartX, 0, progressLineStartX + dip / 2, vHeight,
                    progressPaint);
        }
        if (isCutMode && vHeight != 0) {
            reckonRightSX();
            canvas.drawBitmap(leftBitmap, leftSX, 0, thumbPaint);
            canvas.drawBitmap(rightBitmap, rightSX, 0, thumbPaint);
            // Dims the parts outside the range: left of the left slider and right of the right
            // slider's right edge.
            if (leftSX != 0) {
                canvas.drawRect(0, 0, leftSX, vHeight, progressBgPaint);
            }
            if (rightSX != rightMarginX) {
                canvas.drawRect(rightSX + sliderIgWidth, 0, vWidth, vHeight, progressBgPaint);
            }
        }
        if (curMode == COVER_MODE) {
            canvas.drawRect(choose_cover_rectF, chooseCoverPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector; returning true keeps the rest of the gesture
        // coming to this view.
        super.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                touchView = -1;
                if (touchFinishedListener != null) {
                    touchFinishedListener.onTouchFinished(leftSX, rightSX + sliderIgWidth);
                }
                break;
        }
        return true;
    }

    public void setTouchFinishedListener(TouchFinishedListener listener) {
        touchFinishedListener = listener;
    }

    /**
     * Fills each value only while it is still 0, so later drags and setMaxGap results are not
     * overwritten; width 700 and slider 30 give 670.
     */
    private void reckonRightSX() {
        if (rightMarginX == 0) {
            rightMarginX = vWidth - sliderIgWidth;
        }
        if (rightSX == 0) {
            rightSX = rightMarginX;
        }
    }

    public void setMinGap(float minGap) {
        this.minGap = minGap;
    }

    /**
     * Before the first layout, while rightMarginX is still 0, a positive maxGap is only stored.
     * Otherwise a smaller maxGap moves the right slider so a range starting at 0 is exactly maxGap
     * wide: maxGap 500 and slider 30 put rightSX at 470.
     */
    public void setMaxGap(float maxGap) {
        this.maxGap = maxGap;
        Log.i(TAG, "maxGap:" + maxGap);
        Log.i(TAG, "rightMarginX:" + rightMarginX);
        if (maxGap < rightMarginX) {
            rightMarginX = maxGap - sliderIgWidth;
            rightSX = rightMarginX;
        }
        invalidate();
    }

    public float getRightSX() {
        return rightSX;
    }

    public float getLeftSX() {
        return leftSX;
    }

    public float getSliderWidth() {
        return sliderIgWidth;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (isCutMode) {
                float xMove = e.getX();
                // The left and right hit zones each run from half a slider width before the
                // slider's left edge to 1.5 widths after it. The left one is tested first, so it
                // wins where they overlap. A calling distance of 0 moves nothing and only applies
                // the clamps.
                if (xMove >= leftSX - sliderIgWidth / 2 && xMove <= leftSX + sliderIgWidth * 1.5) {
                    touchView = TOUCH_LEFT_VIEW;
                    reckonSlide(xMove, 0);
                } else if (xMove >= rightSX - sliderIgWidth / 2 && xMove <= rightSX + sliderIgWidth * 1.5) {
                    touchView = TOUCH_RIGHT_VIEW;
                    reckonSlide(xMove, 0);
                } else if ((xMove >= leftSX + sliderIgWidth && xMove <= rightSX + sliderIgWidth)) {
                    touchView = TOUCH_MIDST_VIEW;
                    reckonSlide(xMove, 0);
                } else {
                    touchView = -1;
                }
            }
            // onTouchEvent ignores this result and returns true itself.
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
            if (isCutMode) {
                reckonSlide(e2.getX(), distanceX);
            } else {//选择封面
                float dx = -distanceX;
                // distanceX is the previous x minus the current x, so it is negated. A rectangle
                // moved past either edge stops at that edge.
                choose_cover_rectF.set(choose_cover_rectF.left + dx, 0, choose_cover_rectF.width() + choose_cover_rectF.left + dx, choose_cover_rectF.height());
                if (choose_cover_rectF.left > 0 && choose_cover_rectF.right < getWidth()) {

                } else {
                    choose_cover_rectF.offsetTo(Math.max(0, Math.min(choose_cover_rectF.left, getWidth() - choose_cover_rectF.width())), 0);
                }
            }
            invalidate();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };
    private GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);

    /**
     * Moves by the negated scroll distance. The left slider may move right only while the range is
     * wider than minGap, and left only while it is narrower than maxGap and leftSX is above 0. The
     * right slider mirrors this, also stopping at rightMarginX. A clamp method then pulls the
     * moved slider back inside the bounds.
     */
    private void reckonSlide(float xMove, float distanceX) {
        if (touchView == TOUCH_LEFT_VIEW || touchView == TOUCH_RIGHT_VIEW || touchView == TOUCH_MIDST_VIEW) {
            float dx = -distanceX;
            if (touchView == TOUCH_LEFT_VIEW) {
                float dis = rightSX - leftSX + sliderIgWidth;
                if (dx > 0) {
                    if (dis > minGap) {
                        leftSX += dx;
                    }
                } else if (dx < 0) {
                    if (dis < maxGap) {
                        if (leftSX > 0) {
                            leftSX += dx;
                        }
                    }
                }
                adjustLeftSX();
            } else if (touchView == TOUCH_RIGHT_VIEW) {
                float dis = rightSX - leftSX + sliderIgWidth;
                if (dx > 0) {
                    if (dis < maxGap && rightSX < rightMarginX) {
                        rightSX += dx;
                    }
                } else if (dx < 0) {
                    if (dis > minGap) {
                        rightSX += dx;
                    }
                }
                adjustRightSX();
            }
            // The middle moves both sliders by the same amount, shortened at the edges: with
            // rightSX 660, width 700, slider 30 and a step of 20, the step becomes 10.
            if (touchView == TOUCH_MIDST_VIEW) {
                if (dx > 0) {
                    Log.i(TAG, "---------右滑");
                    if (rightSX >= vWidth - sliderIgWidth) {
                        rightSX = vWidth - sliderIgWidth;
                    } else {
                        dx = Math.min(dx, vWidth - sliderIgWidth - rightSX);
                        rightSX += dx;
                        leftSX += dx;
                    }
                } else if (dx < 0) {
                    Log.i(TAG, "*********左滑");
                    if (leftSX <= 0) {
                        leftSX = 0;
                    } else {
                        dx = Math.max(dx, -leftSX);
                        leftSX += dx;
                        rightSX += dx;
                    }
                }
                // The clamps run again only for a slider that is not resting on its edge.
                if (leftSX > 0) {
                    adjustLeftSX();
                }
                if (rightSX < rightMarginX) {
                    adjustRightSX();
                }
            }
            invalidate();
        }
    }

    /**
     * Moves the left slider so the range fits the bounds, then keeps it at or above 0. With
     * rightSX 400, slider 30, minGap 200 and leftSX 250, the width 180 is too small, so leftSX
     * becomes 230.
     */
    private void adjustLeftSX() {
        float dis = rightSX - leftSX + sliderIgWidth;
        if (dis < minGap) {
            leftSX = rightSX + sliderIgWidth - minGap;
        } else if (dis > maxGap) {
            leftSX = rightSX + sliderIgWidth - maxGap;
        }
        if (leftSX < 0) {
            leftSX = 0;
        }
    }

    /**
     * With leftSX 100, minGap 200 and slider 30, rightSX is raised to at least 270.
     */
    private void adjustRightSX() {
        float dis = rightSX - leftSX + sliderIgWidth;
        if (dis < minGap) {
            // Same as adjustLeftSX for the right slider. The result is capped at rightMarginX.
            rightSX = leftSX + minGap - sliderIgWidth;
        } else if (dis > maxGap) {
            rightSX = leftSX + maxGap - sliderIgWidth;
        }
        if (rightSX > rightMarginX) {
            rightSX = rightMarginX;
        }
    }

    /**
     * inits the sb.
     */
    private void init() {
        // Without this a View subclass may skip onDraw. The slider images are decoded at native
        // size, and their width serves as sliderIgWidth until layout scales them.
        this.setWillNotDraw(false);
        leftBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_slide_left);
        rightBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_slide_right);
        sliderIgWidth = leftBitmap.getWidth();
        Log.i(TAG, "init_sliderIgWidth:" + sliderIgWidth);
        dip = ScreenUtils.dipConvertPx(getContext(), 1);
        initPaint();
    }

    private void initRectF() {
        // One thumbnail cell wide and full height at the left edge; width 700 over 7 thumbnails
        // gives 100 px, by integer division.
        choose_cover_rectF.set(0, 0, getWidth() / thumbCount, getHeight());
    }

    private void initPaint() {
        // Replaces the field-initialized paints with anti-aliased ones; the shade is black at
        // alpha 60 of 255, so it darkens without hiding the frames.
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.rgb(255, 255, 255));
        progressBgPaint.setColor(Color.rgb(0, 0, 0));
        progressBgPaint.setAlpha(60);

        progressPaint.setStrokeWidth(dip * 2);
        progressPaint.setStyle(Paint.Style.STROKE);

        chooseCoverPaint.setColor(getResources().getColor(R.color.home_activity_top));
        chooseCoverPaint.setStyle(Paint.Style.STROKE);
        chooseCoverPaint.setStrokeWidth(dip * 2);
    }

    private float getViewWidthConvertTime() {
        // Computed once; later changes to the duration or width do not update it, since it is no
        // longer -1.
        if (xTime == -1 && vWidth != 0 && videoDuration != 0) {
            xTime = (float) videoDuration / vWidth;
        }
        return xTime;
    }

    private Bitmap getSliderBitmap(boolean isLeft) {
        // Scales both images to the view height, keeping the aspect ratio: a 40 by 80 image at
        // height 120 becomes 60 wide. Once replaced, the heights match and later calls skip the
        // scaling.
        if (vHeight != 0) {
            int bHeight = leftBitmap.getHeight();
            if (bHeight != vHeight) {
                int bWidth = leftBitmap.getWidth();
                bWidth = (int) (((float) vHeight / bHeight) * bWidth);
                sliderIgWidth = bWidth;
                Log.i(TAG, "bWidth:" + bWidth);
                leftBitmap = Bitmap.createScaledBitmap(leftBitmap, bWidth, vHeight, true);
                rightBitmap = Bitmap.createScaledBitmap(rightBitmap, bWidth, vHeight, true);
                Log.i(TAG, "scaled_sliderIgWidth:" + leftBitmap.getWidth());
            }
        }
        return isLeft ? leftBitmap : rightBitmap;
    }

    private void clearThumbs() {
        // Recycles each bitmap but keeps the array; buildThumbs then allocates a new one.
        if (thumbBitmaps != null) {
            int c = thumbBitmaps.length;
            for (int i = 0; i < c; i++) {
                Bitmap bitmap = thumbBitmaps[i];
                if (bitmap != null
                        && !bitmap.isRecycled()) {
                    try {
                        bitmap.recycle();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private void buildThumbs() {
        Log.i(TAG, "---buildThumbs---");
        clearThumbs();
        postInvalidate();
        // Starts the thread only when a path is set; the thread itself checks that the file
        // exists.
        if (!TextUtils.isEmpty(videoUri)) {
            thumbBitmaps = new Bitmap[thumbCount];
            new Thread(buildThumbRunn).start();
        }
    }

    private Runnable buildThumbRunn = new Runnable() {
        @Override
        public void run() {
            File file = new File(videoUri);
            if (file.exists()) {
                buildThumbsToLocal();
            }
        }
    };

    private void buildThumbsToLocal() {
        Log.i(TAG, "---buildThumbsToLocal---");
        // Runs on the background thread, rereading the view size until both dimensions are
        // nonzero.
        while (true) {
            if (vWidth != 0 && vHeight != 0) {
                break;
            }
            vWidth = getWidth();
            vHeight = getHeight();
        }

        try {
            int btWidth = vWidth / thumbCount;
            int btHeight = vHeight;
            Log.i(TAG, "---btWidth---" + btWidth);
            Log.i(TAG, "---thumbCount---" + thumbCount);
            Bitmap bitmap;
            for (int i = 0; i < thumbCount; i++) {
                // Spaces the frames evenly: 70000 ms over 7 thumbnails requests frames at 0,
                // 10000, up to 60000 ms. getFrameAtTime takes microseconds, hence the factor 1000,
                // while timeStamps keeps milliseconds. The nearest sync frame is returned, which
                // may differ from the requested time.
                int intervalMs = Integer.valueOf(vTime) / thumbCount;
                long timeUs = (long) i * intervalMs * 1000;
                timeStamps.add(String.valueOf(timeUs/1000));
                bitmap = mediaRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // Scales and crops each frame to one cell and recycles the full frame;
                // postInvalidate is used because this runs off the UI thread.
                thumbBitmaps[i] = ThumbnailUtils.extractThumbnail(bitmap, btWidth, btHeight,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                postInvalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the retriever whether extraction finishes or throws.
            releaseRetriever();
        }
    }

    private void releaseRetriever() {
        try {
            // Exceptions from release are printed and then ignored.
            mediaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * update Progress Line.
     *
     * @param startX position
     */
    public void updateProgressLine(float startX) {
        // The position is always stored, but a redraw is requested only while the line is shown.
        progressLineStartX = startX;
        if (isDrawProgressLine) {
            invalidate();
        }
    }

    public float getStartTime() {
        // Converts the left edge to milliseconds: leftSX 120 at 100 ms per px gives 12000. Returns
        // -1 while xTime is unknown.
        if (getViewWidthConvertTime() != -1) {
            return leftSX * xTime;
        }
        return -1;
    }

    public float getEndTime() {
        if (getViewWidthConvertTime() != -1) {
            // Measured at the right slider's right edge, the end of the range.
            return (rightSX + sliderIgWidth) * xTime;
        }
        return -1;
    }

    public void setVideoUri(int mode, String videoUri) {
        setVideoUri(mode, videoUri, -1);
    }

    public void setVideoUri(int mode, String videoUri, float videoFrame) {
        // Opens a retriever that the loading thread uses and releases. onLayout builds thumbnails
        // only once, so this must come before the first layout.
        setMode(mode);
        this.videoUri = videoUri;
        mediaRetriever = new MediaMetadataRetriever();
        mediaRetriever.setDataSource(videoUri);
        vTime = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        setVideoDuration(Integer.valueOf(vTime));
    }

    public void setProgress(int curTime) {
        // Only stored; the shade reflects it on the next redraw.
        videoPlayProgress = curTime;
    }

    public void setProgressLine(boolean isDrawProgressLine) {
        // Only stored; no redraw is requested.
        this.isDrawProgressLine = isDrawProgressLine;
    }

    public boolean isDrawProgressLine() {
        return isDrawProgressLine;
    }

    public void setMode(int mode) {
        switch (mode) {
            case CUT_MODE:
            case COVER_MODE:
                curMode = mode;
                isCutMode = curMode == CUT_MODE;
                // Cover mode leaves isDrawProgressBG as it was.
                if (curMode == CUT_MODE) {
                    isDrawProgressBG = false;
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal mode!");

        }
    }

    public void setCutMode(boolean isCutMode, boolean isDrawProgressLine) {
        this.isDrawProgressLine = isDrawProgressLine;
    }

    public Bitmap getCoverImage() {
        // Opens a new retriever and maps the rectangle's centre to a time. Centre 350 of width 700
        // with a 70000 ms video gives 35000 ms; with thumbnails every 10000 ms, that falls in the
        // interval starting at 30000, so the frame near 30000 ms is returned.
        float centerX = choose_cover_rectF.centerX();
        mediaRetriever = new MediaMetadataRetriever();
        mediaRetriever.setDataSource(videoUri);
        String vTime = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        int width = getWidth();
        Log.i(TAG, "left:" + choose_cover_rectF.left);
        Log.i(TAG, "right:" + choose_cover_rectF.right);
        //处理获取封面
        int time_stamp = (int) ((centerX / width) * Integer.valueOf(vTime));
        Log.i(TAG, "time_stamp:" + time_stamp);
        Log.i(TAG, "getCoverImage_centerX:" + centerX);
        for (String str : timeStamps) {
            Log.i(TAG, "str:" + TimeUtil.int_parse2MS(Integer.valueOf(str)));
        }
        for (int i = 0; i < timeStamps.size(); i++) {
            int time = Integer.valueOf(timeStamps.get(i));
            int time_next = i + 1 < timeStamps.size() ? Integer.valueOf(timeStamps.get(i + 1)) : Integer.MAX_VALUE;
            // Returns the frame at the lower bound of the thumbnail interval that contains the
            // time; the last interval runs to the end. It returns null if the time lies before
            // the first one or no thumbnails have been built.
            if (time_stamp >= time && time_stamp < time_next) {
                String cover_time = TimeUtil.int_parse2MS(time);
                String ms_time_stamp = TimeUtil.int_parse2MS(time_stamp);
                Log.i(TAG, "i:" + i);
                Log.i(TAG, "cover_time:" + cover_time);
                Log.i(TAG, "ms_time_stamp:" + ms_time_stamp);
                Bitmap bitmap = mediaRetriever.getFrameAtTime(time * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                releaseRetriever();
                return bitmap;
            }
        }
        releaseRetriever();
        return null;
    }
}
