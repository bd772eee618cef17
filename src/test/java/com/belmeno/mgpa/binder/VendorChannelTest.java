package com.belmeno.mgpa.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.data.ResultCode;
import com.belmeno.mgpa.message.MessageDispatcher;
import com.belmeno.mgpa.util.ConfigHolder;
import com.belmeno.mgpa.vendorsdk.v1_0.IVendorCallback;
import com.belmeno.mgpa.vendorsdk.v2_0.ICallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VendorChannelTest {
    private final List<String> toGame = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        ConfigHolder.setContext(RuntimeEnvironment.getApplication());
        MessageDispatcher.getInstance().setCallback(toGame::add);
        SdkState.binderType = null;
    }

    /** What the phone maker's service does: call 1 with the token, the type and the value. */
    private static void callBack(Binder callback, String token, String type, String value) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(token);
        data.writeString(type);
        data.writeString(value);
        assertTrue(callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        data.recycle();
        reply.recycle();
    }

    @Test
    public void channelWithoutVendorServiceEndsItsCheckUnsupported() throws Exception {
        TgpaBinder2Manager manager = TgpaBinder2Manager.getInstance();
        manager.init();
        assertTrue(manager.waitCheck(5000));
        assertEquals(CheckState.Finished, manager.getCheckState());
        assertEquals(ResultCode.TGPA_BINDER_NOT_SUPPORT, manager.checkSupport());
        assertEquals("ERROR", manager.getSupportStrategy());
        assertNull(SdkState.binderType);
    }

    @Test
    public void systemCallbacksBecomeFrequencyNoticesForTheGame() throws Exception {
        Binder callback = new Binder2Callback(TgpaBinder2Manager.getInstance());
        callBack(callback, ICallBack.Stub.DESCRIPTOR, "thermal", "4");
        callBack(callback, ICallBack.Stub.DESCRIPTOR, "thermal", "4");
        callBack(callback, ICallBack.Stub.DESCRIPTOR, "thermal", "hot");
        callBack(callback, ICallBack.Stub.DESCRIPTOR, "thermal", "1");
        // the first SDK version's callback takes the same way
        callBack(new BinderCallback(new VendorBinder()), IVendorCallback.DESCRIPTOR, "low_battery", "1");
        assertEquals(Arrays.asList("{\"1\":\"2\",\"2\":\"2\"}", "{\"1\":\"2\",\"2\":\"1\"}", "{\"1\":\"1\"}"), toGame);
        assertEquals("1", DataStore.getTempLevel());
    }

    @Test
    public void probesEndTheirCheckAndOnlyAnOpenChannelIsRecorded() throws Exception {
        VivoBinder vivo = new VivoBinder();
        for (BinderBase binder : new BinderBase[]{new CommonBinder(), vivo, new VendorBinder()}) {
            binder.init();
            assertTrue(binder.waitCheck(1000));
            assertEquals(CheckState.Finished, binder.getCheckState());
        }
        assertNull(SdkState.binderType);
        new VivoSocketListener(vivo).onAvailable();
        assertEquals(BinderType.VIVO, SdkState.binderType);
        assertEquals("1", DataStore.getDynamicSetting());
    }
}
