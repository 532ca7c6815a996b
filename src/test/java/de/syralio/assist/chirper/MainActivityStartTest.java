/*
 * Starts MainActivity under Robolectric and checks the signal screen's first state: the stream
 * selected, the drawer view present and the default length text.
 */
package de.syralio.assist.chirper;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startShowsTheSignalScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stream shown on a fresh start is Music.
        assertEquals("Music", ((TextView) activity.findViewById(R.id.stream_selected)).getText().toString());
        assertNotNull(activity.findViewById(R.id.nav_view));
        assertEquals("0.05", ((EditText) activity.findViewById(R.id.length)).getText().toString());
    }
}
