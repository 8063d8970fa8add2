package com.dalrotra.locationhistory.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.locationhistory.AccountUtils;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startsWithTheSavedDateAndAsksToSignIn() {
        long saved = 1764590400000L;
        AccountUtils.saveDate(context, saved);
        LocationHistoryMapActivity activity =
                Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(saved)),
                activity.getSupportActionBar().getTitle().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }
}
