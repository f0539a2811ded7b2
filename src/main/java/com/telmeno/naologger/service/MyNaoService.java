package com.telmeno.naologger.service;

import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * The application's host service for the SDK layer, declared in the manifest; its class is what
 * NaoServiceController hands to the handles.
 */
public class MyNaoService extends NaoServiceManager {
}
