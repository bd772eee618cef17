package com.tencent.mna.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tencent.mna.base.context.ContextHolder;
import com.tencent.mna.speed.api.Accelerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class McAcceleratorTest {
    @Before
    public void sdkInit() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    /** As the SDK drives its plug-in: without the native hooks the session cannot begin. */
    @Test
    public void sdkDrivesThePlugInThroughInitStartUpdateStop() {
        Accelerator accelerator = new McAccelerator();
        assertEquals(0, accelerator.init());
        assertEquals(85000, accelerator.start("10.0.0.5", "7000", 1));
        assertEquals(85000, accelerator.getReport().errCode);
        assertEquals(81999, accelerator.update());
        assertEquals(0, accelerator.stop());
    }

    @Test
    public void startRefusesABadProxyAddressPortOrSetId() {
        McAccelerator accelerator = new McAccelerator();
        assertEquals(81002, accelerator.startAccelerator("127.0.0.300", 7000, "", 0, 1, 1, false));
        assertNull(accelerator.getTunnel());
        assertEquals(81001, accelerator.startAccelerator("127.0.0.1", -1, "127.0.0.2", 443, 1, 1, false));
        assertEquals(81007, accelerator.startAccelerator("127.0.0.1", 7000, "", 0, 1, 4, false));

        assertEquals(0, accelerator.startAccelerator("127.0.0.1", 7000, "127.0.0.2", 443, 1, 3, false));
        assertNotNull(accelerator.getTunnel());
        assertEquals("127.0.0.1:7000", accelerator.getProxyIp() + ":" + accelerator.getProxyPort());
        assertEquals("127.0.0.2", accelerator.getSocketBridge().getVpnIp());
        assertEquals(0, accelerator.stop());
        assertNull(accelerator.getTunnel());
    }
}
