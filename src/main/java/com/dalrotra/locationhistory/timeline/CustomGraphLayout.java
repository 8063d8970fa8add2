/*
 * Builds a distance-over-time graph from location lists keyed by a long, and links the drawn curve
 * to a draggable picker. setDataList turns each list into GraphData holding each point's distance
 * from that list's first point and a per-list total. It then picks the hour span, hands itself to
 * the graph view as the model and writes the converted largest total into the text view. The graph
 * view reports the screen points of its first draw after each data change. Picker touches and
 * playback ticks are then mapped through pointAt and indexOfPoint to an index for the seek
 * listener.
 */
package com.dalrotra.locationhistory.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.dalrotra.locationhistory.R;
import com.dalrotra.locationhistory.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.locationhistory.LocationPoint;
import util.Logger;
import y3.GraphData;
import y3.GraphModel;
import y3.GraphPoint;
import util.DateFormatter;
import util.MapUtils;

/**
 * Custom graph
 * Contains picker and graph surfaces and also distance text view
 */
public class CustomGraphLayout extends RelativeLayout implements GraphModel {

    public interface PlaybackCompleteListener {
        void onComplete();
    }

    public interface SeekListener {
        void onSeekMove(int position);
        void onSeekEnd(int position);
    }
    /**
     * Keyed as the caller's lists are; rebuilt from scratch by each setDataList call.
     */
    private LongSparseArray<List<GraphData>> dataList = new LongSparseArray<>();
    /**
     * Screen points from the graph view's first draw after the latest data change, in drawing
     * order; empty until that draw happens.
     */
    private List<GraphPoint> points = new ArrayList<>();

    private final CustomGraphView graphView;
    private final CustomPickerView pickerView;
    private final TextView distanceText;

    private SeekListener seekListener;

    public CustomGraphLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.main_activity_graph_layout, this, true);
        distanceText = findViewById(R.id.graph_layout_tv);
        graphView = findViewById(R.id.customGraphView);
        pickerView = findViewById(R.id.customPickerView);
        // Both callbacks ignore y and send the index of the point whose segment holds x, which is
        // -1 while no points have been drawn yet.
        pickerView.setOnTouchPointListener(new CustomPickerView.TouchListener() {
            @Override
            public void onTouchUp(float x, float y) {
                if (seekListener != null) {
                    seekListener.onSeekEnd(indexOfPoint(pointAt(x)));
                }
            }

            @Override
            public void onTouchMove(float x, float y) {
                if (seekListener != null) {
                    seekListener.onSeekMove(indexOfPoint(pointAt(x)));
                }
            }
        });
        pickerView.setGraphModel(this);
    }

    public void startPlayback() {
        pickerView.startPlayback();
    }

    public void stopPlayback() {
        pickerView.stopPlayback();
    }

    /**
     * computes distance for each location point comparing it to the start location point
     * @param locationList source
     */
    private void computeDistances(LongSparseArray<List<LocationPoint>> locationList) {
        // A one-element array because Location.distanceBetween writes its result into results[0].
        float[] distance = new float[1];
        for (int j = 0; j < locationList.size(); j++) {
            List<LocationPoint> points = locationList.get(locationList.keyAt(j));
            // Distances are measured from each list's own first point, not from the first point
            // overall; an empty list throws here.
            LocationPoint base = points.get(0);
            List<GraphData> infos = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                LocationPoint p = points.get(i);
                // The very first point overall gets 0 without calling distanceBetween; every other
                // point, including the first of later lists, is measured against its base.
                if (!(i == 0 && j == 0)) {
                    Location.distanceBetween(base.getLatitude(), base.getLongitude(), p.getLatitude(), p.getLongitude(), distance);
                    infos.add(new GraphData(p, distance[0]));
                } else {
                    infos.add(new GraphData(p, 0));
                }
            }
            dataList.put(locationList.keyAt(j), infos);
        }

        // Second pass: every entry of a list carries the same total, so readers can take it from
        // any entry, as setDataList does from index 0.
        for (int i = 0; i < dataList.size(); i++) {
            List<GraphData> infos = dataList.get(dataList.keyAt(i));
            float dst = maxDistance(infos);
            Logger.debug( " dst=" + dst + ' ' + infos.size());
            for (int j = 0; j < infos.size(); j++) {
                infos.get(j).setTotal(dst);
            }
        }
    }

    /**
     * searches greatest distance between points in a list
     * @param infos source
     * @return max distance value
     */
    private float maxDistance(List<GraphData> infos) {
        // Holds the running sum at each index where a new maximum appears; other slots stay 0.
        float [] locationTotal = new float[infos.size()];
        float distanceMax = 0;
        float locationTotals = 0;
        //final distance total to be used
        for (int i = 0; i < infos.size(); i++) {
            GraphData graphData = infos.get(i);
            if (graphData.getDistance() > distanceMax) {
                distanceMax = graphData.getDistance();
                // The added amount is the rise over the previous entry, not over the previous
                // maximum. For distances 0, 5, 3, 8: index 1 adds 5 (sum 5), index 2 is skipped,
                // index 3 adds 8 - 3 = 5 (sum 10), so 10 is returned rather than 8.
                if (i != 0) {
                    locationTotals += graphData.getDistance() - infos.get(i - 1).getDistance();
                }
                locationTotal[i] = locationTotals;
            }
        }

        // The sum never shrinks, so this equals the last stored sum, or 0 when no entry beats 0.
        float max = 0;
        for (float distance : locationTotal) {
            if (distance > max) max = distance;
        }
        return max;
    }

    /**
     * Computes hours shown
     * @return hours
     */
    private int getHours() {
        // Several lists always span the full 24 hours.
        int hours = 24;
        if (dataList.size() > 1) return hours;
        // A single list from today is cut at the current hour, rounded up past half past and never
        // below 6: 14:45 gives 15 and 03:10 gives 6. Reads the first point of the first list, so
        // that list must not be empty.
        if (DateFormatter.isToday(dataList.get(dataList.keyAt(0)).get(0).getTime())) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            if (calendar.get(Calendar.MINUTE) > 30) hours++;
            hours = hours <= 6 ? 6 : hours;
        }
        return hours;
    }

    /**
     * searches point at x coordinate
     * @param x
     * @return found point or null
     */
    @Override
    public GraphPoint pointAt(float x) {
        // Returns the left end of the segment holding x, the first point when x is left of it, and
        // the last point when x is right of the last. With points at x 10, 20, 30: x = 25 gives
        // the point at 20, x = 5 the one at 10, x = 35 the one at 30.
        for (int i = 1; i < points.size(); i++) {
            GraphPoint g1 = points.get(i - 1);
            GraphPoint g2 = points.get(i);
            if (x >= g1.x && x <= g2.x) {
                return g1;
            } else if (i == 1 && x < g1.x) {
                return g1;
            } else if (i == points.size() - 1 && x > g2.x) {
                return g2;
            }
        }
        if (x > 0) Logger.debug("Error *********** x = " + x);
        // Reached with fewer than two points or when no segment matched; falls back to the first
        // point, or null when there are none.
        return points.isEmpty() ? null : points.get(0);
    }

    public int indexOfPoint(GraphPoint graphPoint) {
        return points.indexOf(graphPoint);
    }

    @Override
    public LongSparseArray<List<GraphData>> getList() {
        return dataList;
    }

    /**
     * sets list data
     * @param locationList
     */
    public void setDataList(LongSparseArray<List<LocationPoint>> locationList) {
        // Clearing points matters: the draw listener below only accepts a new list while points is
        // empty.
        dataList.clear();
        pickerView.reset();
        points.clear();
        computeDistances(locationList);
        // Keeps only the first list the view reports; later draws of the same data produce new
        // lists that do not replace it.
        graphView.setOnDrawListener(new CustomGraphView.DrawListener() {
            @Override
            public void onPointsReady(List<GraphPoint> actualPoints) {
                if (points.isEmpty()) {
                    points = actualPoints;
                }
            }
        });
        Logger.debug("setDataList() getHeight " + graphView.getHeight());
        // Set before setGraphModel, whose invalidate requests the redraw that reads the hour span.
        graphView.setHours(getHours());
        float max = 0;
        float distance;
        for (int i = 0; i < dataList.size(); i++) {
            // Any entry would do, since every entry of a list has the same total; the largest
            // total across lists is shown.
            distance = dataList.get(dataList.keyAt(i)).get(0).getTotal();
            if (max < distance) {
                max = distance;
            }
        }
        graphView.setGraphModel(this);

        double convertFactor = 1;//default is km

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        //load chosen format from preferences
        String value = prefs.getString(
                "pref_key_distance_unit",
                String.valueOf(SettingsActivity.DistanceUnit.KM.ordinal()));

        String unitText;
        try {
            int index = Integer.parseInt(value);
            if (index == 0) {
                unitText = getResources().getString(R.string.km);
            } else {
                unitText = getResources().getString(R.string.ml);
                convertFactor = MapUtils.MILES_FACTOR;
            }
        } catch (NumberFormatException e) {
            // For a non-numeric value, the km string means kilometres and anything else miles.
            Logger.error(" ", e);
            //stored value may be the unit text instead of an index
            if (value.equals(getResources().getString(R.string.km))) {
                unitText = getResources().getString(R.string.km);
            } else {
                unitText = getResources().getString(R.string.ml);
                convertFactor = MapUtils.MILES_FACTOR;
            }
        }

        // The largest total, converted with the unit factor, fills the format string in the order
        // distance then unit.
        distance = MapUtils.convertDistance(max, convertFactor);
        String distanceText = getResources().getString(R.string.graph_layout_text_distance);
        distanceText = String.format(distanceText, distance, unitText);
        this.distanceText.setText(distanceText);
    }

    public void setOnCompleteListener(PlaybackCompleteListener playbackCompleteListener) {
        pickerView.setOnPlayBackCompleteListener(playbackCompleteListener);
    }

    public void setOnSeekChangeListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }
}
