/*
 * A dialog preference that sets a step accuracy value with a seek bar and stores it as an int. The
 * default comes from the XML android:defaultValue attribute, or 5 when absent. Opening the dialog
 * loads the persisted value into the bar and label, dragging updates a working value held at 5 or
 * more, and only an OK close persists it.
 */
package com.dalrotra.locationhistory.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrotra.locationhistory.R;

import util.Logger;

public class StepAccuracySettingsDialog extends DialogPreference {
    /**
     * Working value shown in the dialog; reloaded from storage on every open and dropped on
     * cancel.
     */
    private int currentValue;
    private final int defaultValue;


    public StepAccuracySettingsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.step_accuracy_dialog_layout);
         // Reads android:defaultValue from the XML attributes, falling back to 5 when it is
         // absent.
         defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                  "defaultValue",
                    5);

    }

    @Override
    protected View onCreateDialogView() {
        currentValue = getPersistedInt(defaultValue);
        Logger.info(getClass(), "onCreateDialogView() mCurrentValue = " + currentValue);

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.step_accuracy_dialog_layout, null);
        final TextView infoView = (TextView) view.findViewById(R.id.step_accuracy_view_info);
        infoView.setText(String.format(view.getContext().getResources().getString(R.string.accuracy_text_view), currentValue));
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        // The bar spans 0 to 100, but values below 5 are never kept.
        seekBar.setMax(100);
        seekBar.setProgress(currentValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.debug("onProgressChanged = " + progress);
                if (fromUser) {
                    // Clamped while dragging: progress 3 shows 5 in the label, though the thumb
                    // stays at 3 until release.
                    currentValue = progress < 5 ? 5 : progress;
                    infoView.setText(String.format(view.getContext().getResources().getString(R.string.accuracy_text_view), currentValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the bar itself snaps to the clamped value, so a drag ending at 2
                // leaves both thumb and label at 5.
                currentValue =  seekBar.getProgress() < 5 ? 5 : seekBar.getProgress();
                seekBar.setProgress(currentValue);
                infoView.setText(String.format(view.getContext().getResources().getString(R.string.accuracy_text_view), currentValue));
            }
        });
        return view;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel keeps the stored value and skips the change notification.
        if (!positiveResult) return;
        // When the user selects "OK", persist the new value
        if (shouldPersist()) {
            persistInt(currentValue);
        }
        // Tells the preference hierarchy the value changed so the screen can redraw.
        notifyChanged();

    }
}
