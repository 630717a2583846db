/*
 * Tests the STInstanceId module through promises, as JavaScript calls it: the id stays the same
 * between reads, a token and a creation time come with it, and deleting the id gives a different
 * one on the next read.
 */
package com.garnefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnefen.AppTestSupport.TestPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STInstanceIdTest {

    private STInstanceId instanceId;

    @Before
    public void startApp() {
        MainActivity activity = AppTestSupport.start(new Intent(Intent.ACTION_MAIN)).get();
        // Each test starts a fresh app and takes the module from its React context.
        instanceId = (STInstanceId) AppTestSupport.reactContext(activity).getNativeModule("STInstanceId");
    }

    private String getId() throws Exception {
        TestPromise promise = new TestPromise();
        instanceId.getId(promise);
        // await gives up after ten seconds, so a promise that never settles shows up here as a
        // null id.
        return (String) promise.await().value;
    }

    @Test
    public void readsOneIdentityWithItsTokenAndCreationTime() throws Exception {
        // Deleting first makes the next read create an identity, so its creation time, a decimal
        // string of epoch milliseconds, must fall between before and now.
        TestPromise deleted = new TestPromise();
        instanceId.deleteInstanceId(deleted);
        deleted.await();
        long before = System.currentTimeMillis();

        String id = getId();
        assertNotNull(id);
        assertEquals(id, getId());

        TestPromise token = new TestPromise();
        instanceId.getInstanceIdToken(token);
        assertNotNull(token.await().value);

        TestPromise created = new TestPromise();
        instanceId.getCreationTimeAsString(created);
        long creationTime = Long.parseLong((String) created.await().value);
        assertTrue(creationTime >= before && creationTime <= System.currentTimeMillis());
    }

    @Test
    public void deleteInstanceIdGivesANewIdLater() throws Exception {
        String id = getId();

        TestPromise deleted = new TestPromise();
        instanceId.deleteInstanceId(deleted);
        assertTrue(deleted.await().settled);
        assertEquals(null, deleted.error);

        assertNotEquals(id, getId());
    }
}
