/*
 * Checks two small screens under Robolectric: DialogActivity picks its dialog text from the
 * "dialog_type" extra and finishes once the dialog's positive button is pressed, and
 * TestPrefActivity lists exactly one preference.
 */
package com.code.lockscreen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Test
    public void dialogActivityShowsItsTypeAndFinishesWhenDismissed()
    {
        // Indexed by type - 1, so type 1 expects the first string and type 2 the second.
        String[] messages = { "将\"直接进入系统\"设为开启", "设为无" };
        for (int type = 1; type <= 2; type++) {
            DialogActivity act = Robolectric.buildActivity(DialogActivity.class,
                    new Intent().putExtra("dialog_type", type)).setup().get();
            AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
            assertEquals(messages[type - 1], MainActivityTest.message(dialog));
            assertFalse(act.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Running the main looper lets the work queued by the click run before isFinishing is
            // read.
            ShadowLooper.idleMainLooper();
            assertTrue(act.isFinishing());
        }

        // Clearing the record of shown dialogs keeps the loop's dialogs from answering the null
        // check below.
        ShadowDialog.reset();
        DialogActivity other = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("dialog_type", 3)).setup().get();
        // Type 3 has no message in the list above: no dialog appears and the activity stays open.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(other.isFinishing());
    }

    @Test
    public void testPrefActivityShowsItsPreference()
    {
        TestPrefActivity act = Robolectric.buildActivity(TestPrefActivity.class).setup().get();
        ListView list = act.getListView();
        // The list's adapter holds the preferences, so a count of 1 means nothing else was added.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("测试选项", ((Preference)list.getAdapter().getItem(0)).getTitle().toString());
    }
}
