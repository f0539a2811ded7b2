/*
 * Lets subclasses implement the background work as submit(), which execute() calls.
 */
package com.telmeno.d.d.bluespot;

public abstract class TextUploadTask extends AsyncTaskRunner {

  @Override
  public String execute() {
    return submit();
  }

  public abstract String submit();

}
