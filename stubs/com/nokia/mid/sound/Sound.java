/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's buzzer
 * is a device, so this plays nothing: it keeps what it was given, and play prints one
 * line naming the tone's frequency or the tune's length, so a run shows what was asked.
 */
package com.nokia.mid.sound;

public class Sound {

    private int freq;
    private long duration;
    private byte[] data;
    private int gain;

    public Sound(int freq, long duration) {
        this.freq = freq;
        this.duration = duration;
    }

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Prints once whatever loop is; the Nokia class repeats the sound.
     */
    public void play(int loop) {
        if (data != null) {
            System.out.println("Sound: tune of " + data.length + " bytes");
        } else {
            System.out.println("Sound: tone of " + freq + " Hz for " + duration + " ms");
        }
    }

    public void stop() {
    }
}
