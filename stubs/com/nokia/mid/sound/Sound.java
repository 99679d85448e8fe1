/*
 * Stand-in for the phone's speaker, a device: it keeps the tone it is given and its state, and
 * plays nothing. Only the members the game calls.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private static final int SOUND_PLAYING = 0;

    private static final int SOUND_STOPPED = 1;

    private byte[] data;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
