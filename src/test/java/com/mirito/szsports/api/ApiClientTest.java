/*
 * Points the base URL at a local port where the test expects nothing to listen, and requires
 * getLaunchImage to return null instead of throwing.
 */
package com.mirito.szsports.api;

import static org.junit.Assert.assertNull;

import com.mirito.szsports.map.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A sandbox of its own, so that ApiClient reads an address where nothing answers. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mirito.szsports.api")
public class ApiClientTest {

    @Test
    public void launchImageIsNullWhenNothingAnswers() throws Exception {
        // Set just before the call; this class does not extend AppTest, so no server address is
        // set for it.
        AppConstants.baseUrl = "http://127.0.0.1:9/";
        assertNull(ApiClient.getLaunchImage());
    }
}
