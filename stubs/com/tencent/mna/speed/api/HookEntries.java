// Stand-in for the network-acceleration SDK's table of native socket hook entry points (plain);
// 0 means the entry point is missing.
package com.tencent.mna.speed.api;

public class HookEntries {
    public long sendEntry;
    public long recvEntry;
    public long sendToEntry;
    public long recvFromEntry;
    public long connectEntry;
    public long closeEntry;
    public long selectEntry;
    public long hookEntry;
}
