package com.talvatra.lab_mate;

/**
 * LedSequence encapsulates a sequence of 8 bytes that constitutes a LED color sequence,
 * with each byte representing a single step of the sequence.
 *
 * The constructor is package-private, so instances can only be created inside this package.
 */
public class LedSequence {

    // private members
    private final byte[] mLedSequenceBytes = new byte[LED_SEQUENCE_LENGTH];

    /**
     * The constructor fills exactly this many slots, so changing this value also means changing
     * the constructor's parameter list.
     */
    static final int LED_SEQUENCE_LENGTH = 8;
    public static final byte ALL_LEDS_OFF = (byte) 0x00;
    public static final byte CENTER_LED   = (byte) 0x01;
    public static final byte EDGE_LEDS    = (byte) 0x02;
    public static final byte ALL_LEDS_ON  = (byte) 0x03;

    //constructors
    //package-private constructor, takes one byte per step of the sequence
    LedSequence(byte first, byte second, byte third, byte fourth, byte fifth, byte sixth, byte seventh, byte eight)
    {
        mLedSequenceBytes[0] = first;
        mLedSequenceBytes[1] = second;
        mLedSequenceBytes[2] = third;
        mLedSequenceBytes[3] = fourth;
        mLedSequenceBytes[4] = fifth;
        mLedSequenceBytes[5] = sixth;
        mLedSequenceBytes[6] = seventh;
        mLedSequenceBytes[7] = eight;
    }

    /**
     * Returns the internal array itself, not a copy, so a caller that writes into it changes this
     * sequence.
     */
    byte[] getLedColorSequenceBytes() { return mLedSequenceBytes;}

}
