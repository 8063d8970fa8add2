/*
 * Draws a pie chart of three amounts, labelled work, home and other, in a square at the left of
 * the view, with a colour-keyed legend to its right. setValues stores the raw amounts. onDraw
 * turns them into shares of their sum, paints three overlapping arcs so each slice shows its own
 * colour, and writes the raw amounts into localized legend lines. The same paints and bounds
 * rectangle are reused on every draw, and new values appear on the next draw.
 */
package com.dalrotra.locationhistory.log;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalrotra.locationhistory.R;

import util.Logger;

public class PieChartView extends View {

    private Paint yellowPaint, tealPaint, bluePaint, textPaint;
    private RectF bounds;

    /**
     * Raw amounts as given to setValues, also printed in the legend; only onDraw scales them to
     * fractions.
     */
    private float workValue, homeValue, otherValue;

    public PieChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints(context);
    }

    /**
     * The colours match slices to legend rows: teal is work, yellow is home, blue is other.
     */
    private void initPaints(Context context) {
        yellowPaint = new Paint();
        yellowPaint.setColor(ContextCompat.getColor(getContext(), R.color.yellow));
        yellowPaint.setAntiAlias(true);
        yellowPaint.setStyle(Paint.Style.FILL);

        tealPaint = new Paint();
        tealPaint.setColor(ContextCompat.getColor(getContext(), R.color.teal));
        tealPaint.setAntiAlias(true);
        tealPaint.setStyle(Paint.Style.FILL);

        bluePaint = new Paint();
        bluePaint.setColor(ContextCompat.getColor(getContext(), R.color.blue));
        bluePaint.setAntiAlias(true);
        bluePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.pie_chart_legend_text_size));

        bounds = new RectF();
    }

    public void setValues(float workValue, float homeValue, float otherValue) {
        this.workValue = workValue;
        this.homeValue = homeValue;
        this.otherValue = otherValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        // The pie sits in a square at the top-left with a side of a third of the view width; a 900
        // px wide view gives a 300 x 300 square.
        int width = getWidth() / 3; // width is the same as height
        bounds.set(0, 0, width, width);

        float sum = workValue + homeValue + otherValue;
        // Each share is its amount over the sum; amounts 6, 3 and 1 give 0.6, 0.3 and 0.1.
        float work = 1f / sum * workValue;
        float home = 1f / sum * homeValue;
        float other = 1f / sum * otherValue;

        Logger.debug("draw() work= " + work + " home= " + home + " other= " + other);

        // All three arcs start at the same angle, and each later arc is smaller and covers the
        // start of the one before. With shares 0.6, 0.3 and 0.1, teal covers 0 to 216 degrees,
        // yellow shows from 216 to 324, and blue shows only the last 36.
        canvas.drawArc(bounds, -360, 360 * work + 360 * home + 360 * other, true, bluePaint);
        canvas.drawArc(bounds, -360, 360 * work + 360 * home, true, yellowPaint);
        canvas.drawArc(bounds, -360, 360 * work, true, tealPaint);

        // Integer division sets where the legend starts: with width 300, 600 - 150 - 100 gives 350
        // px from the left.
        int legendLeft = ((width * 2) - (width / 2)) - (width / 3);
        // All four legend sizes use the text size, so each swatch is a square as tall as the text
        // and the gaps match it.
        int legendHeight = (int) getContext().getResources().getDimension(R.dimen.pie_chart_legend_text_size);
        int legendWidth = (int) getContext().getResources().getDimension(R.dimen.pie_chart_legend_text_size);
        int legendVerticalSpace = (int) getContext().getResources().getDimension(R.dimen.pie_chart_legend_text_size);
        int legendHorizontalSpace = (int) getContext().getResources().getDimension(R.dimen.pie_chart_legend_text_size);

        // The legend shows the raw amounts with two decimals, not percentages. The format uses the
        // default locale, so the decimal separator can vary.
        String workString = String.format("%.02f", workValue);
        String homeString = String.format("%.02f", homeValue);
        String othersString = String.format("%.02f", otherValue);

        // With a text size of 40 px, the work swatch runs from y = 20 to 60.
        Rect workRect = new Rect(legendLeft, legendVerticalSpace / 2, legendLeft + legendWidth, legendHeight + legendVerticalSpace / 2);
        canvas.drawRect(workRect, tealPaint);
        String workText = String.format(getContext().getResources().getString(R.string.time_at_location), workString, getContext().getResources().getString(R.string.at_work).toLowerCase());
        // Text starts one spacing to the right of the swatch centre; adding a quarter of the
        // height puts the baseline near the swatch's vertical middle.
        canvas.drawText(workText, workRect.centerX() + legendHorizontalSpace, workRect.centerY() + (legendHeight/4), textPaint);

        String homeText = String.format(getContext().getResources().getString(R.string.time_at_location), homeString, getContext().getResources().getString(R.string.at_home).toLowerCase());
        // Each row starts one text height below the previous swatch, so with 40 px text the home
        // swatch runs from 100 to 140 and the others swatch from 180 to 220.
        Rect homeRect = new Rect(legendLeft, workRect.bottom + legendHeight, legendLeft + legendWidth, workRect.bottom + legendVerticalSpace + legendHeight);
        canvas.drawRect(homeRect, yellowPaint);
        canvas.drawText(homeText, homeRect.centerX() + legendHorizontalSpace, homeRect.centerY() + (legendHeight/4), textPaint);

        String othersText = String.format(getContext().getResources().getString(R.string.time_at_location), othersString, getContext().getResources().getString(R.string.at_others).toLowerCase());
        Rect othersRect = new Rect(legendLeft, homeRect.bottom + legendHeight, legendLeft + legendWidth, homeRect.bottom + legendVerticalSpace + legendHeight);
        canvas.drawRect(othersRect, bluePaint);
        canvas.drawText(othersText, othersRect.centerX() + legendHorizontalSpace, othersRect.centerY() + (legendHeight/4), textPaint);
    }
}
