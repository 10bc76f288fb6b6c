/*
 * Full-screen viewer for one image. onCreate reads the "url" and "title" extras and downloads the
 * image on a background thread. Back on the main thread it either shows the image with zoom
 * gestures through PhotoViewAttacher, or hides the loading overlay and shows a failure toast. The
 * bmp field carries the decoded bitmap from the background job to the UI job.
 */
package at.jst.fireyak.ofm_info_window;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.jst.fireyak.R;

import com.arasthel.asyncjob.AsyncJob;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends AppCompatActivity {
    ImageView imageView;
    PhotoViewAttacher mAttacher;
    Activity activity;
    String link = null;
    Bitmap bmp = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        Bundle bundle = getIntent().getExtras();
        imageView = (ImageView) activity.findViewById(R.id.img_fullscreen);
        // Wraps the view once to add zoom and pan gestures; the bitmap set later is only picked up
        // after update() is called.
        mAttacher = new PhotoViewAttacher(imageView);
        // Cleared first so that without extras the toolbar shows no app name; a "title" extra
        // replaces it.
        getSupportActionBar().setTitle("");
        if (bundle != null) {
            link = bundle.getString("url");
            getSupportActionBar().setTitle(bundle.getString("title"));
        }
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

            @Override
            public void doOnBackground() {
                // Open Original Image Stream
                try {
                    // With no "url" extra, link is null and URL construction throws
                    // MalformedURLException.
                    URL url = new URL(link);
                    // Only MalformedURLException and IOException are caught here; decodeStream
                    // itself returns null on undecodable data, which leads to the failure branch
                    // below.
                    InputStream in = url.openConnection().getInputStream();
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }


                } catch (MalformedURLException e) {
                    Log.e("JSONREQUEST", Log.getStackTraceString(e));
                } catch (IOException e) {
                    Log.e("JSONREQUEST", Log.getStackTraceString(e));
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // On any failure bmp stays null: the loading overlay goes, the image
                        // stays hidden and a toast says so.
                        if (bmp != null) {
                            imageView.setImageBitmap(bmp);
                            RelativeLayout loadingrelativeLayout = (RelativeLayout) activity.findViewById(R.id.loadingimage);
                            loadingrelativeLayout.setVisibility(View.GONE);
                            // Called after the bitmap is set so the attacher recomputes its
                            // scaling for the new drawable size.
                            mAttacher.update();
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            activity.findViewById(R.id.loadingimage).setVisibility(View.GONE);
                            Toast.makeText(activity.getBaseContext(), "Abrufen der Daten fehlgeschlagen", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        });

    }
}
