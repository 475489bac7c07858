// Stand-in for the Nokia sound API's Sound, which no registry serves: the phone's sound device is
// not rebuilt; this keeps the play state that the game asks for and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * Stays playing until stop(); Nokia's ends when its loops do.
     */
    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
