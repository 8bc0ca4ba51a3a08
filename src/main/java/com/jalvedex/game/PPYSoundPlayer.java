/*
 * Holds the settings of one SoundPool playback together with its stream id.
 */
package com.jalvedex.game;

import android.media.SoundPool;

public class PPYSoundPlayer {

    int soundID;
    float leftVolume;
    float rightVolume;
    int priority;
    int loop;
    float rate;
    int playid;

    /**
     * Defaults to full volume, no loop and normal rate. playid stays 0 until setPlayID.
     */
    public PPYSoundPlayer(int sid, int p) {
        leftVolume = 1f;
        rightVolume = 1f;
        loop = 0;
        rate = 1.0f;
        playid = 0;
        soundID = sid;
        priority = p;
    }

    public PPYSoundPlayer(SoundPool sound, int soundid, float lv, float rv, int p, int loop, float r) {
        soundID = soundid;
        leftVolume = lv;
        rightVolume = rv;
        priority = p;
        this.loop = loop;
        rate = r;
        // Starts playback at once and keeps the stream id that SoundPool.play returns, which is 0
        // when playback fails.
        playid = sound.play(soundid, lv, rv, p, loop, r);
    }

    public void setPlayID(int i) {
        playid = i;
    }

    public int getPlayID() {
        return playid;
    }

    public int getSoundID() {
        return soundID;
    }

    public int getLoop() {
        return loop;
    }

    public float getRate() {
        return rate;
    }

    public int getPriority() {
        return priority;
    }

    public float getLeftVolume() {
        return leftVolume;
    }

    public float getRightVolume() {
        return rightVolume;
    }
}
