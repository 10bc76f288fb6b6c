// Stands in for the AsyncJob library (com.arasthel:asyncjob-library), which is not served here.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

public class AsyncJob {

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    public static void doInBackground(final OnBackgroundJob job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        }).start();
    }

    public static void doInBackground(final OnBackgroundJob job, ExecutorService executor) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        });
    }

    public static void doOnMainThread(final OnMainThreadJob job) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                job.doInUIThread();
            }
        });
    }
}
