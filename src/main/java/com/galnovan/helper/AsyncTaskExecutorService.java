package com.galnovan.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask replacement: onPreExecute on the main thread, doInBackground on a worker thread,
 * onProgressUpdate and onPostExecute back on the main thread. execute() may be called from any
 * thread, and several tasks run at once.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress value) {
    }

    protected void publishProgress(Progress value) {
        new Handler(Looper.getMainLooper()).post(() -> onProgressUpdate(value));
    }

    public void execute() {
        if (Looper.myLooper() == Looper.getMainLooper()) start();
        else new Handler(Looper.getMainLooper()).post(this::start);
    }

    private void start() {
        onPreExecute();
        executor.execute(() -> {
            Result result = doInBackground(null);
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        });
    }
}
