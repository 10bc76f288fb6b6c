/*
 * Stand-in for the Android device that hosts the app: Robolectric starts MainActivity as a user
 * would (permissions granted, GPS on, the SIM's country, the Gebietsplan plugin installed when
 * asked), with the outside services' stand-ins running. README's start command runs start(); the
 * tests launch the app through launch() too.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.gebietsplan.Extraction;
import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FireYakHost {

    /** Starts MainActivity; country is the SIM's, plugin the installed plugin's versionCode (0: none). */
    public static ActivityController<MainActivity> launch(String country, int plugin) {
        return launch(country, plugin, true);
    }

    /** As launch(country, plugin), with the GPS switched on or off in the device's settings. */
    public static ActivityController<MainActivity> launch(String country, int plugin, boolean gps) {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setSimCountryIso(country);
        if (plugin > 0) {
            PackageInfo info = new PackageInfo();
            info.packageName = "at.jst.gebietsplan";
            info.versionCode = plugin;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Android runs the plugin's service that MainActivity started.
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && "at.jst.gebietsplan.Extraction".equals(service.getComponent().getClassName()))
                Robolectric.buildService(Extraction.class, service).create().startCommand(0, 1);
        }
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background jobs post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(50);
            idle();
        }
    }

    /** Draws the activity's window, as the screen shows it, into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** README's start: -Dcountry, -Dplugin, -Dopen (a drawer item's id name, e.g. nav_weather). */
    @Test
    public void start() throws Exception {
        // -Dpref.NAME=value presets a string in the app's default preferences, e.g. WASTL_TOKEN.
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("pref."))
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putString(name.substring(5), System.getProperty(name)).commit();
        MainActivity main = launch(System.getProperty("country", "us"),
                Integer.parseInt(System.getProperty("plugin", "0"))).get();
        Activity shown = main;
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            int id = main.getResources().getIdentifier(open, "id", main.getPackageName());
            main.onNavigationItemSelected(main.navigationView.getMenu().findItem(id));
            idle();
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && started.getComponent() != null)
                shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
        }
        // Give the tiles and downloads time to arrive, drawing the screen as Android would.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            idle();
            shown.getWindow().getDecorView().invalidate();
            screenshot(shown, new File("target/screen.png"));
        }
        boolean bar = shown instanceof AppCompatActivity && ((AppCompatActivity) shown).getSupportActionBar() != null;
        System.out.println("Title: " + (bar ? ((AppCompatActivity) shown).getSupportActionBar().getTitle() : shown.getTitle()));
        StringBuilder items = new StringBuilder();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Menu sub = item.hasSubMenu() ? item.getSubMenu() : null;
            for (int j = 0; sub != null && j < sub.size(); j++)
                if (sub.getItem(j).isVisible())
                    items.append(", ").append(sub.getItem(j).getTitle());
            if (sub == null && item.isVisible())
                items.append(items.length() > 0 ? ", " : "").append(item.getTitle());
        }
        System.out.println("Drawer: " + items);
        System.out.println("Screen: " + new File("target/screen.png").getAbsolutePath());
    }
}
