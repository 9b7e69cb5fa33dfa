/*
 * Launches the player screen through Host and checks its first state and the context menu a long
 * press opens. The first test matches each list row against the track titles in the screen's
 * resources. It then checks the idle player controls and which options menu items exist. The
 * second test long-presses two rows and reads each dialog through longPress, with the phone type
 * changed between the two presses. That shows the ringtone entry depends on phone service, and the
 * screen is not relaunched in between.
 */
package com.bellaro.ApplaudeSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Casts the view found under root to TextView and returns its text as a String; an id that is
     * absent under root fails with a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheListAndIdleControls() {
        Audio624163 screen = new Host().launch().get();
        assertEquals("Applause Sounds", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio624163_track_titles);
        // One row per title, in array order, so the child count and each row_title must match the
        // string array exactly.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        // With no track chosen the now-playing title reads "No track" and both times read "0:00";
        // they are read through the window's decor view.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The menu Robolectric recorded for the activity; each of the five ids must resolve to an
        // item.
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        // The shipped track list does not expand, so there is nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));
    }

    /** Long-presses a row as a user would and reads the context menu dialog: title, then items. */
    private static List<String> longPress(Audio624163 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Idling the main looper lets work queued by the long click run before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        // The dialog title comes first and the adapter's items follow in order, so a single list
        // comparison checks both.
        shown.add(shadowOf(dialog).getTitle().toString());
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            shown.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return shown;
    }

    @Test
    public void longPressOpensTheRowsContextMenu() {
        Audio624163 screen = new Host().launch().get();
        // Row 1 with phone service shows the track title and all five actions.
        assertEquals(Arrays.asList("Standing Ovation", "Track info", "Set as ringtone",
                "Set as notification sound", "Set as alarm sound", "Share"), longPress(screen, 1));
        // Without phone service there is no ringtone entry.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Same order as before, with the ringtone entry dropped: row 0 now lists four actions.
        assertEquals(Arrays.asList("Applause", "Track info", "Set as notification sound",
                "Set as alarm sound", "Share"), longPress(screen, 0));
    }
}
