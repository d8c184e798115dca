/*
 * Measures mobile download throughput and records the serving cell's identity, signal level and
 * GPS position next to each speed sample. dataSpeed starts a DownloadFile task whose background
 * thread only counts bytes into the shared AtomicLong total. A main-thread Handler calls
 * onProgressUpdate every NOTIFY_INTERVAL milliseconds to turn that count into a speed and update
 * the labels, bar graph and log list. Cell values come from getCellInfo, which
 * MyPhoneStateListener re-runs on signal changes, and position comes from getLocation's listener;
 * both write fields that each log row copies. When the task ends or is cancelled, the counters
 * reset and writeLog saves the rows as a CSV file, which shareFile offers through a send intent.
 */
package com.galvaren.NetworkAnalyser;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.opencsv.CSVWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends AppCompatActivity {
    Button checkSpeed, stopTest, share;
    ProgressBar progressBar;
    TextView speed, maxSpeed, avgSpeed, lat, lng, signal, lac, cid, psc;

    /**
     * Last computed speed in megabits per second; the handler passes it to onProgressUpdate, but
     * that method ignores its argument and recomputes it from total.
     */
    Float downloadSpeed = 0.0f;
    Float maximumSpeed = 0.0f;
    Handler handler;
    /**
     * Interval between handler ticks, set from NOTIFY_INTERVAL in dataSpeed and read by the
     * self-reposting runnable.
     */
    long delay;
    DownloadFile downloadFile;
    /**
     * Set true in dataSpeed, and false in stop, onPostExecute and onCancelled.
     */
    boolean isDownloading = false;
    /**
     * Number of handler ticks since the current test started: ticks 1 to 5 are skipped as warm-up,
     * and the task is cancelled once the count passes 1000.
     */
    int counter = 0;
    /**
     * Two-decimal string of the latest displayed speed, copied into each log row; it stays "NA"
     * until the first tick after warm-up.
     */
    String currentSpeed = "NA";
    Float speedSum = 0.0f;
    //number of bytes read since the last progress update; added to by the download thread and
    //taken by the main thread's tick
    final AtomicLong total = new AtomicLong();

    TextView textPSC;

    /**
     * Decimal eNodeB part of the last LTE cell identity read, overwritten by each LTE read in
     * getCellInfo.
     */
    String eNodeB = "";

    /**
     * Six-decimal strings written by the location listener and by getCellInfo's
     * last-known-location read; they stay "NA" until a fix is available.
     */
    String latitude = "NA", longitude = "NA";

    //Initializing signal strength
    int mSignalStrength = 0;
    //Initializing Signal Strength listener.
    MyPhoneStateListener mPhoneStatelistener;
    //Telephony manager object.
    TelephonyManager telephony;

    Runnable StatusChecker;
    //update time interval
    public static final long NOTIFY_INTERVAL = 1000;//in miliseconds
    //List data type
    List<String[]> log;
    ListView logView;
    ArrayAdapter arrayAdapter;
    /**
     * Display strings backing arrayAdapter, so changing it and then calling notifyDataSetChanged
     * refreshes the list view.
     */
    ArrayList<String> logRow;

    //Naming the variables wit current values

    String cidValue, lacValue, pscValue;
    /**
     * Created in getLocation, and unregistered in onDestroy when locationManager has been set.
     */
    LocationListener locationListener;
    LocationManager locationManager;
    /**
     * Downloads the test file only to count bytes. publishProgress is never used: the handler in
     * dataSpeed calls onProgressUpdate directly on the main thread once per second, and each call
     * turns the bytes counted since the previous call into a speed.
     */
    private class DownloadFile extends AsyncTask<String, Float, String> {

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // Computed from the bytes counted during the last tick, so 640 KB in one second
            // give 640*8/1024 = 5.00, shown as megabits per second.
            // Taking the count and resetting it in one step makes each tick measure only the bytes
            // read since the previous tick; this depends on the handler calling once per second.
            downloadSpeed = (total.getAndSet(0)*8f)/(1024f*1024f);
            // The counter is incremented before the check, so the first displayed tick is counter
            // 6 and its average divides speedSum by 1.
            counter++;
            // The first five ticks only reset the byte count, so nothing is displayed, logged or
            // graphed for them, and the progress bar stays visible until then.
            if (counter>5){ //to handle initial TCP connection latency issues
                progressBar.setVisibility(View.INVISIBLE);
                // maximumSpeed is cleared only in onPostExecute and onCancelled, so each new test
                // starts from the value that one of them left.
                if (downloadSpeed>maximumSpeed) {
                    maximumSpeed = downloadSpeed;
                    maxSpeed.setText(String.format("%.2f",maximumSpeed));
                }
                speedSum = speedSum + downloadSpeed;
                currentSpeed = String.format("%.2f",downloadSpeed);
                speed.setText(currentSpeed);
                try {
                    // The five skipped ticks add nothing to speedSum, so they are not counted.
                    Float avg = speedSum/(counter-5);
                    // For example, speeds 4.00 and 6.00 at ticks 6 and 7 give speedSum 10.00
                    // divided by 2, shown as 5.00. The graph point uses counter as its x value,
                    // keeps at most 1000 points and scrolls to the newest.
                    avgSpeed.setText(String.format("%.2f",avg));
                    //updating graph
                    series.appendData(new DataPoint(counter, downloadSpeed), true, 1000);
                    //updating log list
                    log.add(new String[] {cidValue,lacValue,pscValue, Integer.toString(mSignalStrength),
                            latitude,longitude,currentSpeed });
                    // The on-screen row leaves out latitude and longitude, while the CSV row in
                    // log keeps them.
                    logRow.add(cidValue+"       "+lacValue+"         "+pscValue+"          "+
                            Integer.toString(mSignalStrength) +"          "+currentSpeed);
                    // Any exception from formatting, the graph or the list is caught below, so the
                    // tick's remaining updates are skipped but the handler keeps ticking.
                    arrayAdapter.notifyDataSetChanged();

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // About 1000 seconds into a test this cancels the task; cancellation interrupts the
            // download thread and leads to onCancelled instead of onPostExecute.
            if(counter>1000){
                downloadFile.cancel(true);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread once doInBackground returns, whether the file was fully read
            // or the connection failed, because doInBackground catches every exception and returns
            // null.
            super.onPostExecute(s);
            isDownloading = false;
            // Without removing the callbacks, the runnable in dataSpeed would keep reposting
            // itself and calling onProgressUpdate after the test ended.
            handler.removeCallbacksAndMessages(null);
            total.set(0);
            speedSum = 0.0f;
            maximumSpeed = 0.0f;
            counter = 0;
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            stopTest.setVisibility(View.INVISIBLE);
            checkSpeed.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
            // Saves whatever rows were collected, which is only the header when the download ended
            // before tick 6.
            writeLog(log);
        }

        @Override
        protected void onCancelled() {
            // Reached after stop or the 1000-tick limit; it repeats onPostExecute's reset so that
            // either way of ending leaves the same state.
            super.onCancelled();
            isDownloading = false;
            handler.removeCallbacksAndMessages(null);
            total.set(0);
            speedSum = 0.0f;
            maximumSpeed = 0.0f;
            counter = 0;
            progressBar.setVisibility(View.INVISIBLE);
            stopTest.setVisibility(View.INVISIBLE);
            checkSpeed.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
            //writing log - results collected so far are still in the log list
            writeLog(log);
        }

        /**
         * Reads the stream in 1024-byte chunks and adds each chunk's size to total, which the main
         * thread drains every tick; the downloaded content itself is discarded.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                    byte data[] = new byte[1024];

                    // Clears any count left from before the connection opened, so the first tick
                    // measures only bytes of this download.
                    total.set(0);
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        total.addAndGet(count);
                        // The chunk just read is counted before the cancel check, so at most one
                        // extra chunk is read after cancel is requested.
                        if (isCancelled())
                            break;
                    }
                }
            } catch (Exception e) {
                // A bad URL, a failed connection or a read error ends here; null is returned, so
                // onPostExecute still runs and resets the screen.
                e.printStackTrace();
            }
            return null;
        }
    }
    GraphView graph;
    BarGraphSeries<DataPoint> series;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkSpeed = (Button) findViewById(R.id.checkSpeed);
        stopTest = (Button) findViewById(R.id.stopTest);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        share = (Button) findViewById(R.id.share);
        //Text Views for displaying stat.
        speed = (TextView) findViewById(R.id.speed);
        avgSpeed = (TextView) findViewById(R.id.avgSpeed);
        maxSpeed = (TextView) findViewById(R.id.maxSpeed);
        signal = (TextView) findViewById(R.id.signal);
        lac = (TextView) findViewById(R.id.lac);
        cid = (TextView) findViewById(R.id.cid);
        textPSC = (TextView) findViewById(R.id.textPSC); //text for PSC/BCCH/PCI
        psc = (TextView) findViewById(R.id.psc);
        lat = (TextView) findViewById(R.id.lat);
        lng = (TextView) findViewById(R.id.lng);

        //Graph setup
        graph = (GraphView) findViewById(R.id.graph);
        series = new BarGraphSeries<>();
        // Keeps the screen on while this activity is visible, so a long test is not interrupted by
        // the display timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Initializing the signal strength listener class.
        //Telephony manager instance
        telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStatelistener = new MyPhoneStateListener();
        //Telephony manager instance listening signal strength changes
        telephony.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // The x-axis bounds are fixed at 0 to 50 ticks; since displayed points start at x = 6,
        // roughly the first 44 bars fit before the view scrolls.
        graph.addSeries(series);
        //Setup fixed viewport bounds
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(50);
        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(50);

        //Log list view setup
        logView = (ListView) findViewById(R.id.logList);

        log = new ArrayList<>();
        logRow = new ArrayList<>();

        // The adapter wraps logRow itself, so rows added to or cleared from that list appear only
        // after notifyDataSetChanged.
        arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, logRow);
        logView.setAdapter(arrayAdapter);

        //Method to get Location and cell info
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 is answered in onRequestPermissionsResult, which starts location and cell
        // reads on a grant, so either branch leads to the same setup.
        if (!hasPermissions(this, permissions)) {

            ActivityCompat.requestPermissions(this, permissions, 1);

        } else {

            //getting cell info and location
            getLocation();
            getCellInfo();
            //Turn off Wi-Fi to get mobile speed results
            Toast.makeText(this,
                    "Please make sure Wi-Fi is turned off to get data speed results for Mobile Network",
                    Toast.LENGTH_LONG).show();
        }

        //Notification dialog box on starup

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown on every onCreate; setCancelable(false) means only the OK button, whose handler
        // does nothing, closes it.
        builder.setMessage("Please make sure your GPS and mobile data are enabled ! \n Also turn off your Wi-Fi else speed results will be for Wi-Fi if it is turned on.\n This app requires the following two permissions: \n 1. Location to get Lat, Long and different RF parameters. \n 2. Storage to save and share logs of speed tests performed. \n Please go to settings and give permissions if not already given. \n For multi SIM devices, results will be for SIM 1 network. \n ")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        AlertDialog alert = builder.create();
        alert.show();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the signal-strength and GPS updates that onCreate and getLocation started.
        telephony.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_NONE);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }


    /**
     * Class for updating signal strength.
     */
    class MyPhoneStateListener extends PhoneStateListener {

        /**
         * The SignalStrength argument is not used; getCellInfo queries all cells again and takes
         * the dBm value from the chosen cell.
         */
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            getCellInfo();

        }
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo){
            // Like the signal callback, this discards the list it is given and re-queries through
            // getCellInfo.
            super.onCellInfoChanged(cellInfo);
            getCellInfo();
        }
    }
    //Method for getting cell info
    public void getCellInfo() {
        // Any exception in the body is caught by the outer catch and only printed, so the labels
        // keep their last values.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Cell info is read only on API 23 and above, and only when fine location is granted;
            // below 23 nothing is read or displayed.
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.v("Result:","Permission is granted");
                    Log.i("Network type", Integer.toString(telephonyManager.getNetworkType()));
                    // Getting cell info depending on network type

                    try {
                        // getAllCellInfo may return null, which the iterator below treats as an
                        // empty list.
                        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();

                        //Get the registered cell, as it provides data for the current network
                        Iterator<CellInfo> iterator = cellInfoList != null
                                ? cellInfoList.iterator() : Collections.<CellInfo>emptyIterator();
                        // Only the first registered entry is read, or the last one when none is
                        // registered. An empty or null list leaves every value as it was.
                        if (iterator.hasNext()) {
                            CellInfo cellInfo = iterator.next();
                            // Stops at the first registered entry; if none is registered, the loop
                            // ends on the last entry.
                            while (!cellInfo.isRegistered() && iterator.hasNext())
                                cellInfo = iterator.next();
                            if (cellInfo instanceof CellInfoCdma) {
                                CellIdentityCdma cellIdentityCdma =
                                        ((CellInfoCdma) cellInfo).getCellIdentity();
                                // For CDMA, the base station id fills the CID field and the
                                // network id fills the LAC field, while PSC is shown as NA.
                                cidValue = Integer.toString(cellIdentityCdma.getBasestationId());
                                lacValue = Integer.toString(cellIdentityCdma.getNetworkId()); //not LAC
                                pscValue = "NA";
                                mSignalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoGsm) {
                                CellInfoGsm cellinfogsm = (CellInfoGsm) cellInfo;
                                CellIdentityGsm cellIdentityGsm = cellinfogsm.getCellIdentity();
                                cidValue = Integer.toString(cellIdentityGsm.getCid());
                                lacValue = Integer.toString(cellIdentityGsm.getLac());
                                // For GSM, the ARFCN is placed in the PSC field, and the label is
                                // switched to BCCH to match.
                                pscValue = Integer.toString(cellIdentityGsm.getArfcn());// not PSC
                                textPSC.setText("BCCH:");
                                mSignalStrength = cellinfogsm.getCellSignalStrength().getDbm();

                            } else if (cellInfo instanceof CellInfoLte) {
                                CellIdentityLte cellIdentityLte =
                                        ((CellInfoLte) cellInfo).getCellIdentity();

                                // For example, CI 0x1A2B3C becomes hex "1a2b3c": the last two
                                // digits "3c" give cell 60, the rest "1a2b" gives eNodeB 6699, and
                                // the result is "6699-60".
                                cidValue = Integer.toHexString(cellIdentityLte.getCi());
                                //conversion to eNodeB-Cell format based on last two digit being cell-id
                                if (cidValue.length() > 2) {
                                    eNodeB = cidValue.substring(0, cidValue.length() - 2);
                                } else {
                                    throw new IllegalArgumentException(
                                            "word has less than 4 characters!");
                                }
                                cidValue = cidValue.substring(cidValue.length() - 2);
                                cidValue = Integer.toString(Integer.parseInt(cidValue, 16));
                                eNodeB = Integer.toString(Integer.parseInt(eNodeB, 16));
                                cidValue = eNodeB + "-" + cidValue;

                                lacValue = Integer.toString(cellIdentityLte.getTac());
                                pscValue = Integer.toString(cellIdentityLte.getPci());
                                textPSC.setText("PCI:");
                                mSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                CellIdentityWcdma cellIdentityWcdma =
                                        ((CellInfoWcdma) cellInfo).getCellIdentity();

                                // For example, CID 0x12A3F4 keeps its last four hex digits "a3f4",
                                // which is the low 16 bits, and shows 41972.
                                cidValue = Integer.toHexString(cellIdentityWcdma.getCid());
                                //removing first word to keep last four characters and hex to int
                                // code is for hex (to take last four characters of rnc-cid)
                                if (cidValue.length() >= 4) {
                                    cidValue = cidValue.substring(cidValue.length() - 4);
                                } else {
                                    // Fewer than four hex digits throws; the outer catch swallows
                                    // it and the labels keep their previous values.
                                    throw new IllegalArgumentException(
                                            "word has less than 4 characters!");
                                }

                                // Converts the four kept hex digits back to a decimal string.
                                cidValue = Integer.toString(Integer.parseInt(cidValue, 16));

                                lacValue = Integer.toString(cellIdentityWcdma.getLac());
                                pscValue = Integer.toString(cellIdentityWcdma.getPsc());
                                textPSC.setText("PSC:");
                                mSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                            } else {
                                // No field is changed, so the labels below show the values from
                                // the last recognised cell.
                                Log.i("Registered cellinfo is unrecognized", "No recognised signal");
                            }

                        }


                        // The labels are set whenever the list exists, even when it is empty, so
                        // they may simply repeat earlier values.
                        if (cellInfoList!=null) {
                            lac.setText(lacValue);
                            cid.setText(cidValue);
                            psc.setText(pscValue);
                            signal.setText(Integer.toString(mSignalStrength));
                        }
                        // locationManager is set only by getLocation, so before that has run the
                        // location labels are left alone.
                        if (locationManager!=null) {
                            try {
                                //update latitude and longitude variable with values
                                latitude =
                                        String.format("%.6f",locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getLatitude());
                                longitude =
                                        String.format("%.6f",locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getLongitude());

                                lat.setText(latitude);
                                lng.setText(longitude);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } catch (SecurityException e) {
                        // Handle exception
                        e.printStackTrace();
                    }

                } else {

                    // Since the phone state listener calls this method on every signal change,
                    // this toast can appear repeatedly while the permission stays denied.
                    Log.v("Result:","Permission is revoked");
                    Toast.makeText(this,
                            "Cell info won't work as you have denied location permissions. Please go to settings to allow permission.",
                            Toast.LENGTH_LONG).show();
                }

            } else { //permission is automatically granted on sdk<23 upon installation

                Log.v("Result:","Permission is granted as sdk<23");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void dataSpeed (View view){

        // Resets the buttons, counters and labels, clears both log lists and adds the CSV header
        // before the task starts, so each test's file holds only that test.
        isDownloading = true;
        stopTest.setVisibility(View.VISIBLE);
        checkSpeed.setVisibility(View.INVISIBLE);
        share.setVisibility(View.INVISIBLE);

        counter =0;
        speedSum = 0.0f;
        speed.setText("0");
        avgSpeed.setText("0");
        maxSpeed.setText("0");

        log.clear();
        logRow.clear();
        log.add(new String[] {"CID","LAC/TAC","BCCH/PSC/PCI","Signal Level", "Latitude","Longitude", "Speed(Mbps)"});
        arrayAdapter.notifyDataSetChanged();

        // An AsyncTask can be executed only once, so each test needs a new DownloadFile.
        downloadFile = new DownloadFile();

        // The Handler is created on the main thread here, so its runnable and therefore
        // onProgressUpdate run on the UI thread.
        handler = new Handler();
        delay = NOTIFY_INTERVAL;
        handler.postDelayed(new Runnable(){
            public void run(){
                // Reposting before the update keeps a steady one-second cadence; only
                // removeCallbacksAndMessages(null) in onPostExecute or onCancelled stops the loop.
                handler.postDelayed(this, delay);
                downloadFile.onProgressUpdate(downloadSpeed);// will call you every 1 seconds
            }
        }, delay);

        //clearing series data
        series.resetData(new DataPoint[] {

        });
        try {
            progressBar.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Starting..wait for 5 seconds", Toast.LENGTH_LONG).show();
            // execute returns at once; the download runs in the background while the handler's
            // ticks measure it.
            downloadFile.execute("https://files.example/images/testFile.csv");
            if (!isDownloading){
                Toast.makeText(this, "Server not reachable. Try again after some time.", Toast.LENGTH_LONG).show();
                stopTest.setVisibility(View.INVISIBLE);
                checkSpeed.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * cancel(true) interrupts the download; the later onCancelled on the main thread stops the
     * ticks, restores the buttons and writes the log.
     */
    public void stop(View view) {
        isDownloading = false;
        downloadFile.cancel(true);
        speedSum = 0.0f;
        counter = 0;
    }

    //write the data to a CSV file in the external files directory
    public void writeLog(List<String[]> log) {
        // if permission is there then only

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("Result:","Permission is granted to write");
            try {

                //Get path to external files directory
                getExternalFilesDir("Documents");
                // getExternalFilesDir can return null when shared storage is not available; the
                // resulting exception is caught by the generic catch below.
                File root = getExternalFilesDir("Documents");
                root.mkdirs();

                String filename = "NetworkAnalysisData.csv";
                CSVWriter cw;
                String  filelocation = root.toString();
                File file = new File(filelocation,filename);

                // Both branches open the file with append false, so each save overwrites the file
                // and only the latest test's rows are kept.
                if (file.exists() && !file.isDirectory()){
                    FileWriter fw = new FileWriter(filelocation+File.separator+filename,false);
                    cw = new CSVWriter(fw);
                }
                else{
                    cw = new CSVWriter(new FileWriter(filelocation+File.separator+filename,false));
                }
                // Writes each String[] as one CSV line, with the header row that dataSpeed added
                // coming first.
                cw.writeAll(log); //write the content
                cw.close(); //close it

            }
            catch(IOException e){
                e.printStackTrace();
                Log.i("Write file :", "Failed");
            }
            catch(Exception ee){
                ee.printStackTrace();
                Log.i("Write file :", "Failed Again");
            }
        } else {

            Log.v("Result:","Permission is revoked");

            Toast.makeText(this,
                    "Log sharing won't work as you have denied storage permissions. Please go to settings to allow permission.",
                    Toast.LENGTH_LONG).show();

        }
    }
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 1 is used by both onCreate and getLocation; in each request fine location
        // comes first, so grantResults[0] is its result.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is checked, so location and cell reads start even if
                    // storage was denied; writeLog and shareFile recheck storage themselves.
                    Log.v("Result: ","Permission: "+permissions[0] + "was " + grantResults[0]);

                    getLocation();
                    getCellInfo();
                    //Turn off Wi-Fi to get mobile speed results
                    Toast.makeText(this,
                            "Please make sure Wi-Fi is turned off to get data speed results for Mobile Network",
                           Toast.LENGTH_LONG).show();

                }
                else {
                    Toast.makeText(this, "All features won't work since permission is denied", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Shares the same file path that writeLog writes; when the file does not exist, nothing is
     * shown to the user.
     */
    public void shareFile(View view) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("Result:","Permission is granted to write");
            try {
                String fileLocation = getExternalFilesDir("Documents").toString()+File.separator+"NetworkAnalysisData.csv";
                //Call sharing
                Intent intent = new Intent(Intent.ACTION_SEND);
                File mFile= new File(fileLocation);
                // An empty VmPolicy replaces any VM policy in effect, so no VM checks, such as the
                // one on exposing file URIs to other apps, remain active.
                StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
                StrictMode.setVmPolicy(policy);

                if(mFile.exists())
                {
                    intent.setType("text/csv");
                    // Passes the file as a plain file URI built from its absolute path, with a
                    // text/csv type for the chooser.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileLocation));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
                    intent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");

                    startActivity(Intent.createChooser(intent, "Share File"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("Read file :", "Failed");
            }
        } else {

            Log.v("Result:","Permission is revoked");
            Toast.makeText(this,
                    "Log sharing won't work as you have denied storage permissions. Please go to settings to allow permission.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Check if the app has the permissions
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true when the context or array is null or the array is empty, and false at the
        // first permission not granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Creates a new listener on each call; its callback sets latitude and longitude with six
     * decimals, the same format getCellInfo uses.
     */
    public void getLocation(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                Log.i("Location", location.toString());
                latitude = String.format("%.6f",location.getLatitude());
                longitude = String.format("%.6f",location.getLongitude());
                lat.setText(latitude);
                lng.setText(longitude);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            public void onProviderEnabled(String provider) {
            }
            public void onProviderDisabled(String provider) {
            }
        };
        // Requests the permission again when it is missing; otherwise GPS updates arrive no more
        // often than every 2000 ms and only after at least 10 m of movement.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            // app-defined int constant. The callback method gets the
            // result of the request.
        } else {

            // Request location updates for location manager, interval, min distance and listener
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
        }

    }
}
