/*
 * Tags an audio capture source as system or in-game audio, and holds constants naming music engine
 * types.
 */
package com.rallaria.pandora.srp.media.info;

public class AudioSource {

    public static final int SYSTEM = 0x01;
    public static final int IN_GAME_AUDIO = 0x02;

    public int type;
    public int getAudioType() {
        return type;
    }

    /**
     * True selects IN_GAME_AUDIO and false selects SYSTEM; the int constructor below stores any
     * value unchecked.
     */
    public AudioSource(boolean bGameAudio) {
        if (bGameAudio) {
            this.type = AudioSource.IN_GAME_AUDIO;
        } else {
            this.type = AudioSource.SYSTEM;
        }
    }

    public AudioSource (int audioType) {
        this.type = audioType;
    }

    public static class MusicEngineType {
        public final static String WWISE = "Wwise";
        public final static String FMOD = "Fmod";

        public final static int TYPE_UNKNOWN = 0x01;
        public final static int TYPE_WWISE = 0x02;
    }
}
