/*
 * Shows stock counts for stores in a chosen city and district. The activity downloads a CSV of
 * stores into allData, filters it into the list the RecyclerView adapter shows, and sorts the
 * matches with the MaskBean comparator. Startup runs init, which wires the spinners and checkboxes
 * and then asks for location permission. Once permission is held, downloadFile copies a bundled
 * coordinate database out of the assets, reads the device location and fetches the CSV; the first
 * CSV arrival also starts a one-time fetch of per-store notes. filterData is the step shared by
 * every data, spinner, checkbox and location change, and it holds the same lock readData uses when
 * it replaces allData.
 */
package com.cyronex.howard.taiwanMask;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.regalscan.regalutilitylib.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * EasyPermissions callbacks decide whether downloadFile runs, so nothing is downloaded until
 * location permission is held.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private Toolbar toolbar;
    private Spinner spinnerCity;
    private RecyclerView recyclerView;
    private Spinner spinnerArea;
    private RecyclerView.Adapter adapter;
    private CheckBox checkBox,checkBox2;
    private String downloadPath;
    private ConstraintLayout adView;
    /**
     * Reassigned on every getLocationData call and closed on that call's normal path; no other
     * method uses it.
     */
    private SQLiteDatabase db;
    /**
     * The adapter was built around this list, so it must be changed in place and never replaced.
     * filterData clears and refills it only inside runOnUiThread blocks. It holds store rows plus
     * placeholder ad rows.
     */
    private ArrayList<MaskBean> data = new ArrayList<>();
    /**
     * Every parsed CSV row. readData replaces its contents under the activity lock and filterData
     * reads it under the same lock. filterData also writes coordinates and distance back into
     * these shared MaskBean objects.
     */
    private ArrayList<MaskBean> allData = new ArrayList<>();
    /**
     * True until the first area selection has been filtered. While it is true, a city selection
     * keeps the saved Area index instead of resetting it to 0, and the area listener shows no
     * progress dialog. This lets startup restore the saved city and district quietly.
     */
    private boolean isReseting = true;
    private SharedPreferences pref;
    private LocationManager mLocationManager;
    /**
     * The user's position in degrees; 0 means not yet known. Distance returns 0 when this latitude
     * is 0, and the adapter then shows no distance text.
     */
    double myLoaction_Latitude = 0, myLoaction_Longitude = 0;
    /**
     * Holds the features array from the notes download. It stays null until that download
     * succeeds, and until then the store dialogs show no note.
     */
    private JSONArray noteJSON;
    /**
     * Lets readData start the notes download only after the first CSV load; later refreshes skip
     * it.
     */
    boolean isOnCreate=true;


    /**
     * Location updates requested in downloadFile and onActivityResult land here. Each fix
     * re-filters with is_GPS true, so distances and order update without the list jumping back to
     * the top.
     */
    public LocationListener LocationChange = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            try {
                myLoaction_Latitude = location.getLatitude();
                myLoaction_Longitude = location.getLongitude();
                Log.d("更新位置", myLoaction_Latitude + "," + myLoaction_Longitude);
                filterData(true);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * The array index is what the City preference stores and restores, so reordering the array
     * would restore a different city. Each name must also be a key in area.json.
     */
    final String City[] = {"臺北市", "基隆市", "新北市", "桃園市", "新竹市", "新竹縣", "苗栗縣", "臺中市", "彰化縣", "南投縣", "雲林縣", "嘉義市", "嘉義縣", "臺南市", "高雄市", "屏東縣", "臺東縣", "花蓮縣", "宜蘭縣", "澎湖縣", "金門縣", "連江縣"};
    String action[] = {"撥打電話", "開啟導航"};
    /**
     * Districts of the selected city. The array starts empty, so the area spinner has no items
     * until the city listener fills it through readJsonArea.
     */
    String area[] = new String[0];
    /**
     * Set by loadDataBase; getLocationData depends on it having run first.
     */
    String DB_PATH = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Holds the selected City and Area indexes and can override the CSV and note URLs through
        // CsvUrl and NoteUrl.
        pref = getSharedPreferences("Strrings", MODE_PRIVATE);
        downloadPath = getExternalFilesDir("").getAbsolutePath();
        // init ends in checkPermission, which may start the download at once. loadNativeAd runs
        // afterward, so the first ad rows can be bound before any ad is ready, and they are then
        // hidden.
        init();
        loadNativeAd();

    }

    /**
     * Copies the bundled coordinate database from the assets into the app's databases directory in
     * 1 KB chunks. Any earlier copy is deleted first, so every refresh replaces it with the asset
     * version. Failures are only logged.
     */
    private void loadDataBase() {
        try {
            AssetManager assetManager = getAssets();
            DB_PATH = getApplicationInfo().dataDir + "/databases/";
            byte[] buffer = new byte[1024];

            // When the file is absent, only the directory is ensured. mkdir creates just the last
            // path level, below the app's data directory.
            if (!new File(DB_PATH + "loactionData.db").exists()) {//判斷檔案是否存在
                File dir = new File(DB_PATH);//檔案目錄
                if (!dir.exists()) {//判斷檔案目錄是否存在
                    dir.mkdir();
                }
            } else {
                new File(DB_PATH + "loactionData.db").delete();
            }

            try {
                InputStream inputStream = assetManager.open("loactionData.db");
                OutputStream outputStream = new FileOutputStream(DB_PATH + "loactionData.db");
                int count = 0;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // count of bytes actually read.
                while ((count = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and builds the adapter over data. The toolbar and spinners are set up before
     * the permission check, so they are configured before any download can reach filterData.
     */
    private void init() {
        recyclerView = findViewById(R.id.recyclerView);
        toolbar = findViewById(R.id.toolbar);
        spinnerCity = findViewById(R.id.spinner);
        checkBox = findViewById(R.id.checkBox);
        checkBox2 = findViewById(R.id.checkBox2);
        spinnerArea = findViewById(R.id.spinner2);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MaskAdapter(data);

        recyclerView.setAdapter(adapter);

        setToolbar();
        setSpinnerCity();
        setSpinnerArea();
        checkPermission();

        // Both checkboxes re-filter off the UI thread behind a progress dialog. filterData posts
        // its own list updates, and the dismiss is posted after them, so the dialog closes once
        // the list has been refilled.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            recyclerView.stopScroll();
            Utility.showProgressDialog(this, "載入中...");
            new Thread(() -> {
                filterData(false);
                runOnUiThread(() -> {
                    Utility.dismissProgressDialog();
                });
            }).start();

        });
        checkBox2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            recyclerView.stopScroll();
            Utility.showProgressDialog(this, "載入中...");
            new Thread(() -> {
                filterData(false);
                runOnUiThread(() -> {
                    Utility.dismissProgressDialog();
                });
            }).start();
        });

    }

    /**
     * Reads area.json from the assets on every call and copies the array stored under the city
     * name into area. On any failure, such as a city missing from the file, area keeps its
     * previous contents.
     */
    private void readJsonArea(String CityName) {

        try {
            AssetManager assetManager = getAssets();
            InputStream inputStream = assetManager.open("area.json");     //json檔案放在Asststs檔案底下
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray jsonArray = jsonObject.getJSONArray(CityName);
            area = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                area[i] = jsonArray.getString(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("口罩庫存查詢");
        toolbar.setTitleTextColor(Color.WHITE);

    }

    /**
     * Fills the city spinner and restores the saved index. Each selection saves the new index,
     * reloads the district list and rebuilds the area adapter at the saved Area index. Once
     * startup is over, that index is first reset to 0, so a new city starts at its first district.
     */
    private void setSpinnerCity() {

        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this, R.layout.spinner_out, City);
        myAdapter.setDropDownViewResource(R.layout.spinner_in);
        spinnerCity.setAdapter(myAdapter);
        spinnerCity.setSelection(pref.getInt("City", 0));
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recyclerView.stopScroll();
                pref.edit().putInt("City", position).apply();
                if (!isReseting)
                    pref.edit().putInt("Area", 0).apply();

                readJsonArea(City[position]);
                // Rebuilds only after setSpinnerArea has created the first adapter. The new
                // adapter wraps the area array that readJsonArea just replaced.
                if (areaAdapter != null) {
                    areaAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_out, area);
                    areaAdapter.setDropDownViewResource(R.layout.spinner_in);
                    spinnerArea.setAdapter(areaAdapter);
                    spinnerArea.setSelection(pref.getInt("Area", 0));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Null until setSpinnerArea runs; the city listener replaces it each time a city is selected.
     */
    ArrayAdapter<String> areaAdapter;

    /**
     * Starts with the empty area array. Each district selection saves its index and re-filters on
     * a new thread. During startup it shows no dialog, and after that first filter it clears
     * isReseting instead of posting a dismiss.
     */
    private void setSpinnerArea() {

        areaAdapter = new ArrayAdapter<String>(this, R.layout.spinner_out, area);
        areaAdapter.setDropDownViewResource(R.layout.spinner_in);
        spinnerArea.setAdapter(areaAdapter);
        spinnerArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recyclerView.stopScroll();
                pref.edit().putInt("Area", position).apply();
                if (!isReseting)
                    Utility.showProgressDialog(MainActivity.this, "載入中...");
                // Filtering runs off the UI thread because it makes one database lookup per
                // matching store.
                new Thread(() -> {
                    filterData(false);
                    if (!isReseting)
                        runOnUiThread(() -> {
                            Utility.dismissProgressDialog();
                        });
                    else isReseting = false;
                }).start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Runs on OkHttp's callback thread. It parses the CSV through CsvReader, replaces allData and
     * filters. The finally block always posts the UI step, so the progress dialog from
     * OKhttpGetCSV is dismissed even if parsing throws.
     */
    private void readData(BufferedReader br) {
        try {
            CsvReader csvReader = CsvReader.getInstance(",", "UTF-8");
            ArrayList<MaskBean> csvData = csvReader.getCSVData(br);
            // allData is swapped under filterData's lock, so a running filter never sees it half
            // filled.
            synchronized (this) {
                allData.clear();
                allData.addAll(csvData);
            }
            filterData(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posted after filterData's own posts, so the scroll and notify run once data has been
            // refilled.
            runOnUiThread(() -> {
                recyclerView.scrollToPosition(0);
                Utility.dismissProgressDialog();
                adapter.notifyDataSetChanged();
                if (isOnCreate) {
                    isOnCreate = false;
                    OKhttpGetNote();
                }

            });
        }
    }

    /**
     * Rebuilds the visible list from allData. A store matches when its address contains the city
     * name followed by the district name. With checkBox ticked it also needs adult stock above 0;
     * with checkBox2 ticked, child stock above 0; with both ticked, both. Each match gets
     * coordinates and a distance, then the matches are sorted and interleaved with ad
     * placeholders. Being synchronized keeps calls from spinners, checkboxes, location and
     * downloads from overlapping.
     */
    private synchronized void filterData(boolean is_GPS) {

        try {
            // Returns without change while either spinner has no item, as before the district list
            // is loaded.
            if (spinnerCity.getSelectedItem() == null || spinnerArea.getSelectedItem() == null) return;
            // Example: 臺北市 followed by 大安區 gives 臺北市大安區, and any address containing that text
            // matches.
            String selectAddress = spinnerCity.getSelectedItem().toString() + spinnerArea.getSelectedItem().toString();
            ArrayList<MaskBean> selectedArraty = new ArrayList<MaskBean>();

            for (int i = 0; i < allData.size(); i++) {
                // Rows without an address are skipped, so only the placeholders added below reach
                // the adapter's null-address ad check.
                if (allData.get(i).getAddress() != null) {
                    if (checkBox.isChecked() && checkBox2.isChecked()) {
                        if (allData.get(i).getAddress().contains(selectAddress) && allData.get(i).getAdultCount() > 0 && allData.get(i).getChildCount() > 0) {
                            // getLocationData returns {TGOSX, TGOSY}, so index 1 is stored as
                            // latitude and index 0 as longitude. A store with no database row gets
                            // longitude 0, which makes Distance return 0.
                            double[] GPSloaction = getLocationData(allData.get(i).getCode());
                            allData.get(i).setGpsLat(GPSloaction[1]);
                            allData.get(i).setGpsLng(GPSloaction[0]);

                            // The arguments are the store's longitude and latitude, then the
                            // user's; the user's values are 0 until a location is known.
                            double Km = Distance(allData.get(i).getGpsLng(), allData.get(i).getGpsLat(), myLoaction_Longitude, myLoaction_Latitude);
                            allData.get(i).setFarKm(Km);
                            selectedArraty.add(allData.get(i));
                        }
                    } else if (checkBox.isChecked()) {
                        if (allData.get(i).getAddress().contains(selectAddress) && allData.get(i).getAdultCount() > 0) {
                            double[] GPSloaction = getLocationData(allData.get(i).getCode());
                            allData.get(i).setGpsLat(GPSloaction[1]);
                            allData.get(i).setGpsLng(GPSloaction[0]);
                            double Km = Distance(allData.get(i).getGpsLng(), allData.get(i).getGpsLat(), myLoaction_Longitude, myLoaction_Latitude);
                            allData.get(i).setFarKm(Km);
                            selectedArraty.add(allData.get(i));
                        }
                    } else if (checkBox2.isChecked()) {
                        if (allData.get(i).getAddress().contains(selectAddress) && allData.get(i).getChildCount() > 0) {
                            double[] GPSloaction = getLocationData(allData.get(i).getCode());
                            allData.get(i).setGpsLat(GPSloaction[1]);
                            allData.get(i).setGpsLng(GPSloaction[0]);
                            double Km = Distance(allData.get(i).getGpsLng(), allData.get(i).getGpsLat(), myLoaction_Longitude, myLoaction_Latitude);
                            allData.get(i).setFarKm(Km);
                            selectedArraty.add(allData.get(i));
                        }
                    } else if (allData.get(i).getAddress().contains(selectAddress)) {
                        double[] GPSloaction = getLocationData(allData.get(i).getCode());
                        allData.get(i).setGpsLat(GPSloaction[1]);
                        allData.get(i).setGpsLng(GPSloaction[0]);
                        double Km = Distance(allData.get(i).getGpsLng(), allData.get(i).getGpsLat(), myLoaction_Longitude, myLoaction_Latitude);
                        allData.get(i).setFarKm(Km);
                        selectedArraty.add(allData.get(i));
                    }
                }

            }
            // The adapter's list is changed only on the UI thread. The old size is captured
            // before clearing, so the removal notice covers exactly the rows the adapter had shown.
            ArrayList<MaskBean> rows = new ArrayList<>();
            runOnUiThread(() -> {
                int origSize = data.size();
                data.clear();
                adapter.notifyItemRangeRemoved(0, origSize);
            });

            Collections.sort(selectedArraty, new MaskBean());//距離排序
            for (int i = 0; i < selectedArraty.size(); i++) {

                // Ad spacing depends on the number of stores. Under 5 stores, a placeholder goes
                // before index 2 and index 4, so 4 stores give S0 S1 ad S2 S3. From 5 to 9, one
                // goes before index 5. At 10 or more, one goes before every tenth, so 25 stores
                // get placeholders before 10 and 20. None is added to an empty list or after the
                // last store.
                if (selectedArraty.size() < 5) {
                    if (i != 0 && i % 2 == 0) {
                        // The adapter renders a row as an ad when its address is null.
                        rows.add(new MaskBean());
                    }
                } else if (selectedArraty.size() < 10) {
                    if (i != 0 && i % 5 == 0) {
                        rows.add(new MaskBean());
                    }
                } else {
                    if (i != 0 && i % 10 == 0) {
                        rows.add(new MaskBean());
                    }
                }
                rows.add(selectedArraty.get(i));

            }

            // Posted after the clearing block, so on the UI thread the old rows are removed before
            // these are added.
            runOnUiThread(() -> {

                data.addAll(rows);
                adapter.notifyDataSetChanged();
                // Location-driven refreshes keep the scroll position; every other caller returns
                // the list to the top.
                if (!is_GPS)
                    recyclerView.scrollToPosition(0);

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity's data list by reference, so the activity's in-place edits are what it
     * displays. It has two row types: store rows and ad rows.
     */
    class MaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MaskBean> list;
        int CONTENT_TYPE = 0;
        int AD_TYPE = 1;

        MaskAdapter(ArrayList<MaskBean> list) {
            this.list = list;
        }

        @Override
        public int getItemViewType(int position) {
            // 如果這個位置上=null代表是廣告
            if (list.get(position).getAddress() == null)
                return AD_TYPE;
            return CONTENT_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == AD_TYPE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_layout, parent, false);
                return new ADViewHolder(view);
            } else {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
                return new ViewHolder(view);

            }

        }

        /**
         * Ad rows show the activity's single native ad once it has an advertiser name, and
         * otherwise collapse their card. Because every ad row shares that one NativeAd, it is
         * unregistered before being registered on this row. Store rows show the bean's fields and
         * open a details dialog on tap.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            try {
                if (viewHolder instanceof ADViewHolder) {
                    if (nativeAd != null && nativeAd.getAdvertiserName() != null) {
                        // Unregister last ad
                        nativeAd.unregisterView();
                        ((ADViewHolder) viewHolder).layout.setVisibility(View.VISIBLE);
                        // Create native UI using the ad metadata.
                        ((ADViewHolder) viewHolder).nativeAdTitle.setText(nativeAd.getAdvertiserName());
                        ((ADViewHolder) viewHolder).nativeAdBody.setText(nativeAd.getAdBodyText());
                        ((ADViewHolder) viewHolder).nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                        ((ADViewHolder) viewHolder).nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                        ((ADViewHolder) viewHolder).sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                        // Reparent the ad choices view.
                        AdOptionsView adOptionsView = new AdOptionsView(MainActivity.this, nativeAd, nativeAdLayout);
                        ((ADViewHolder) viewHolder).adChoicesContainer.removeAllViews();
                        ((ADViewHolder) viewHolder).adChoicesContainer.addView(adOptionsView, 0);

                        // Register the Title and CTA button to listen for clicks.
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(((ADViewHolder) viewHolder).nativeAdTitle);
                        clickableViews.add(((ADViewHolder) viewHolder).nativeAdCallToAction);
                        nativeAd.registerViewForInteraction(
                                viewHolder.itemView, ((ADViewHolder) viewHolder).nativeAdMedia, ((ADViewHolder) viewHolder).nativeAdIcon, clickableViews);
                    } else {
                        ((ADViewHolder) viewHolder).layout.setVisibility(View.GONE);

                    }

                } else {
                    ((ViewHolder) viewHolder).Name.setText(list.get(position).getName());
                    ((ViewHolder) viewHolder).Phone.setText(list.get(position).getPhone());
                    ((ViewHolder) viewHolder).Addr.setText(list.get(position).getAddress());
                    ((ViewHolder) viewHolder).AdultCount.setText(String.valueOf(list.get(position).getAdultCount()));
                    ((ViewHolder) viewHolder).ChildCount.setText(String.valueOf(list.get(position).getChildCount()));
                    ((ViewHolder) viewHolder).UpdateTime.setText(list.get(position).getUpdateTime());
                    // A distance of 0 means no store coordinates or no user latitude, so the text
                    // is left blank rather than showing 0.0 km.
                    if (list.get(position).getFarKm() == 0)
                        ((ViewHolder) viewHolder).tvFar.setText("");
                    else
                        ((ViewHolder) viewHolder).tvFar.setText(list.get(position).getFarKm()+" km");

                    // The tap handler finds the store's note by comparing its code with each
                    // feature's properties.id. It stops at the first match or at the first entry
                    // that fails to parse.
                    viewHolder.itemView.setOnClickListener(v -> {
                        String note ="";
                        String customNote="";
                        if (noteJSON!=null) {
                            for (int j = 0; j < noteJSON.length(); j++) {
                                try {
                                    if (list.get(position).getCode().equals(noteJSON.getJSONObject(j).getJSONObject("properties").getString("id"))) {
                                        note = noteJSON.getJSONObject(j).getJSONObject("properties").getString("note");
                                        customNote = noteJSON.getJSONObject(j).getJSONObject("properties").getString("custom_note");
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                        // A lone dash in either field counts as no note; the note view is hidden
                        // when both fields end up blank.
                        if (note.trim().equals("-"))note="";
                        if (customNote.trim().equals("-"))customNote="";
                        View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog, null);
                        TextView tvNote = dialogView.findViewById(R.id.tvNote);
                        ImageButton btnCall = dialogView.findViewById(R.id.btnCall);
                        ImageButton btnMap = dialogView.findViewById(R.id.btnMap);
                        if (note.trim().isEmpty()&&customNote.trim().isEmpty())
                            tvNote.setVisibility(View.GONE);

                        btnCall.setOnClickListener(v2 -> {
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + list.get(position).getPhone()));
                            startActivity(intent);
                        });
                        btnMap.setOnClickListener(v2 -> {
                            try {
                            // Maps are searched by address and store name, not by coordinates. If
                            // no app handles the intent, the exception is only logged.
                            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + list.get(position).getAddress() + " " + list.get(position).getName());
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            startActivity(mapIntent);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        });

                        tvNote.setText(note + "\n" +customNote);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(list.get(position).getName());
                        builder.setView(dialogView);
                        builder.create().show();

                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView Name, Phone, Addr, AdultCount, ChildCount, UpdateTime,tvFar;

            ViewHolder(View itemView) {
                super(itemView);
                Name = itemView.findViewById(R.id.tvName);
                Phone = itemView.findViewById(R.id.tvPhone);
                Addr = itemView.findViewById(R.id.tvAddress);
                AdultCount = itemView.findViewById(R.id.tvAdult);
                ChildCount = itemView.findViewById(R.id.tvChild);
                UpdateTime = itemView.findViewById(R.id.tvUpdateTime);
                tvFar = itemView.findViewById(R.id.tvFar);
            }
        }

        /**
         * layout is the card that onBindViewHolder hides while no ad is ready.
         */
        class ADViewHolder extends RecyclerView.ViewHolder {

            CardView layout;
            TextView nativeAdTitle;
            TextView nativeAdSocialContext;
            TextView nativeAdBody;
            MediaView nativeAdMedia;
            MediaView nativeAdIcon;
            Button nativeAdCallToAction;
            TextView sponsoredLabel;
            LinearLayout adChoicesContainer;

            ADViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.cardView);
                nativeAdIcon = view.findViewById(R.id.native_ad_icon);
                nativeAdTitle = view.findViewById(R.id.native_ad_title);
                nativeAdMedia = view.findViewById(R.id.native_ad_media);
                nativeAdSocialContext = view.findViewById(R.id.native_ad_social_context);
                nativeAdBody = view.findViewById(R.id.native_ad_body);
                sponsoredLabel = view.findViewById(R.id.native_ad_sponsored_label);
                nativeAdCallToAction = view.findViewById(R.id.native_ad_call_to_action);

                adChoicesContainer = view.findViewById(R.id.ad_choices_container);

            }


        }


    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled.
     */
    private boolean checkGPSopen() {
        LocationManager status = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return status.isProviderEnabled(LocationManager.GPS_PROVIDER) || status.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Looks up a store's coordinates by code in the copied location database. Returns {TGOSX,
     * TGOSY}, with both 0 when no row matches or on any exception. The database
     * is opened and closed on every call, so filterData pays one open per matching store.
     */
    private double[] getLocationData(String code) {

        try {
            double[] gps = new double[2];
            // If the copy is missing, openOrCreateDatabase creates an empty file, the query then
            // throws, and the catch returns zeros.
            db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + "loactionData.db", null);
            Cursor cursor = db.rawQuery("Select * from data where code=?", new String[]{String.valueOf(code)});
            // If a code has several rows, only the first is read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                gps[0] = cursor.getDouble(cursor.getColumnIndex("TGOSX"));
                gps[1] = cursor.getDouble(cursor.getColumnIndex("TGOSY"));
            }

            if (cursor != null)
                cursor.close();
            db.close();
            return gps;
        } catch (Exception e) {
            e.printStackTrace();
            return new double[2];
        }

    }

    /**
     * Opens the system chooser with a plain-text share message; a failure is only logged.
     */
    public void btnShare(View view) {
        try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "我發現了好東西 ! ");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "嘿! 我發現了好東西" + "\n" + "台灣口罩庫存即時查詢APP" + "\n"
                    + "Android 立即下載：" + "https://play.google.com/store/apps/details?id=com.example.maskfinder");
            MainActivity.this.startActivity(Intent.createChooser(shareIntent, "分享給朋友"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the whole startup sequence: it recopies the database, re-reads the location and
     * downloads the CSV again.
     */
    public void btnRefresh(View view) {

        downloadFile();

    }

    /**
     * Copies the coordinate database, seeds the user's position, then starts the CSV download. The
     * last GPS fix is preferred over the last network fix, and the old values stay if neither
     * exists. Updates are then requested from both providers at most every 10 seconds or 100
     * metres. With location off, an uncancelable dialog opens the location settings under request
     * code 100. The CSV is still fetched, so distances stay blank until a position arrives.
     */
    private void downloadFile() {

        // The copy must come before OKhttpGetCSV, whose filtering reads coordinates from this
        // file.
        loadDataBase();

        try {
            if (checkGPSopen()) {
                mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Location NetWork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location GPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (GPS != null) {
                    myLoaction_Latitude = GPS.getLatitude();
                    myLoaction_Longitude = GPS.getLongitude();

                } else {
                    if (NetWork != null) {
                        myLoaction_Latitude = NetWork.getLatitude();
                        myLoaction_Longitude = NetWork.getLongitude();
                    }

                }

                // Both providers feed LocationChange, so whichever reports a fix triggers a
                // re-filter with it.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100, LocationChange);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, LocationChange);

            } else {
                new AlertDialog.Builder(this)
                        .setTitle("GPS尚未開啟")
                        .setCancelable(false)
                        .setMessage("請啟用GPS位置資訊!")
                        .setPositiveButton("進入設定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(myIntent, 100);

                            }
                        }).show();

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        OKhttpGetCSV();
    }

    /**
     * Downloads the stock CSV asynchronously with 10-second timeouts, from the CsvUrl preference
     * or the built-in default. A successful body is streamed into readData on OkHttp's thread. A
     * network failure, a non-2xx status or an exception shows a toast and dismisses the dialog on
     * the UI thread.
     */
    private void OKhttpGetCSV() {
        try {
            // If the dialog cannot be shown, the failure is logged and the download still starts.
            Utility.showProgressDialog(MainActivity.this, "資料更新中...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .get()
                .addHeader("Connection", "close")
                .url(pref.getString("CsvUrl", "https://data.nhi.gov.tw/resource/mask/maskdata.csv"))
                .build();


        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "資料更新失敗-請確認網路是否連線", Toast.LENGTH_SHORT).show();
                    Utility.dismissProgressDialog();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {

                InputStream is = null;
                try {
                    // An unsuccessful response is closed here because its body is never read. A
                    // successful stream is closed in finally, after readData has consumed it.
                    if (response != null && response.isSuccessful()) {
                        is = response.body().byteStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        readData(br);

                    } else {
                        if (response != null)
                            response.close();
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, "資料更新失敗", Toast.LENGTH_SHORT).show();
                            Utility.dismissProgressDialog();
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "資料更新失敗", Toast.LENGTH_SHORT).show();
                        Utility.dismissProgressDialog();
                    });
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                }
            }

        });
    }

    /**
     * Fetches the notes JSON from the NoteUrl preference or a default and keeps its features
     * array. The dialog is dismissed on every outcome. A failed or malformed response leaves
     * noteJSON unchanged, so store dialogs fall back to showing no note.
     */
    private void OKhttpGetNote() {
        try {
            Utility.showProgressDialog(MainActivity.this, "資料取得中...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .get()
                .addHeader("Connection", "close")
                .url(pref.getString("NoteUrl", "https://pharmacy-notes.example/json/points.json"))
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Utility.dismissProgressDialog();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                runOnUiThread(()->{
                    Utility.dismissProgressDialog();
                });
                if (response != null) {
                    try {
                        if (response.isSuccessful()) {
                            String content = response.body().string();
                            JSONObject jsonObject = new JSONObject(content);
                            // Written on the OkHttp thread and read by the UI tap handler; the
                            // reference is replaced whole, never edited.
                            noteJSON = jsonObject.getJSONArray("features");

                        } else
                            response.close();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }

        });
    }

    //----------權限申請------------

    public void checkPermission() {
        // Needs both coarse and fine location. If both are already held, it goes straight to
        // downloadFile; otherwise EasyPermissions asks with the rationale and reports back through
        // the callbacks below.
        try {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

            if (!EasyPermissions.hasPermissions(MainActivity.this, perms)) {
                EasyPermissions.requestPermissions(MainActivity.this, "應用程式需要權限",
                        100, perms);
            } else {//已經獲取所有需要的權限
                downloadFile();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Starts the same download as the already-granted branch of checkPermission.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        downloadFile();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions route the system result to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MainActivity.this);
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A permanently denied permission opens the app settings dialog. Otherwise an uncancelable
        // dialog re-runs checkPermission each time it is confirmed.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setCancelable(false)
                    .setMessage("請先允許系統所要求之權限才能執行程式!")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermission();
                        }
                    }).show();
        }
    }
    //----------------------------- -------海珊宮式-------------------------------------------------------------
//GPS Location Change to KM/公里;
//經緯度計算距地
    public double Distance(double long1, double lat1, double long2,
                           double lat2) {
        // Great-circle distance by the haversine formula, with R in metres, returned in kilometres
        // with at most two decimals. It returns 0 when the first longitude or the second latitude
        // is 0, which is how an unknown store or user position shows up. It also returns 0 on any
        // exception.
        double a, b, R;
        try {
            if (long1 != 0 && lat2 != 0) {
                R = 6378137; // 地球半徑
                lat1 = lat1 * Math.PI / 180.0;
                lat2 = lat2 * Math.PI / 180.0;
                // a is the latitude difference and b the longitude difference, both in radians.
                a = lat1 - lat2;
                b = (Math.PI * long1 / 180.0) - (Math.PI * long2 / 180.0);
                double d;
                double sa2, sb2;
                sa2 = Math.sin(a / 2.0);
                sb2 = Math.sin(b / 2.0);
                d = 2 * R
                        * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1)
                        * Math.cos(lat2) * sb2 * sb2));
                // Example: 1234.56789 m becomes 12345679 here. The long cast followed by integer
                // division by 10000 gives 1234, so the value is whole metres, and 1234 / 1000 =
                // 1.234 km is formatted as 1.23.
                d = Math.round(d * 10000);
                d = (long) d / 10000; // 四捨五入;
                // Locale.US keeps the decimal separator a dot, so parseDouble can read the
                // formatted text whatever the device locale.
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                double km = d / 1000;
                return Double.parseDouble(df.format(km));
            } else {
                return 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Removes the listener so location fixes stop re-filtering after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null)
            mLocationManager.removeUpdates(LocationChange);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the location settings screen. If a provider is now on, the position is seeded
        // from the last GPS or network fix and updates are registered, as in downloadFile. No
        // filter runs here; the next location update applies the position.
        if (requestCode == 100) {
            try {
                if (checkGPSopen()) {
                    mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    Location NetWork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location GPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (GPS != null) {
                        myLoaction_Latitude = GPS.getLatitude();
                        myLoaction_Longitude = GPS.getLongitude();
                    } else if (NetWork != null) {
                        myLoaction_Latitude = NetWork.getLatitude();
                        myLoaction_Longitude = NetWork.getLongitude();

                    }
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100, LocationChange);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, LocationChange);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }
    //------Facebook 原生廣告-------------------
    private NativeAdLayout nativeAdLayout;
    /**
     * The one native ad shared by every ad row; onBindViewHolder reads it when each row is bound.
     */
    private NativeAd nativeAd;
    String TAG = "廣告";

    /**
     * Requests the native ad. The listener only logs, and onAdLoaded triggers no list refresh, so
     * an ad row shows the ad only when it is next bound, for example after a filter.
     */
    private void loadNativeAd() {
        nativeAd= new NativeAd(this, "YOUR_PLACEMENT_ID");
        NativeAdListener nativeAdListener=new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
                // 本機媒體已下載完成
                Log.e(TAG, "Native ad finished downloading all assets.");

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // 廣告載入時發生錯誤
                Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                //廣告已加載，可以顯示
                Log.d(TAG, "Native ad is loaded and ready to be displayed!");
                // Callbacks for any ad other than the current one are ignored.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // 廣告被點擊時調用
                Log.d(TAG, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                //當廣告印象記錄時調用
                Log.d(TAG, "Native ad impression logged!");
            }
        };

        // 通過在廣告對象中調用loadAd()方法請求廣告
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }
}
