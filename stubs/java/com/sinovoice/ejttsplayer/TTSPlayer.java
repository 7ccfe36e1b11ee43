// Stand-in for the TTS engine: speaks nothing, keeps the last text it was given.
package com.sinovoice.ejttsplayer;

import com.sinovoice.ejtts.LongInt;

public class TTSPlayer {
    /** Host-side: the last text played by any player. */
    public static volatile String lastPlayed;

    public int init(String cnLib, String enLib, String dmLib, LongInt handle) {
        handle.nValue = 1;
        return 0;
    }

    public int setParam(int id, int value, long handle) {
        return 0;
    }

    public int setPlayMode(int mode) {
        return 0;
    }

    /** Status 0: idle. */
    public int getStatus(LongInt status, long handle) {
        status.nValue = 0;
        return 0;
    }

    public int play(String text, Object callback, long handle) {
        lastPlayed = text;
        return 0;
    }

    public int stop(int mode, long handle) {
        return 0;
    }
}
