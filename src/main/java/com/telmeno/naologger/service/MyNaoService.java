package com.telmeno.naologger.service;

import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * The app's host service for the SDK handles, declared in the manifest.
 */
public class MyNaoService extends NaoServiceManager {
}
