/*
 * Estimates latency to a host by timing a plain TCP connect, using maxDelay both as the connect
 * timeout and as the cap on the returned milliseconds.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpSpeedTester extends AbsSpeedTester
{
    // 获取延时失败值
    private static final short GET_DELAY_FAILED = -1;

    @Override
    public short getDelayInternal(InetAddress address,int port, int maxDelay)
    {
        Socket socket = null;
        // Stays at the failure value unless connect completes, so timeouts and errors both return
        // -1.
        short delay = GET_DELAY_FAILED;
        try
        {
            socket = new Socket();
            long start = System.currentTimeMillis();
            // The connect blocks for at most maxDelay milliseconds and throws on timeout; a
            // maxDelay of 0 means no timeout.
            socket.connect(new InetSocketAddress(address, port), maxDelay);
            // The result is clamped to maxDelay: a limit of 300 with a 120 ms connect gives 120,
            // and an elapsed time slightly past the timeout still gives 300.
            delay = (short)Math.min(maxDelay, System.currentTimeMillis() - start);
        }
        catch (Throwable ignored)
        {
            // 连接失败时返回失败值
        }
        finally 
        {
            try
            {
                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (IOException ignored)
            {
            }
        }
        return delay;
    }
}
