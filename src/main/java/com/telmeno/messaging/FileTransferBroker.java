/*
 * Moves files between the device and remote URLs through an HttpHelper, implementing the
 * ISynchroBroker download and upload operations. Downloads pass the source, the destination and an
 * etag to the helper, and report only the HTTP status code. Uploads flatten the property map into
 * alternating key and value strings. A directory is first zipped into a sibling .zip file. The
 * uploaded local file is deleted once the helper's response passes checkHttpResponse.
 */
package com.telmeno.messaging;

import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.Log;
import com.telmeno.storage.FileUtils;
import com.telmeno.helpers.ZipHelper;
import com.telmeno.naosdk.api.ISynchroBroker;

import okhttp3.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileTransferBroker extends ISynchroBroker {
    private final String logTag =FileTransferBroker.class.getSimpleName();
    HttpHelper httpHelper;


    public FileTransferBroker(HttpHelper httpHelper) {
        this.httpHelper= httpHelper;
    }

    /**
     * Returns true only when checkHttpResponse accepts the response. In that case the local file
     * is deleted, and a failed or throwing delete is logged but does not change the true result.
     * On failure the file stays on disk.
     */
    private boolean uploadFile (String fileName, String url, ArrayList<String> params)
    {
        // The list holds key, value, key, value and so on, in the order built by sendFile.
        String [] paramsArray = params.toArray(new String[params.size()]);
        Response response = httpHelper.uploadFile(fileName, url, paramsArray);
        String reason = response.message();
        if (HttpHelper.checkHttpResponse(response))
        {
            Log.alwaysWarn(logTag, "Upload to S3: success " + fileName);

            // delete file once it is transferred to the server
            try
            {
                boolean success = FileUtils.deleteFile(fileName);
                if (!success)
                    Log.alwaysWarn(logTag, "Cannot delete file: " + fileName);
            }
            catch( Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }
        Log.alwaysWarn(logTag, "Upload to S3: fails " + fileName + " - " + reason);
        return false;
    }


    private String zipFolder (String filePath)
    {
        // For example, /data/logs becomes /data/logs.zip next to the folder. Null tells sendFile
        // that zipping threw.
        String zippedFile = filePath + ".zip";
        try
        {
            ZipHelper.zipDirectory( filePath, zippedFile );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return zippedFile;
    }


    /******************************************************************************
     * OVER-RIDDEN METHODS
     ******************************************************************************/



    @Override
    public int getFile(String srcFile, String destFile)
    {
        int reponse = getFileIfModified(srcFile, destFile, "");
        return reponse;
    }

    @Override
    public int getFileIfModified(String srcFile, String destFile, String etag)
    {
        // Stays 0 when the helper returns no response, so callers get 0 instead of an HTTP status.
        // The body is not read here, so closing the response releases it.
        int response= 0;
        Response httpResponse = httpHelper.downloadFile(srcFile, destFile,etag);
        if ( httpResponse != null)
        {
            response= httpResponse.code();
            httpResponse.close();
        }
        return response;
    }

    @Override
    public long getFileSize(String srcFile)
    {
        return httpHelper.getFileSize(srcFile);
    }

    @Override
    public boolean sendFile(String filePath, String destUrl, HashMap <String, String> properties)
    {
        // Each map entry adds two items, key then value, so two entries yield four strings.
        // HashMap fixes no order between entries.
        final ArrayList<String> params = new ArrayList<String>();
        String sLog= "";
        for(Map.Entry<String, String> entry : properties.entrySet())
        {
            params.add(entry.getKey());
            params.add(entry.getValue());
            sLog+= "Params: " + entry.getKey() + " - " + entry.getValue() + "\n";
        }

        File f= new File( filePath );
        // A regular file is uploaded as is and a directory is zipped first. A path that does not
        // exist returns false without any request.
        if ( f.exists() && f.isFile())
        {
            boolean response = uploadFile(filePath, destUrl, params);
            return response;
        }
        else if ( f.exists() && f.isDirectory())
        {
            String zippedFile = zipFolder(filePath);
            if ( zippedFile == null )
            {
                Log.alwaysError(logTag, "Unable to find file to send");
                return false;
            }

            // After a successful upload the zip is deleted, not the source folder, which stays in
            // place.
            boolean response = uploadFile(zippedFile, destUrl, params);
            return response;
        }
        return false;
    }


}
