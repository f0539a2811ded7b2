/*
 * When executed, posts a fixed set of parameters to one URL through the shared HttpHelper and uses
 * that URL as the task name. Subclasses decide which responses count as success.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.helpers.HttpHelper;
import com.telmeno.naologger.service.HttpHelperHolder;

public abstract class PostTextTask extends AsyncTaskRunner {

  private String url, params[];

  public PostTextTask(String address, String... params) {
    url = address;
    this.params = params;
  }

  private String postParams() {
    HttpHelper h = HttpHelperHolder.getInstance().getHttpHelper();
    return h.postText(url, params);
  }

  @Override
  public String getName() {
    return url;
  }

  @Override
  public String execute() {
    return postParams();
  }
}
