package com.talvatra.lab_mate;

/**
 * One edge event of a timing (photogate) run: the channel, the edge and the logger time of the
 * event in microseconds.
 */
public class CTimingInfo {
    private final int m_channelNumber;
    private final boolean m_isRising;
    private final long m_eventTimeMicroSeconds;

    CTimingInfo(byte channelNumber, boolean isRising, long eventTimeMicroSeconds) {
        m_channelNumber = channelNumber;
        m_isRising = isRising;
        m_eventTimeMicroSeconds = eventTimeMicroSeconds;
    }

    public int getChannelNumber() {
        return m_channelNumber;
    }

    public boolean getIsRising() {
        return m_isRising;
    }

    public long getEventTimeInMicroSeconds() {
        return m_eventTimeMicroSeconds;
    }
}
