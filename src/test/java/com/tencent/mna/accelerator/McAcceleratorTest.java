/*
 * Tests McAccelerator both through the Accelerator interface the SDK drives and through
 * startAccelerator directly. In the interface test, the proxy and VPN settings come from mna.*
 * system properties. They are set before the calls and cleared in finally so they do not leak into
 * other tests. The direct test checks the error code returned for each bad argument and that the
 * tunnel exists only between a successful start and stop.
 */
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
        // The accelerator needs the application context held before any call.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    /** As the SDK drives its plug-in, with the proxy configuration in the settings mna.*. */
    @Test
    public void sdkDrivesThePlugInThroughInitStartUpdateStop() {
        String[] settings = {"mna.proxy.ip", "127.0.0.1", "mna.proxy.port", "8000", "mna.proxy.mobile.ip", "127.0.0.1",
                "mna.proxy.mobile.port", "8001", "mna.vpn.ip", "127.0.0.1", "mna.vpn.port", "8002", "mna.setid", "1"};
        // The array holds key/value pairs, so it steps by two.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        try {
            Accelerator accelerator = new McAccelerator();
            assertEquals(0, accelerator.init());
            assertEquals(0, accelerator.start("127.0.0.1", "7000", 1));
            assertEquals(0, accelerator.getReport().errCode);
            assertEquals("127.0.0.1:8000_0.0.0.0:0_1", accelerator.getReport().proxyServerIpPort1);
            assertEquals(0, accelerator.update());
            assertEquals("127.0.0.1:8000_127.0.0.1:8001_1", accelerator.getReport().proxyServerIpPort1);
            assertEquals(0, accelerator.stop());

            // 300 is not a valid IPv4 octet; with that address and no VPN address, start returns
            // 81002, and stop still returns 0.
            System.setProperty("mna.proxy.ip", "127.0.0.300");
            System.clearProperty("mna.vpn.ip");
            assertEquals(81002, accelerator.start("127.0.0.1", "7000", 1));
            assertEquals(0, accelerator.stop());
        } finally {
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty(settings[i]);
            }
        }
    }

    @Test
    public void startRefusesABadProxyAddressPortOrSetId() {
        McAccelerator accelerator = new McAccelerator();
        // An invalid proxy address is refused with 81002 and no tunnel is created.
        assertEquals(81002, accelerator.startAccelerator("127.0.0.300", 7000, "", 0, 1, 1, false));
        assertNull(accelerator.getTunnel());
        // Port -1 is refused with 81001, and 4 as the sixth argument with 81007, while 1 and 3 are
        // accepted.
        assertEquals(81001, accelerator.startAccelerator("127.0.0.1", -1, "127.0.0.2", 443, 1, 1, false));
        assertEquals(81007, accelerator.startAccelerator("127.0.0.1", 7000, "", 0, 1, 4, false));

        assertEquals(0, accelerator.startAccelerator("127.0.0.1", 7000, "127.0.0.2", 443, 1, 3, false));
        assertNotNull(accelerator.getTunnel());
        assertEquals("127.0.0.1:7000", accelerator.getProxyIp() + ":" + accelerator.getProxyPort());
        assertEquals("127.0.0.2", accelerator.getSocketBridge().getVpnIp());
        assertEquals(0, accelerator.stop());
        // stop releases the tunnel.
        assertNull(accelerator.getTunnel());
    }
}
