package com.telmeno.naosdk.api;

import java.util.HashMap;

/**
 * File transport the engine synchronizes through: downloads return the HTTP status (0 when no
 * response), uploads whether they succeeded.
 */
public abstract class ISynchroBroker {
    public abstract int getFile(String srcFile, String destFile);

    public abstract int getFileIfModified(String srcFile, String destFile, String etag);

    public abstract long getFileSize(String srcFile);

    public abstract boolean sendFile(String filePath, String destUrl, HashMap<String, String> properties);
}
