/*
 * Base for background jobs that produce a String: execute() computes it, and deliverResult()
 * passes it to the listener as done or failed according to the subclass's isSuccess(). There are
 * two ways to launch a job. createRunnable() gives a Runnable that the caller runs on any thread,
 * and that Runnable posts delivery to the main executor from ThreadPools. runAsync() runs the job
 * on AsyncTask's shared pool and delivers in onPostExecute. If no listener is set by the time the
 * result arrives, the result is dropped.
 */
package com.telmeno.d.d.bluespot;

import android.os.AsyncTask;

import com.telmeno.concurrent.ThreadPools;
import com.telmeno.tracking.sync.ResultListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncTaskRunner {
  private static final TimeUnit keepAliveUnit = TimeUnit.MINUTES;
  protected ResultListener listener;

  static {
    new ThreadPoolExecutor(4, 7, 10L,
            keepAliveUnit, new LinkedBlockingQueue<Runnable>());
  }

  private class FetchRunnable implements Runnable {
    @Override
    public void run() {
      // This runs on whichever thread executes the Runnable; only the delivery step moves to the
      // main executor.
      final String result = AsyncTaskRunner.this.execute();
      ThreadPools.getInstance().getMainExecutor().execute(new Runnable() {
        @Override
        public void run() {
          AsyncTaskRunner.this.deliverResult(result);
        }
      });
    }
  }


  abstract public boolean isSuccess(String result);

  abstract public String getName();

  public Runnable createRunnable() {
    return new FetchRunnable();
  }


  public boolean isRetryable() {
    return true;
  }


  public boolean isPersistent() {
    return true;
  }


  public void deliverResult(String result) {
    if (listener != null) {
      if (isSuccess(result)) {
        listener.onItemDone(result, this);
      } else {
        listener.onItemFailed(result, this);
      }
    }
  }

  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  abstract public String execute();


  public void runAsync() {

    class TaskWrap extends AsyncTask<AsyncTaskRunner, String, String> {
      AsyncTaskRunner singleSeq;
      @Override
      protected String doInBackground(AsyncTaskRunner... params) {
        // The task keeps the runner it was given so that onPostExecute, which runs on the main
        // thread, can deliver the result to it.
        singleSeq = params[0];
        return singleSeq.execute();
      }

      @Override
      protected void onPostExecute(String result) {
        singleSeq.deliverResult(result);
      }
    }

    TaskWrap tw = new TaskWrap();
    AsyncTaskRunner[] args = {this};
    tw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
  }


  public AsyncTaskRunner() {

  }
}
