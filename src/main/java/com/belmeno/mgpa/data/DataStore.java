package com.belmeno.mgpa.data;

import com.belmeno.mgpa.common.EventType;
import com.belmeno.mgpa.common.State;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the module knows of the game and the phone: the game's latest value of each event, the
 * scene and its start time, the vendor's thermal level, and the switches of the module's jobs.
 */
public class DataStore {
    /** The game's current scene; "-1" until the game sends one. */
    public static volatile String currentScene = "-1";
    /** The latest value of each event, by key; the performance records sample all of them. */
    public static final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

    /** Switches of the module's jobs; a cloud configuration may turn them off. */
    public static volatile boolean vendorNotifyEnabled = true;
    public static volatile boolean debugInfoEnabled = false;
    public static volatile boolean xidEnabled = true;
    public static volatile boolean uidEnabled = true;
    public static volatile boolean tokenEnabled = true;

    private static volatile boolean socketAvailable;
    private static volatile String thermalLevel;
    private static volatile long sceneStartTime = System.currentTimeMillis();
    private static volatile int matchMark;
    private static final Set<String> markedKeys = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void setSocketAvailable(boolean available) {
        socketAvailable = available;
    }

    public static void setThermalLevel(String level) {
        thermalLevel = level;
    }

    /** Entering PLAYING from another scene starts a new match, and so a new match mark. */
    public static synchronized void updateScene(String scene) {
        if (State.PLAYING.getValue().equals(scene) && !scene.equals(currentScene)) {
            matchMark++;
        }
        currentScene = scene;
    }

    /** Keeps the value under the event's key; an unlisted id keeps its number as the key. */
    public static void putEvent(int id, String value) {
        EventType type = EventType.fromId(id);
        params.put(type == EventType.UNKNOWN ? String.valueOf(id) : type.getKey(), value);
    }

    public static void setSceneStartTime(long time) {
        sceneStartTime = time;
    }

    public static long getSceneStartTime() {
        return sceneStartTime;
    }

    /** Records that a key has gone into a performance record. */
    public static void markKey(String key) {
        markedKeys.add(key);
    }

    public static int getMatchMark() {
        return matchMark;
    }

    public static String getSceneId() {
        return currentScene;
    }

    /** Whether the game has sent a scene id at all. */
    public static boolean isSceneIdSupported(String sceneId) {
        return sceneId != null && !"-1".equals(sceneId);
    }

    /** "1" while a match is played, else "0". */
    public static String getMatchState() {
        return State.PLAYING.getValue().equals(currentScene) ? "1" : "0";
    }

    /** The vendor's last thermal level; null until it sends one. */
    public static String getTempLevel() {
        return thermalLevel;
    }

    /** "1" once a vendor channel that adjusts the phone's performance is open, else "0". */
    public static String getDynamicSetting() {
        return socketAvailable ? "1" : "0";
    }

    public static boolean isVendorNotifyEnabled() {
        return vendorNotifyEnabled;
    }

    public static boolean isDebugInfoEnabled() {
        return debugInfoEnabled;
    }

    public static boolean isXidEnabled() {
        return xidEnabled;
    }

    public static boolean isUidEnabled() {
        return uidEnabled;
    }

    public static boolean isTokenEnabled() {
        return tokenEnabled;
    }
}
