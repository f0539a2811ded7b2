/*
 * Keeps one HttpHelper built from a Context. init must run before getInstance, which returns null
 * until then, and each later init call replaces both the instance and its helper.
 */
package com.telmeno.naologger.service;

import android.content.Context;

import com.telmeno.helpers.HttpHelper;

public class HttpHelperHolder
{
    private HttpHelper httpHelper;

    private volatile static HttpHelperHolder instance;

    private HttpHelperHolder(Context context)
    {
        httpHelper = new HttpHelper(context, true);
    }

    public static HttpHelperHolder getInstance()
    {
        return instance;
    }

    public static void init(Context context)
    {
        synchronized (HttpHelperHolder.class)
        {
            instance = new HttpHelperHolder(context);
        }
    }

    public HttpHelper getHttpHelper()
    {
        return httpHelper;
    }
}
