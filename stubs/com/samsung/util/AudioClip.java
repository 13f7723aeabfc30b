package com.samsung.util;

/**
 * Stand-in for Samsung's phone sound hardware API, which no registry serves. It keeps the clip it
 * was given and whether it is playing; no sound is made. Only the members GameCanvas calls.
 */
public class AudioClip {
    private final int type;
    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
