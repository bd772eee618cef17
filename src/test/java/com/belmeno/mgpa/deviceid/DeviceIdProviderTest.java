package com.belmeno.mgpa.deviceid;

import static org.junit.Assert.assertEquals;

import com.belmeno.mgpa.util.ConfigHolder;
import com.tencent.gcloud.gpm.share.TGPAHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    @Test
    public void withoutTheNativeLibraryEveryIdIsAnErrorValue() {
        ConfigHolder.setContext(null);
        assertEquals("-2", DeviceIdProvider.getXidPrefix());
        ConfigHolder.setContext(RuntimeEnvironment.getApplication());
        assertEquals("-9", DeviceIdProvider.getXid());
        assertEquals("-9", DeviceIdProvider.getUidBody());
        assertEquals("-9", DeviceIdProvider.getDataByIndex(1));
        assertEquals("-9", DeviceIdProvider.getDebugInfo());
        assertEquals("-1", DeviceIdProvider.getXidPrefix());
        assertEquals("-1", DeviceIdProvider.getUidType());
    }

    /** The monitoring SDK asks the TGPA entry for the XID; its answer is the device-id provider's. */
    @Test
    public void monitoringSdkGetsTheXidThroughTheTgpaEntry() {
        ConfigHolder.setContext(RuntimeEnvironment.getApplication());
        assertEquals("-9", TGPAHelper.getXid());
    }
}
