// Stands in for the Gebietsplan plugin app (package at.jst.gebietsplan): its service Extraction writes the village
// plan .hydromap.sqlite (t_orte, t_strassen, t_haeuser) from stubs/data/gebietsplan.csv into the folder named in
// the start intent's EXTRA_TEXT.
package at.jst.gebietsplan;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Extraction extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String folder = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        if (folder != null) {
            try {
                extract(new File(folder, ".hydromap.sqlite"));
            } catch (IOException e) {
                Log.e("Extraction", "Gebietsplan konnte nicht entpackt werden", e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void extract(File file) throws IOException {
        File csv = new File(System.getProperty("standin.data", "stubs/data"), "gebietsplan.csv");
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE t_orte (_id INTEGER PRIMARY KEY, Name TEXT, PLZ TEXT)");
            db.execSQL("CREATE TABLE t_strassen (_id INTEGER PRIMARY KEY, Ort INTEGER, Name TEXT, Longtitude REAL, Latitude REAL)");
            db.execSQL("CREATE TABLE t_haeuser (_id INTEGER PRIMARY KEY, Strasse INTEGER, Nr TEXT, Name TEXT, Longtitude REAL, Latitude REAL)");
            Map<String, Long> villages = new HashMap<>(), streets = new HashMap<>();
            // Ort;PLZ;Straße;Nr;Name;Lat;Lon - a row without Nr is the street itself
            for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(";", -1);
                ContentValues cv = new ContentValues();
                if (!villages.containsKey(f[0])) {
                    cv.put("Name", f[0]);
                    cv.put("PLZ", f[1]);
                    villages.put(f[0], db.insert("t_orte", null, cv));
                }
                String street = f[0] + "/" + f[2];
                cv = new ContentValues();
                if (!f[5].trim().isEmpty()) {
                    cv.put("Latitude", Double.parseDouble(f[5]));
                    cv.put("Longtitude", Double.parseDouble(f[6]));
                }
                if (!streets.containsKey(street)) {
                    ContentValues s = new ContentValues();
                    s.put("Ort", villages.get(f[0]));
                    s.put("Name", f[2]);
                    if (f[3].isEmpty()) s.putAll(cv);
                    streets.put(street, db.insert("t_strassen", null, s));
                } else if (f[3].isEmpty() && cv.size() > 0) {
                    db.update("t_strassen", cv, "_id=?", new String[]{String.valueOf(streets.get(street))});
                }
                if (!f[3].isEmpty()) {
                    cv.put("Strasse", streets.get(street));
                    cv.put("Nr", f[3]);
                    cv.put("Name", f[4]);
                    db.insert("t_haeuser", null, cv);
                }
            }
            db.setVersion(3);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
