/*
 * Launches MainActivity once through Host and checks the station screen: the action bar is hidden,
 * system-bar insets become padding, the station name and the three controls are present, and the
 * page loads with JavaScript on. The service is destroyed after the test.
 */
package com.calrevik.fenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest
{
    private final Host host = new Host();

    @After
    public void close()
    {
        host.close();
    }

    @Test
    public void showsStationAndLoadsItsPage() throws Exception
    {
        MainActivity activity = host.launch();
        assertFalse(activity.getSupportActionBar().isShowing());

        View main = activity.findViewById(R.id.main);
        // Insets of 1, 2, 3 and 4 must come back as left, top, right and bottom padding, so the
        // root view takes the system bars' insets unchanged.
        ViewCompat.dispatchApplyWindowInsets(main, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[]{1, 2, 3, 4},
                new int[]{main.getPaddingLeft(), main.getPaddingTop(), main.getPaddingRight(), main.getPaddingBottom()});

        TextView name = activity.findViewById(R.id.txtStationName);
        assertEquals(activity.getString(R.string.radio_name), name.getText().toString());
        // A marquee scrolls only on a single-line view that is selected.
        assertTrue(name.isSingleLine() && name.isSelected());
        assertEquals(TextUtils.TruncateAt.MARQUEE, name.getEllipsize());
        for (int control : new int[]{R.id.lblStatus, R.id.btnPlay, R.id.btnStop}) {
            assertNotNull(activity.findViewById(control));
        }

        WebView page = activity.findViewById(R.id.webview);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.radio_url), shadowOf(page).getLastLoadedUrl());
    }
}
