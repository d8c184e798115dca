/*
 * Checks what MainActivity shows for the serving cell and the location, using cells that Phone
 * feeds to Robolectric's telephony and location shadows. Each test starts the activity through
 * Phone.start, which serves cells and a passive fix before setup. It then swaps the served cells
 * with Phone.serve and triggers a refresh, either by calling getCellInfo directly or by setting a
 * signal strength on the shadow TelephonyManager. assertCell reads five TextViews at once, so each
 * expectation lists id, area code, channel label, channel and dBm in that order.
 */
package com.galvaren.NetworkAnalyser;

import static android.os.Looper.getMainLooper;
import static com.galvaren.NetworkAnalyser.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;

@RunWith(RobolectricTestRunner.class)
public class CellAndLocationTest {
    @Test
    public void showsTheFirstCellAsENodeBAndCell() {
        // Two registered cells are served and the LTE one comes first; its id 0x1A2B3C is expected
        // as 6699-60, which is 0x1A2B and 0x3C in decimal, and the GSM cell is not shown.
        MainActivity activity = Phone.start(true, Phone.lte(0x1A2B3C), gsm(4660));
        assertCell(activity, "6699-60", "310", "PCI:", "42", "-95");
    }

    @Test
    public void showsEachFixWithSixDecimals() {
        MainActivity activity = Phone.start(true, Phone.lte(0x1A2B3C));
        // 51.5074 and -0.1278 come from the passive fix that Phone.start leaves as the last known
        // location, padded to six decimals.
        assertEquals("51.507400", text(activity, R.id.lat));
        assertEquals("-0.127800", text(activity, R.id.lng));

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8583701);
        fix.setLongitude(2.2944813);
        shadowOf(locationManager).simulateLocation(fix);
        // Idling the main looper runs the delivery posted to it before the fields are read;
        // 48.8583701 is then rounded to 48.858370 and 2.2944813 to 2.294481.
        shadowOf(getMainLooper()).idle();
        assertEquals("48.858370", text(activity, R.id.lat));
        assertEquals("2.294481", text(activity, R.id.lng));
    }

    @Test
    public void aSignalStrengthChangeRefreshesTheCell() {
        MainActivity activity = Phone.start(true, Phone.lte(0x1A2B3C));
        // The GSM cell replaces the LTE one only in the shadow; nothing on screen changes until a
        // refresh happens.
        Phone.serve(activity, gsm(4660));
        // Setting a signal strength reaches the activity's listener, which re-reads the cells: GSM
        // cid 4660 is shown as is, with BCCH: as label and ARFCN 62 as channel.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength());
        assertCell(activity, "4660", "1001", "BCCH:", "62", "-75");
    }

    @Test
    public void lteSplitsTheIdIntoENodeBAndCellAndRefusesTooShortAnId() {
        // 0x13C splits into 0x1 and 0x3C, so it shows as 1-60.
        MainActivity activity = Phone.start(true, Phone.lte(0x13C));
        assertEquals("1-60", text(activity, R.id.cid));
        // 0x3C has only two hex digits; after the explicit refresh the earlier 1-60 must still be
        // shown.
        Phone.serve(activity, Phone.lte(0x3C));
        activity.getCellInfo();
        assertEquals("1-60", text(activity, R.id.cid));
    }

    @Test
    public void wcdmaKeepsTheLastFourHexDigits() {
        // 0x12A3F4 keeps its last four hex digits, 0xA3F4, shown as 41972; area 2002, PSC 300 and
        // RSCP -90 come from the wcdma helper.
        MainActivity activity = Phone.start(true, wcdma(0x12A3F4));
        assertCell(activity, "41972", "2002", "PSC:", "300", "-90");
        // 0xA3F5 changes the shown id to 41973, while 0x3F6 below, with three hex digits, leaves
        // it unchanged.
        Phone.serve(activity, wcdma(0xA3F5));
        activity.getCellInfo();
        assertEquals("41973", text(activity, R.id.cid));
        Phone.serve(activity, wcdma(0x3F6));
        activity.getCellInfo();
        assertEquals("41973", text(activity, R.id.cid));
    }

    @Test
    public void cdmaShowsTheBaseStationAndNetworkAndKeepsTheLabel() {
        MainActivity activity = Phone.start(true, gsm(4660));
        CellInfoCdma cdma = new CellInfoCdma();
        cdma.setRegistered(true);
        // The network id 7 is expected in the area field and the base station id 321 in the id
        // field; the label stays BCCH: from the GSM cell shown first, and the channel field shows
        // NA.
        cdma.setCellIdentity(new CellIdentityCdma(7, 8, 321, 0, 0, null, null));
        cdma.setCellSignalStrength(new CellSignalStrengthCdma(-80, -10, -80, -10, 5));
        Phone.serve(activity, cdma);
        activity.getCellInfo();
        assertCell(activity, "321", "7", "BCCH:", "NA", "-80");
    }

    @Test
    public void closingTheScreenStopsItsRadioAndGpsUpdates() {
        // Permissions are granted here because the activity is built without Phone.start, so no
        // cells are served before setup and the id field begins empty.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Phone.PERMISSIONS);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // Setup registers exactly one location listener, and destroy must remove it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        screen.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // After destroy, neither a newly served cell nor a signal change may reach the activity,
        // so the id field stays empty.
        Phone.serve(activity, Phone.lte(0x1A2B3C));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength());
        assertEquals("", text(activity, R.id.cid));
    }

    /**
     * A registered GSM cell with LAC 1001, ARFCN 62 and an RSSI of -75; only the cid varies
     * between tests.
     */
    private static CellInfo gsm(int cid) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(1001).setArfcn(62).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build())
                .build();
    }

    /**
     * A registered WCDMA cell with LAC 2002, PSC 300 and an RSCP of -90 dBm; only the cid varies
     * between tests.
     */
    private static CellInfo wcdma(int cid) {
        return CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(cid).setLac(2002).setPsc(300).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build())
                .build();
    }

    /**
     * Compares the id, area, channel label, channel and signal views in one call; the first
     * mismatch fails the test.
     */
    private static void assertCell(MainActivity activity, String cid, String lac, String label, String psc,
            String dbm) {
        assertEquals(cid, text(activity, R.id.cid));
        assertEquals(lac, text(activity, R.id.lac));
        assertEquals(label, text(activity, R.id.textPSC));
        assertEquals(psc, text(activity, R.id.psc));
        assertEquals(dbm, text(activity, R.id.signal));
    }
}
