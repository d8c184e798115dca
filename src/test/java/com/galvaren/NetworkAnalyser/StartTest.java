/*
 * Checks the first start without permissions: the activity asks for both Phone.PERMISSIONS and
 * shows no cell until an answer comes. The tests call onRequestPermissionsResult directly with
 * request code 1 and either two grants or two denials.
 */
package com.galvaren.NetworkAnalyser;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.galvaren.NetworkAnalyser.Phone.PERMISSIONS;
import static com.galvaren.NetworkAnalyser.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void asksForBothPermissionsAndReadsTheCellAndLocationOnceGranted() {
        MainActivity activity = Phone.start(false, Phone.lte(0x1A2B3C));
        // The request must list the same permissions in the same order, and a dialog must be
        // showing while nothing has been read.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(activity, R.id.cid));

        // The shadow grant goes first so any permission check the activity makes after the answer
        // agrees with it; the cell and fix then appear as in Phone.start, 6699-60 and 51.507400.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("6699-60", text(activity, R.id.cid));
        assertEquals("51.507400", text(activity, R.id.lat));
        assertEquals("Please make sure Wi-Fi is turned off to get data speed results for Mobile Network",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedAnswerShowsItsToast() {
        MainActivity activity = Phone.start(false, Phone.lte(0x1A2B3C));
        // With both denied, the denial toast appears and the cell stays unread.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("All features won't work since permission is denied", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.cid));
    }
}
