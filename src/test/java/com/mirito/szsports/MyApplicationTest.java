/*
 * Checks that Robolectric creates MyApplication as the app, that getInstance returns that same
 * object, and that getUuid gives a non-empty id that is equal across calls.
 */
package com.mirito.szsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startsFromTheManifestAndKeepsItsDeviceId() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getInstance());
        String id = app.getUuid();
        assertFalse(TextUtils.isEmpty(id));
        assertEquals(id, app.getUuid());
    }
}
