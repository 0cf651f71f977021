/*
 * Drives MainActivity under Robolectric, with the CSV and notes served by a MockWebServer whose
 * URLs setUp writes into the "Strrings" preferences before any activity is built. Each test calls
 * launch or start to set permissions and location providers and create the activity. It then uses
 * await to pump the main looper until the shown rows or dialogs match, because the list is rebuilt
 * on a worker thread. rows and row bind each adapter position into a fresh holder, so they read
 * what would be shown whatever the RecyclerView has laid out. Tests that need distances write
 * points into the app's location database and simulate a GPS fix.
 */
package com.cyronex.howard.taiwanMask;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import com.regalscan.regalutilitylib.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every CSV body built here, and in CsvReaderTest, starts with this column header row.
     */
    static final String HEADER = "醫事機構代碼,醫事機構名稱,醫事機構地址,醫事機構電話,成人口罩剩餘數,兒童口罩剩餘數,來源資料時間\n";
    /**
     * Order matters, since locationPermissionIsAskedUntilGranted compares the requested
     * permissions with assertArrayEquals.
     */
    static final String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    // The first city and district are 臺北市中正區: A1 to A3 stand there, A1 spelt with 台 and full-width digits.
    static final String CSV = HEADER
            + "A1,甲藥局,台北市中正區一路１號,02-1,10,5,t\n"
            + "A2,乙藥局,臺北市中正區二路2號,02-2,0,7,t\n"
            + "A3,丙藥局,臺北市中正區三路3號,02-3,4,0,t\n"
            + "A4,丁藥局,臺北市大安區四路4號,02-4,9,9,t\n"
            + "A5,戊藥局,新北市板橋區五路5號,02-5,1,1,t\n";
    /**
     * Notes keyed by store code. A2 has a note of " - " and an empty custom note, so its note view
     * is hidden. A3's lone "-" note is dropped but C3 is kept, which shows as "\nC3". A4 and A5
     * have no entry.
     */
    static final String NOTES = "{\"features\":["
            + "{\"properties\":{\"id\":\"A1\",\"note\":\"N1\",\"custom_note\":\"C1\"}},"
            + "{\"properties\":{\"id\":\"A2\",\"note\":\" - \",\"custom_note\":\"\"}},"
            + "{\"properties\":{\"id\":\"A3\",\"note\":\"-\",\"custom_note\":\"C3\"}}]}";
    /**
     * Rows for 臺北市中正區 before any distance is known: each name is followed by a space and an empty
     * distance. A4 and A5 lie in other districts, and the ad row sits at index 2 among the three
     * stores.
     */
    static final List<String> FIRST = Arrays.asList("甲藥局 ", "乙藥局 ", "ad", "丙藥局 ");

    /**
     * One server per test, shut down in tearDown. Its dispatcher reads csv and csvCode on every
     * request, so a test can change the reply between refreshes.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the dispatcher reads these on the server's thread while the test thread
     * writes them.
     */
    volatile String csv = CSV;
    volatile int csvCode = 200;
    Application app;
    MainActivity activity;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matched on the full path, so only /csv gets the CSV with the current csvCode.
                // The notes URL, like any other path, gets NOTES with the default 200.
                if (request.getPath().equals("/csv"))
                    return new MockResponse().setResponseCode(csvCode).setBody(csv);
                return new MockResponse().setBody(NOTES);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so the very first download already goes to this
        // server.
        app.getSharedPreferences("Strrings", 0).edit()
                .putString("CsvUrl", server.url("/csv").toString())
                .putString("NoteUrl", server.url("/notes").toString()).apply();
    }

    @After
    public void tearDown() throws Exception {
        // Utility holds its progress dialog in a static field, so a test that ends mid-download
        // would leave it open for the next test.
        Utility.dismissProgressDialog();
        server.shutdown();
    }

    /**
     * Permission and provider states must be set before setupActivity, which runs the activity up
     * to resumed, so its first checks see them. GPS and network providers both get the same on/off
     * state.
     */
    private void launch(boolean granted, boolean locationOn) {
        if (granted)
            shadowOf(app).grantPermissions(PERMS);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, locationOn);
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.recyclerView);
    }

    /** Starts on a device with location on and waits for 臺北市中正區's stores. */
    private void start() {
        launch(true, true);
        // Waits for the three stores and the ad row listed in FIRST.
        await(() -> rows().equals(FIRST));
    }

    /**
     * Polls for up to 20 s, idling the main looper each pass so that posted UI work runs. An
     * exception from the condition counts as not met yet. The last check after the deadline turns
     * a timeout into a failed assertion.
     */
    private void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(activity.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean())
                    return;
                Thread.sleep(20);
            } catch (Exception e) {
                // the list is being rebuilt on a worker thread: look again
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Binds the position into a new holder instead of reading laid-out children, so off-screen
     * positions can be read too. getItemViewType picks the ad layout where one is due.
     */
    private View row(int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Each shown row as "name distance", or "ad" for an ad row. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(i);
            // An ad row's layout has no tvName view, which is how ad rows are told apart here.
            rows.add(row.findViewById(R.id.tvName) == null ? "ad" : text(row, R.id.tvName) + " " + text(row, R.id.tvFar));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * ShadowDialog keeps every dialog shown during the test, so dismissed ones are skipped and the
     * match is on the AppCompat alert title.
     */
    private static Dialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && view != null && title.equals(view.getText().toString()))
                return dialog;
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Clicks the first view whose text matches, such as a toolbar item. If none matches,
     * views.get(0) throws IndexOutOfBoundsException.
     */
    private void click(String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /**
     * TGOSX carries the longitude and TGOSY the latitude, matching the argument order of Distance
     * below. OPEN_READWRITE does not create the file, so this only works once the app has made its
     * database, which is why callers run start() first.
     */
    private void putLocation(String code, double tgosx, double tgosy) {
        ContentValues row = new ContentValues();
        row.put("code", code);
        row.put("TGOSX", tgosx);
        row.put("TGOSY", tgosy);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getApplicationInfo().dataDir, "databases/loactionData.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.insert("data", null, row);
        db.close();
    }

    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Hands the fix to the registered location listeners. Callers then wait for the rows to
        // show distances.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void startShowsTheMainScreenWithTheSavedCityAndArea() {
        // City 2 and Area 2 are spinner positions, here 新北市 and 板橋區.
        app.getSharedPreferences("Strrings", 0).edit().putInt("City", 2).putInt("Area", 2).apply();
        launch(false, true);
        Spinner city = activity.findViewById(R.id.spinner);
        Spinner area = activity.findViewById(R.id.spinner2);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("口罩庫存查詢", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(22, city.getAdapter().getCount());
        assertEquals("新北市", city.getSelectedItem());
        assertEquals(29, area.getAdapter().getCount());
        assertEquals("板橋區", area.getSelectedItem());
        // Restoring the saved district must not reset Area, unlike a city change, which sets it to
        // 0.
        assertEquals(2, app.getSharedPreferences("Strrings", 0).getInt("Area", -1));
    }

    @Test
    public void locationPermissionIsAskedUntilGranted() throws Exception {
        launch(false, true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMS, request.requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // Never ask again: only the app settings can grant.
        activity.onRequestPermissionsResult(100, PERMS, denied);
        // With no rationale to show, EasyPermissions treats the denial as permanent and opens its
        // app-settings holder activity.
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With a rationale due, the next denial counts as a plain refusal, so the 警告 dialog is
        // shown instead.
        for (String perm : PERMS)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        activity.onRequestPermissionsResult(100, PERMS, denied);
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) dialogTitled("警告")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("應用程式需要權限", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Once granted, the activity starts the download, so the first request the server records
        // is the CSV.
        shadowOf(app).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(100, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("/csv", server.takeRequest(10, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void refreshShowsTheParsedStoresOfTheChosenDistrict() {
        start();
        View first = row(0);
        // A1 was written with 台 and a full-width 1, and the shown address has both normalised.
        assertEquals("臺北市中正區一路1號", text(first, R.id.tvAddress));
        assertEquals("10", text(first, R.id.tvAdult));
        assertEquals("5", text(first, R.id.tvChild));
        assertEquals("02-1", text(first, R.id.tvPhone));
        // Row 2 is the ad row, and its card stays hidden.
        assertEquals(View.GONE, row(2).findViewById(R.id.cardView).getVisibility());
        // Two requests are expected, the CSV and then the notes. The test ends only after both and
        // after the progress dialog closes, so no download runs on into the next test.
        await(() -> server.getRequestCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedDownloadsShowTheirToastAndCloseTheDialog() throws Exception {
        // A 500 reply reaches the server and gives the plain failure message. The refused
        // connection below gives the message that asks to check the network.
        csvCode = 500;
        launch(true, true);
        await(() -> "資料更新失敗".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());

        // Starting and then shutting down a server leaves a local URL nothing listens on, so the
        // next download cannot connect.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        app.getSharedPreferences("Strrings", 0).edit().putString("CsvUrl", closed.url("/csv").toString()).apply();
        click("重新整理");
        await(() -> "資料更新失敗-請確認網路是否連線".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void locationOffAsksForTheSettingsAndTakesThePositionOnReturn() {
        // With both providers off, the activity asks to open the location settings.
        launch(true, false);
        ((AlertDialog) dialogTitled("GPS尚未開啟")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(100, settings.requestCode);

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is switched back on, while the last known fix is set for GPS.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(25.04);
        gps.setLongitude(121.51);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // RESULT_CANCELED is what the settings screen returns, and the activity still reads the
        // position, so it acts on the return itself and not on the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertEquals(25.04, activity.myLoaction_Latitude, 0);
        assertEquals(121.51, activity.myLoaction_Longitude, 0);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity.LocationChange));
    }

    @Test
    public void cityAndDistrictFilterTheStoresAndAreSaved() {
        start();
        Spinner city = activity.findViewById(R.id.spinner);
        Spinner area = activity.findViewById(R.id.spinner2);

        // District 4 of 臺北市 is 大安區, where only A4 stands, and one store gets no ad row.
        area.setSelection(4);
        await(() -> rows().equals(Arrays.asList("丁藥局 ")));
        assertEquals(4, app.getSharedPreferences("Strrings", 0).getInt("Area", -1));

        // Changing the city resets the district to its first entry, 萬里區 for 新北市, which has no
        // stores, and saves Area as 0.
        city.setSelection(2);
        await(() -> "萬里區".equals(area.getSelectedItem()) && rows().isEmpty());
        assertEquals(2, app.getSharedPreferences("Strrings", 0).getInt("City", -1));
        assertEquals(0, app.getSharedPreferences("Strrings", 0).getInt("Area", -1));

        // District 2 of 新北市 is 板橋區, A5's district.
        area.setSelection(2);
        await(() -> rows().equals(Arrays.asList("戊藥局 ")));
    }

    @Test
    public void stockBoxesKeepStoresWithAdultOrChildStock() throws Exception {
        start();
        CheckBox adult = activity.findViewById(R.id.checkBox);
        CheckBox child = activity.findViewById(R.id.checkBox2);

        adult.setChecked(true);
        // The filter runs on a worker; the shown list changes only when the UI thread runs.
        Thread.sleep(500);
        assertEquals(FIRST.size(), list.getAdapter().getItemCount());
        // Adult stock only: A2 has 0 adult masks and drops out, and with two stores no ad row
        // shows.
        await(() -> rows().equals(Arrays.asList("甲藥局 ", "丙藥局 ")));
        child.setChecked(true);
        // With both boxes checked a store needs both kinds of stock, which only A1 has.
        await(() -> rows().equals(Arrays.asList("甲藥局 ")));
        adult.setChecked(false);
        // Child stock only: A3 has 0 child masks and drops out.
        await(() -> rows().equals(Arrays.asList("甲藥局 ", "乙藥局 ")));

        // Without the location database every store still passes, with no distance.
        new File(app.getApplicationInfo().dataDir, "databases/loactionData.db").delete();
        // Child is still checked, so both boxes apply again and only A1 passes.
        adult.setChecked(true);
        await(() -> rows().equals(Arrays.asList("甲藥局 ")));
    }

    @Test
    public void aLocationUpdateSortsTheStoresByDistance() {
        start();
        putLocation("A1", 121.51, 25.14);
        putLocation("A2", 121.52, 25.04);
        // A1 lies 0.1° of latitude from the fix and shows 11.13 km. A2 lies 0.01° of longitude
        // away and shows 1.01 km, less than a tenth because longitude degrees shrink away from the
        // equator. The ad row stays at index 2 after the sort.
        moveTo(25.04, 121.51);
        // A3 has no row: its distance stays blank and, as 0, sorts first.
        await(() -> rows().equals(Arrays.asList("丙藥局 ", "乙藥局 1.01 km", "ad", "甲藥局 11.13 km")));
    }

    @Test
    public void adRowsFollowTheResultCountAndUpdatesKeepTheScroll() {
        start();
        // Twelve stores B0 to B11, all in 臺北市中正區 with one adult and one child mask each.
        StringBuilder twelve = new StringBuilder(HEADER);
        for (int i = 0; i < 12; i++)
            twelve.append("B").append(i).append(",店").append(i).append(",臺北市中正區").append(i).append("號,0,1,1,t\n");

        // Only the first six stores: the cut ends just before B6's row.
        csv = HEADER + twelve.substring(HEADER.length(), twelve.indexOf("B6"));
        click("重新整理");
        // Six stores give seven rows, with the ad at index 5.
        await(() -> rows().size() == 7 && rows().indexOf("ad") == 5);

        csv = twelve.toString();
        click("重新整理");
        // Twelve stores give 13 rows, with a single ad at index 10.
        await(() -> rows().size() == 13 && rows().indexOf("ad") == 10 && rows().lastIndexOf("ad") == 10
                && !ShadowDialog.getLatestDialog().isShowing());

        // The list is scrolled near its end, and then a location update re-sorts it. The first
        // visible position must be unchanged afterwards, so an update does not jump the list back
        // to the top.
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.scrollToPosition(12);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int shown = layout.findFirstVisibleItemPosition();
        assertTrue(shown > 0);
        putLocation("B0", 121.52, 25.04);
        moveTo(25.04, 121.51);
        // B0 is the only store with a location row, so it sorts last at 1.01 km while the other
        // eleven stay 0. Index 12 is the last row.
        await(() -> rows().get(12).equals("店0 1.01 km"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void tappingAStoreShowsItsNotesCallAndMap() {
        start();
        // Tapping inside await repeats the tap until the notes have arrived and the dialog shows
        // A1's note and custom note on two lines.
        await(() -> {
            row(0).performClick();
            return text(ShadowDialog.getLatestDialog(), R.id.tvNote).equals("N1\nC1");
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("甲藥局", text(dialog, androidx.appcompat.R.id.alertTitle));

        dialog.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:02-1", call.getDataString());
        dialog.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query is the shown address, with its normalised 臺, followed by the store name.
        assertEquals("geo:0,0?q=臺北市中正區一路1號 甲藥局", map.getData().toString());

        // A lone "-" is no note; with both notes blank the note is hidden.
        row(1).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvNote).getVisibility());
        // Row 3, because row 2 is the ad.
        row(3).performClick();
        assertEquals("\nC3", text(ShadowDialog.getLatestDialog(), R.id.tvNote));
    }

    /**
     * Overload of text for dialogs, which look views up by id as a View does.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shareOpensAChooserWithTheShareText() {
        launch(false, true);
        click("分享");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("台灣口罩庫存即時查詢APP"));
    }

    @Test
    public void distanceIsInKilometresAndZeroForAnUnknownPoint() {
        launch(false, true);
        // Each point is given as longitude then latitude. The exact match with a delta of 0 means
        // the result is rounded to two decimals. A zero coordinate on either side is treated as an
        // unknown point and gives 0.
        assertEquals(11.13, activity.Distance(121.51, 25.14, 121.51, 25.04), 0);
        assertEquals(0, activity.Distance(0, 25.14, 121.51, 25.04), 0);
        assertEquals(0, activity.Distance(121.51, 25.14, 121.51, 0), 0);
    }
}
