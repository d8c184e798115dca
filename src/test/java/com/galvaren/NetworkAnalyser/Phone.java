/*
 * Builds MainActivity against Robolectric's shadow radio and location services and gives the tests
 * short ways to feed cells and read views. start grants permissions when asked and creates the
 * activity without running its lifecycle. It then serves the cells and sets a last known passive
 * fix, and runs setup only after that, so whatever the activity reads while starting is already in
 * place.
 */
package com.galvaren.NetworkAnalyser;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.util.Arrays;

/** The tests' phone: Robolectric's radio and GPS, fed before MainActivity starts. */
final class Phone {
    /**
     * StartTest compares the requested permissions with this array in order, so its order has to
     * match the activity's request.
     */
    static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE};

    private Phone() {
    }

    /** Starts MainActivity on a phone that serves these cells and a passive fix. */
    static MainActivity start(boolean granted, CellInfo... cells) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // get() returns the instance before onCreate, which is enough to reach its system
        // services.
        MainActivity activity = controller.get();
        serve(activity, cells);
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        shadowOf(activity.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        // setup() runs create, start and resume, so the activity sees the cells and the fix fed
        // above.
        return controller.setup().get();
    }

    static void serve(Activity activity, CellInfo... cells) {
        // Replaces the whole list the shadow reports; the activity sees it only on its next read.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(cells));
    }

    /** A registered LTE cell with TAC 310, PCI 42 and an RSRP of -95 dBm. */
    static CellInfoLte lte(int ci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(310).setPci(42).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
                .build();
    }

    static String text(Activity activity, int id) {
        // Fails with a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
