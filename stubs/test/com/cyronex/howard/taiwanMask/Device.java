// Stand-in for an Android device, run by `mvn -B test -Dtest=Device`: starts the data stand-in,
// points the CsvUrl and NoteUrl settings at it, grants location as a user would, launches
// MainActivity under Robolectric, prints the rows it shows and writes target/screen.png.
package com.cyronex.howard.taiwanMask;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    @Test
    public void start() throws Exception {
        MockWebServer server = DataServer.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Strrings", 0).edit()
                .putString("CsvUrl", server.url("/resource/mask/maskdata.csv").toString())
                .putString("NoteUrl", server.url("/json/points.json").toString()).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the network provider is switched on here, and no position is simulated.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        long deadline = System.currentTimeMillis() + 30000;
        // Until the CSV and the notes are in and no progress dialog is left.
        while ((server.getRequestCount() < 2 || list.getChildCount() == 0 || ShadowDialog.getLatestDialog().isShowing())
                && System.currentTimeMillis() < deadline) {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(50);
        }

        RecyclerView.Adapter adapter = list.getAdapter();
        System.out.println("Rows shown: " + adapter.getItemCount());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            if (row.findViewById(R.id.tvName) == null) {
                System.out.println((i + 1) + ". (ad row, hidden: no ad is filled)");
                continue;
            }
            System.out.println((i + 1) + ". " + text(row, R.id.tvName) + " | " + text(row, R.id.tvAddress)
                    + " | adult " + text(row, R.id.tvAdult) + " | child " + text(row, R.id.tvChild)
                    + " | distance " + text(row, R.id.tvFar));
        }

        View screen = activity.getWindow().getDecorView();
        // The picture is Robolectric's native rendering of the decor view, not a capture of a real
        // device screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        server.shutdown();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
