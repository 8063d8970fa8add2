/*
 * Writes an ExtendableSavedState holding two named Bundles to a Parcel and reads it back through
 * CREATOR. It expects both entries, the stored int and the empty Bundle to survive the round trip.
 */
package savedstate;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @Test
    public void survivesAParcelRoundTrip() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("count", 3);
        state.states.put("first", first);
        // An empty Bundle checks that an entry with no contents is kept rather than dropped.
        state.states.put("second", new Bundle());

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, reading would start after the written data.
        parcel.setDataPosition(0);
        ExtendableSavedState read = ExtendableSavedState.CREATOR.createFromParcel(parcel);

        assertEquals(2, read.states.size());
        assertEquals(3, read.states.get("first").getInt("count"));
        assertEquals(0, read.states.get("second").size());
    }
}
