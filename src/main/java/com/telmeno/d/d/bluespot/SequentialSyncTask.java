/*
 * Runs two runners one after the other on the calling thread and reports "success" only if each
 * runner that is present succeeds.
 */
package com.telmeno.d.d.bluespot;

import android.util.Log;

public abstract class SequentialSyncTask extends AsyncTaskRunner {
  protected AsyncTaskRunner first, second;

  public SequentialSyncTask(AsyncTaskRunner s1, AsyncTaskRunner s2) {

    this.first = s1;
    this.second = s2;
  }

  @Override
  public boolean isSuccess(String result) {
    return  "success".equals(result);
  }

  @Override
  public String execute() {
    // Either runner may be null and is then skipped. When both are set, second runs only if first
    // succeeded. Only execute() is called on them, so their own listeners are never notified.
    if (first == null && second != null) {
      Log.w(getClass().getSimpleName(), "sync: nothing to post");
      if (second.isSuccess(second.execute())) {
        return "success";
      }
    } else if (first != null && second == null) {
      if (first.isSuccess(first.execute())) {
        return "success";
      }
    } else if (first.isSuccess(first.execute()) &&
            second.isSuccess(second.execute())) {
      return "success";
    }

    return "failed";
  }

}
