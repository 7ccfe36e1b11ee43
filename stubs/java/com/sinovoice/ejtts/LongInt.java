// Stand-in for the TTS engine: an out-parameter.
package com.sinovoice.ejtts;

public class LongInt {
    public long nValue;
}
