/*
 * Checks under Robolectric that ColumnGridLayoutManager raises its column count to fit the
 * RecyclerView's width on an xlarge screen but keeps the requested count on a normal one, and that
 * a CustomCheckboxPreference row's title may wrap. Each grid test puts a 2560 px RecyclerView into
 * a shown activity. Idling the main looper runs the layout that gives the view its width, and the
 * tests vary whether that happens before or after the manager is attached.
 */
package com.draranix.djdamonvacationempero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * 1280 dp wide at mdpi, so 1 dp is 1 px and the screen is 1280 px wide, in the xlarge size
     * class.
     */
    private static final String LARGE = "w1280dp-h800dp-xlarge-land-mdpi";

    /** A RecyclerView twice as wide as the 1280 px screen, in a shown activity. */
    private RecyclerView recyclerIn(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        // The 2560 px width is twice the screen's, so columns of the wanted 1280 / 3 px fit six
        // times rather than three.
        activity.setContentView(view, new FrameLayout.LayoutParams(2560, 400));
        return view;
    }

    @Test
    @Config(qualifiers = LARGE)
    public void largeScreenPicksBestMatchingColumns() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = recyclerIn(activity);
        // Idling before the manager is attached lets layout run, so the view already has its 2560
        // px width when the manager first reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // 1280 / 3 = 426 px wanted; 2560 / 6 = 426 px.
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = LARGE)
    public void zeroWidthIsRetriedAfterLayout() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = recyclerIn(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // No layout has run yet, so the view's width is still zero and the test expects the
        // manager to keep the requested 3.
        assertEquals(3, manager.getSpanCount());
        // Running the pending layout gives the view its width, and the test expects the count to
        // be worked out again: 2560 / (1280 / 3) = 6.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-land-mdpi")
    public void normalScreenKeepsRequestedColumns() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = recyclerIn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // The screen is as wide as in the large test, but in the normal size class the requested 3
        // must stay.
        assertEquals(3, manager.getSpanCount());
    }

    /**
     * Public, static and with the default constructor, so the fragment manager can create it again
     * by class.
     */
    public static class Screen extends PreferenceFragment {
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PreferenceFragment fragment = new Screen();
        // commitNow attaches the fragment at once, so it is created before its preference manager
        // is used on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a phone");
        screen.addPreference(preference);
        fragment.setPreferenceScreen(screen);
        // Asks the screen's adapter for row 0 directly, which binds the preference into a new view
        // without any list layout.
        View row = screen.getRootAdapter().getView(0, null, new FrameLayout(activity));
        TextView title = row.findViewById(android.R.id.title);
        assertTrue(title.getText().length() > 0);
        // The preference must leave the title free to take more than one line.
        assertFalse(title.isSingleLine());
    }
}
