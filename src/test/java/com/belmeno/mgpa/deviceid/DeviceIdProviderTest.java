/*
 * Checks that device ids exist only once an Android context is set, that each id stays the same
 * across calls, and that the part after its prefix is stored. Without a context the getters return
 * fixed negative codes. With the Robolectric application, the XID and UID are each two prefix
 * characters followed by 64 lowercase hex digits. The second test checks that TGPAHelper.getXid
 * gives the provider's XID.
 */
package com.belmeno.mgpa.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.util.ConfigHolder;
import com.belmeno.mgpa.util.KeyValueStore;
import com.tencent.gcloud.gpm.share.TGPAHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    /** The ids come from libtgpa (its stand-in here): made once, kept, their bodies stored. */
    @Test
    public void idsComeFromTheNativeLibraryOnlyWithAContext() {
        // Clearing the context puts the provider in its no-context state, where the getters give
        // the codes asserted next instead of ids.
        ConfigHolder.setContext(null);
        assertEquals("-10", DeviceIdProvider.getXid());
        assertEquals("-10", DeviceIdProvider.getUidBody());
        assertEquals("-2", DeviceIdProvider.getXidPrefix());
        ConfigHolder.setContext(RuntimeEnvironment.getApplication());
        String xid = DeviceIdProvider.getXid();
        // Two prefix characters plus 64 hex digits make 66 characters, the length the second test
        // checks.
        assertTrue(xid, xid.matches("..[0-9a-f]{64}"));
        assertEquals(xid, DeviceIdProvider.getXid());
        assertEquals(xid.substring(2), DeviceIdProvider.getXidBody());
        // substring(2) drops the prefix, so the store holds only the body under "XID"; UID is
        // stored the same way below.
        assertEquals(xid.substring(2), KeyValueStore.getString("XID", null));
        String uid = DeviceIdProvider.getUid();
        assertTrue(uid, uid.matches("..[0-9a-f]{64}"));
        assertEquals(uid, DeviceIdProvider.getUid());
        assertEquals(uid.substring(2), DeviceIdProvider.getUidBody());
        assertEquals(uid.substring(2), KeyValueStore.getString("UID", null));
    }

    /** The monitoring SDK asks the TGPA entry for the XID; its answer is the device-id provider's. */
    @Test
    public void monitoringSdkGetsTheXidThroughTheTgpaEntry() {
        ConfigHolder.setContext(RuntimeEnvironment.getApplication());
        String xid = TGPAHelper.getXid();
        assertEquals(66, xid.length());
        assertEquals(DeviceIdProvider.getXid(), xid);
    }
}
