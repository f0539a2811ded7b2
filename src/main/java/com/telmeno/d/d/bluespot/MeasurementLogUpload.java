/*
 * Uploads the contents of a log folder as one zip. submit zips the folder; uploadZip then fetches
 * an upload config as JSON from configUrl, sends the zip with the config's fields as parameters,
 * and posts the resulting file key back to configUrl. Only when that confirmation contains
 * "success" is the folder deleted, the upload time recorded and "success" returned; every other
 * path returns null.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.ZipUtils;
import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.TimeUtils;
import com.telmeno.naologger.service.HttpHelperHolder;

import okhttp3.Response;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class MeasurementLogUpload extends TextUploadTask {
  private String logFolder = null;
  private String configUrl = null;
  private String logPrefix = null;
  private String zipBaseName = null;
  /**
   * The third argument becomes logPrefix. zipBaseName itself is set by zipLogs, which must run
   * before uploadZip.
   */
  public MeasurementLogUpload(String localLogDirPah, String configUrl, String zipBaseName) {
    this.logFolder = localLogDirPah;
    this.configUrl = configUrl;
    this.logPrefix = zipBaseName;
  }

  private String uploadZip(String zipPath) {
    String result = "success";
    Date dateNow = new Date();
    HttpHelper h = HttpHelperHolder.getInstance().getHttpHelper();
    String config  = h.getText(configUrl);
    String outcome = null;
    if(config!=null) {
      try {
        JSONObject jo = new JSONObject(config);
        Iterator<String> it = jo.keys();
        String key = null;
        String url = null;
        try {
          url = jo.optString("url", null);
          key = jo.getString("key");
        } catch (Exception e) {
          key = null;
        }
        // Two slots are reserved for each field other than url and filled as name, value pairs.
        // For example, {"url":"/u","key":"a/$n","x":"1"} gives four slots: key, a/$n, x, 1.
        String[] param = new String[(jo.has("url") ? jo.length() - 1 : jo.length()) * 2];
        int count = 0;
        while (it.hasNext()) {
          String param_key = it.next();
          if (!param_key.equalsIgnoreCase("url")){
            param[count++] = param_key;
            param[count++] = jo.getString(param_key);
          }
        }
        // Without a url field, the default measurement URL is used. A value that does not contain
        // "http" is treated as a path under the root URL.
        if( url == null ) {
          url = ApiUrls.getS3MeasUrl();
        }
        if(!url.contains("http")){
          url = ApiUrls.getRootUrl() + url;
        }
        Response response = h.uploadFile(zipPath,url, param);
        try {
        // Codes from 200 through 300 count as accepted; any other code leaves the result null.
        if (response != null && response.code() >= 200 && response.code() <= 300) {
          // keep the part of the key before its '$' placeholder
          String key_mod = key.substring(0, key.indexOf("$"));
          // For example, key "logs/$name" with zipBaseName "m_5" posts "logs/m_5.zip". A key with
          // no '$', or a missing key, throws here; the exception is caught below and the result
          // stays null.
          key_mod = key_mod + zipBaseName + ".zip";
          String content = h.postText(configUrl,"file", key_mod);
          if (content.contains("success")) {
            FileUtils.deleteDirectory(logFolder);
            // The formatted date is parsed as a Long, so this needs TimeUtils.dateFormat to
            // produce only digits.
            ModifiedDataUpload.setLastUploadTime(Long.valueOf(TimeUtils.dateFormat.format(dateNow)));
          } else {
            AndroidLog.logWarning(this.getClass().getName(), "Measurement Upload Error Response :  " + content);
            result = null;
          }
          outcome = result;

        } else {
          AndroidLog.logWarning(this.getClass().getName(), "S3 Error Response :  " + response.body().string());
        }

        } finally {
        if(response!=null) {
          response.close();
        }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return outcome;
  }
  private String zipLogs() {
    String result = null;
    Date now = new Date();
    String stamp = TimeUtils.dateFormat.format(now);
    zipBaseName = logPrefix + "_" + stamp;
    // The zip is written inside the folder it archives, so it is deleted along with the logs after
    // a confirmed upload.
    String outputZip = logFolder + "/" + zipBaseName + ".zip";
    try {
      ZipUtils.zipDirectory(logFolder, outputZip);

      File f = new File(outputZip);
      // This uses integer division, so a file under 1024 bytes is logged as 0KB.
      long sizeKB = f.length()/1024;
      AndroidLog.logInfo( "MeasurementLogZip", "zipping " + sizeKB + "KB");
      result = outputZip;
    } catch (Exception e) {
      e.printStackTrace();
      AndroidLog.logError(MeasurementLogUpload.class.getName(), "Zipping Exception :" + e.toString());
    }
    return result;
  }

  @Override
  public boolean isSuccess(String result) {
    return result!=null && result.equalsIgnoreCase("success");
  }

  @Override
  public String getName() {
    return "MeasurementLogZip";
  }

  @Override
  public String submit() {
    String path = zipLogs();
    if(path==null || !FileUtils.fileExists(path)) {
      return null;
    }
    return uploadZip(path);
  }
}
