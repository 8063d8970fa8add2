/*
 * Draws a filled distance curve on a surface view with a gray baseline, vertical guide lines and
 * hour or date labels below it. The model's lists are laid out as equal columns across the width;
 * within a column, x comes from each point's time of day and y from its distance as a share of its
 * list's total. Each draw rebuilds the screen points and passes them to the draw listener before
 * the path is painted. The hour span is read on every draw, so it has to be set before
 * setGraphModel requests one.
 */
package com.dalrotra.locationhistory.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.collection.LongSparseArray;

import com.dalrotra.locationhistory.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.Logger;
import y3.GraphData;
import y3.GraphModel;
import y3.GraphPoint;
import util.DateFormatter;

/**
 * Custom graph
 * Renders distance graph with hour marks
 */
public class CustomGraphView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * callback used to handle drawn data
     */
    interface DrawListener {
        void onPointsReady(List<GraphPoint> actualPoints);
    }
    /**
     * Receives each draw's point list; the layout keeps only the first after a data change.
     */
    private DrawListener drawListener;

    private GraphModel graphModel;

    /**
     * Hours of a day that fill one column; 0 until setHours is called.
     */
    private int hours;
    /**
     * Y of the time axis, recomputed in onDraw as the height minus the bottom margin resource.
     */
    private float baseline;

    public CustomGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A surface view skips onDraw unless drawing is turned on.
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    /**
     * draws Distance curve starting from baseline
     * @param canvas
     * @param dataList
     */
    private void drawData(Canvas canvas, LongSparseArray<List<GraphData>> dataList) {

        Paint paint = new Paint();
        paint.setColor(0xff90caf9);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();

        // Width per list; a single list uses the whole width.
        float columnWidth = getWidth() / (float)dataList.size();
        // Pixels per minute, as one column holds hours * 60 minutes. With width 1000, one list and
        // 24 hours it is 1000/1440, so a point at 12:00 lands at x = 500.
        float hourWidth = columnWidth / (hours * 60);

        float locationTotal;
        float minutesActual = 0;

        Calendar calendar = Calendar.getInstance();
        //leaves a space at the top
        float yMarginHeight = getContext().getResources().getDimension(R.dimen.graph_view_margin_top);
        // Reduces to baseline minus the top margin, the height the curve may rise above the
        // baseline.
        float maxSpaceAvailable = getHeight() - (getHeight() - baseline) - yMarginHeight;

        // Only logged.
        float maxInScreenCoordinates = (getHeight() - yMarginHeight) * maxSpaceAvailable / maxSpaceAvailable;

        Logger.debug(" getHeight() " + getHeight() + " maxDistance = " + maxSpaceAvailable +
                " maxInScreenCoordinates = " + maxInScreenCoordinates);

        float hourXPosition = 0;
        float distanceYPosition;
        float hourPercentage;
        List<GraphPoint> points = new ArrayList<>();
        //creates a path with points
        for (int i = 0; i < dataList.size(); i++) {
            List<GraphData> infos = dataList.get(dataList.keyAt(i));
            float lastPoint = 0;
            for (int j = 0; j < infos.size(); j++) {
                GraphData graphData = infos.get(j);
                // The + 1 keeps the divisor above zero when a list's total is 0.
                locationTotal = graphData.getTotal() + 1;
                calendar.setTimeInMillis(graphData.getTime());

                minutesActual = calendar.get(Calendar.MINUTE) + 60f * calendar.get(Calendar.HOUR_OF_DAY);
                hourXPosition = minutesActual * hourWidth + i * columnWidth;

                // Y rises from the baseline by the point's share of the total: distance 5 with
                // total 9 gives 50%, half the available height above the baseline.
                hourPercentage = (graphData.getDistance() / locationTotal) * 100f;
                distanceYPosition = baseline - ((maxSpaceAvailable / 100) * hourPercentage);

                //if last point is very far away pull line to the baseline
                if (Math.abs(lastPoint - distanceYPosition) > (getHeight() - baseline) / 2 ) {
                    path.lineTo(hourXPosition, baseline);
                }

                path.lineTo(hourXPosition, distanceYPosition);
                points.add(new GraphPoint(hourXPosition, distanceYPosition, graphData));
                lastPoint = distanceYPosition;
            }
        }
        //returns to bottom of the page
        path.lineTo(minutesActual * hourWidth + columnWidth * (dataList.size() - 1), baseline);
        //returns to the start
        path.lineTo(points.get(0).x - (columnWidth * (dataList.size() - 1)), baseline);
        // Called before painting, on every draw.
        if (drawListener != null) drawListener.onPointsReady(points);
        canvas.drawPath(path, paint);
    }

    /**
     * draw graph template
     * @param canvas
     * @param dataList
     */
    private void drawTemplate(Canvas canvas, LongSparseArray<List<GraphData>> dataList) {
        Logger.debug("drawTemplate() size = " + dataList.size());
        Paint paint = new Paint();
        paint.setStrokeWidth(getResources().getInteger(R.integer.graph_time_line_width));
        paint.setColor(Color.GRAY);
        // Gray baseline across the full width; guide lines below end at -height, past the top
        // edge, so they span the whole view.
        canvas.drawLine(0, baseline, getWidth(), baseline, paint);

        float hours = this.hours;
        int hourPosition;

        int textSize = getResources().getInteger(R.integer.graph_text_size);
        int textMarginBottom = getResources().getInteger(R.integer.graph_text_margin_bottom);
        Paint textPaint = new Paint();
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        textPaint.setTextSize(textSize);

        String hour;
        float xPosition;
        int days = 7;
        //draws date text from list of dates in millis
        //splits list of dates in date(x) intervals
        if (dataList.size() > 1 && dataList.size() <= days) {
            //width of column separator
            float columnWidth = getWidth() / dataList.size();
            int hourDivisor = Math.round(hours / (float)dataList.size());
            long interval;
            for (int i = 0; i < dataList.size(); i++) {
                interval = dataList.keyAt(i);
                xPosition = columnWidth * (float)i;
                canvas.drawLine(xPosition, baseline, xPosition, -this.getHeight(), paint);
                hour = DateFormatter.formatDate(getContext(), interval);
                Rect bounds = new Rect();
                textPaint.getTextBounds(hour, 0, hour.length(), bounds);
                // Centres the date label in its column.
                xPosition += (columnWidth - bounds.width()) / 2;
                canvas.drawText(hour, xPosition, baseline + textMarginBottom, textPaint);
            }
        } else if (dataList.size() <= days) {//draws hours
            //width of column separator
            float columnWidth = getWidth() / hours;
            // A guide line every round(hours / 6) hours: 24 hours gives 4, 8, 12, 16, 20; 15 hours
            // gives 3, 6, 9, 12; 6 hours gives every hour from 1 to 5.
            float hourDivisor = Math.round(hours / (float)6);

            for (hourPosition = 1; hourPosition < hours; hourPosition++) {
                if (hourPosition % hourDivisor > 0) continue;
                xPosition = columnWidth * (float)hourPosition;
                canvas.drawLine(xPosition, baseline, xPosition, -this.getHeight(), paint);
                hour = hourPosition + ":00";
                Rect bounds = new Rect();
                textPaint.getTextBounds(hour, 0, hour.length(), bounds);
                canvas.drawText(hour, xPosition - bounds.width()/2, baseline + textMarginBottom, textPaint);
            }
        } else { //draws a list of dates
            // Four labels are aimed for with exactly 14 lists, five otherwise.
            int points = 5;
            if (dataList.size() == 14) points = 4;
            float interval = dataList.size() / ((float)points);
            //width of column separator
            float columnWidth = getWidth() / (float)points;

            for (int i = 0; i < dataList.size(); i++) {
                // Labels every (int)interval-th list and places it at i / interval columns: 30
                // lists give interval 6, labels at 0, 6, 12, 18, 24 and x at columns 0 to 4; 14
                // lists give interval 3.5, so every 3rd list is labelled at fractional columns.
                if (i % ((int)interval) != 0) continue;
                hour = DateFormatter.formatDate(getContext(), dataList.keyAt(i));
                Rect bounds = new Rect();
                textPaint.getTextBounds(hour, 0, hour.length(), bounds);
                xPosition = columnWidth * (i / interval);
                canvas.drawLine(xPosition, baseline, xPosition, -this.getHeight(), paint);
                canvas.drawText(hour, xPosition + (columnWidth - bounds.width()) / 2, baseline + textMarginBottom, textPaint);
            }
        }
    }

    public void setGraphModel(GraphModel graphModel) {
        this.graphModel = graphModel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (graphModel == null) return;
        // The baseline is computed before both steps that use it; the curve is drawn first so
        // guide lines and labels sit on top.
        baseline = getHeight() - getContext().getResources().getDimension(R.dimen.graph_view_margin_bottom);
        LongSparseArray<List<GraphData>> list = graphModel.getList();
        drawData(canvas, list);
        drawTemplate(canvas, list);
        super.onDraw(canvas);
    }

    public void setOnDrawListener(DrawListener graphDrawListener) {
        this.drawListener = graphDrawListener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
