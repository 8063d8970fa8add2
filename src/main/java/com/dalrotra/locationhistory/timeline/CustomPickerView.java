/*
 * Draws a vertical time line with a dot over the graph and moves it by touch or by timed playback.
 * The position is an x in pixels; the dot's height comes from the graph model's point at that x.
 * Touches and playback ticks report through the touch listener, which the layout turns into seek
 * indexes. Playback runs on a Timer thread and posts redraws and reports to the main thread;
 * reaching the right edge ends it, notifies the complete listener and rewinds to 0.
 */
package com.dalrotra.locationhistory.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalrotra.locationhistory.R;

import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import y3.GraphModel;
import y3.GraphPoint;

/**
 * Custom graph
 * Displays picker over graph
 */
public class CustomPickerView extends View {

    private CustomGraphLayout.PlaybackCompleteListener completeListener;

    interface TouchListener {
        void onTouchUp(float x, float y);
        void onTouchMove(float x, float y);
    }
    private Paint circlePaint = new Paint();
    /**
     * Created on first draw; a stroke width read on later draws is not reapplied.
     */
    private Paint linePaint;
    // Written by the playback timer and by touches on the main thread.
    private volatile float position;
    /**
     * Pixels advanced per 200 ms tick.
     */
    private float speed;
    /**
     * Used as the dot's y; kept as is when no point can be found.
     */
    private volatile float value;
    private Timer timer;
    private TouchListener touchListener;
    private GraphModel graphModel;

    public CustomPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * draw time vertical line and distance indicator point
     * @param canvas
     */
    private void drawPicker(Canvas canvas) {
        int width = getResources().getInteger(R.integer.graph_time_line_width);

        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setStrokeWidth(width);
            linePaint.setAntiAlias(true);
            linePaint.setColor(0xff536dfe);

        }
        canvas.drawLine(position, 0, position, getHeight(), linePaint);
        circlePaint.setColor(0xff536dfe);
        int radius = getResources().getInteger( R.integer.graph_time_line_circle_radius);
        canvas.drawCircle(position,value, radius, circlePaint);
    }

    /**
     * obtains distanceValue position(y) from the graphModel given a x position
     * @param position
     * @return distanceValue
     */
    private float valueAt(float position) {
        // Falls back to the current value with no model or no point, so the dot holds its height.
        if (graphModel != null ) {
            GraphPoint graphPoint = graphModel.pointAt(position);
            if (graphPoint != null) {
                return graphPoint.value;
            }
        }
        return value;
    }

    public void reset() {
        this.position = 0;
        this.value = 0;
        invalidate();
    }

    public void startPlayback() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        //loads user chosen speed or default
        this.speed = Integer.parseInt(prefs.getString("pref_key_playback_speed", "3"));
        //playback timer; an earlier one is stopped first
        if (timer != null) timer.cancel();
        timer = new Timer();

        // Runs at once, then every 200 ms, on the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // At the right edge, completion, the final onTouchUp and the rewind run on the
                // main thread; the timer is cancelled at once so no further ticks post.
                if (position >= CustomPickerView.this.getWidth()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (completeListener != null) completeListener.onComplete();
                            if (touchListener != null) {
                                touchListener.onTouchUp(position, value);
                            }
                            position = 0;
                        }
                    });
                    timer.cancel();
                    Logger.debug("timer cancel() !!!");
                } else {
                    // position and value change here, off the main thread, and are read by the
                    // posted runnable.
                    position += speed;
                    value = valueAt(position);
                    post(updateRunnable);
                }
            }
        }, 0, 200);
    }

    public void stopPlayback() {
        Logger.debug("timer onStop() ");
        if (timer != null) {
            // Drops a pending tick update so it can't report a move after the stop; the final
            // position is then reported as a touch up.
            getHandler().removeCallbacks(updateRunnable);
            timer.cancel();
            invalidate();
            if (touchListener != null) {
                touchListener.onTouchUp(position, value);
            }
        }
    }

    /**
     * One shared instance, so stopPlayback can remove pending posts by reference.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (touchListener != null) {
                touchListener.onTouchMove(position, value);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        drawPicker(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // DOWN only redraws; the line moves on MOVE and UP.
            case MotionEvent.ACTION_DOWN:
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                position = event.getX();
                invalidate();
                value = valueAt(event.getX());
                if (touchListener != null) {
                    touchListener.onTouchMove(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release the line snaps to the x of the point whose segment holds the finger,
                // while the listener still gets the raw finger x and resolves the same point.
                position = event.getX();
                value = valueAt(event.getX());
                if (graphModel != null) {
                    GraphPoint graphPoint = graphModel.pointAt(event.getX());
                    if (graphPoint != null) {
                        position = graphPoint.x;
                    }
                }
                invalidate();
                if (touchListener != null) {
                    touchListener.onTouchUp(event.getX(), event.getY());
                }
                break;
        }
        // Returns true for every event so the later MOVE and UP events of the gesture keep
        // arriving.
        return true;
    }

    public void setGraphModel(GraphModel graphModel) {
        this.graphModel = graphModel;
    }

    public void setOnPlayBackCompleteListener(CustomGraphLayout.PlaybackCompleteListener playbackCompleteListener) {
        this.completeListener = playbackCompleteListener;
    }

    public void setOnTouchPointListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
