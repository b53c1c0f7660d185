/*
 * Lays out a RecyclerView under two screen configurations and reads the span count that
 * ColumnGridLayoutManager settles on, starting from two. The sideways tablet is expected to gain a
 * column, and the sideways phone keeps two.
 */
package com.velnovex.LaurenDaigleSongOffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int columnsOnceLaidOut() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recyclerView);
        // Idling the main looper runs the pending layout pass; the count is read only after that
        // pass, since the test checks the columns once laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void aTabletHeldSidewaysHasMoreColumns() {
        assertEquals(3, columnsOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp-land-mdpi")
    public void aPhoneHeldSidewaysKeepsItsColumns() {
        assertEquals(2, columnsOnceLaidOut());
    }
}
