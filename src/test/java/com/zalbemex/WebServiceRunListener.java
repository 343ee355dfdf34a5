package com.zalbemex;

import com.zalbemex.stub.WebService;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in web service once for the whole test run, before any test loads the app,
 * and points the app's setting (system property zalbemex.service) at it.
 */
public class WebServiceRunListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        WebService.ensureStarted();
    }
}
