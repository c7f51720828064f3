/*
 * Immutable pairing of a callback kind and a payload reference, built once and only read
 * afterwards through the two getters.
 */
package com.talvatra.lab_mate;

/**
 * Element of the callbacker thread's queue: which callback to raise and the data it carries
 * (null, Integer, Boolean, or the event's object).
 */
class ThreadCallbackerMessage {

    /**
     * Most constants share a name with an I_LabMateLogger method, such as onStatusArrived,
     * onRunEnded or onTestLoggerIIEnded.
     */
    enum en_CallBackState {
        onFirmwareUpdateStarted,
        onFirmwareUpdateProgress,
        onFirmwareUpdateFinished,
        onBooladerUpdateStarted,
        onBooladerUpdateProgress,
        onBooladerUpdateFinished,
        onComFailed,
        onStatusArrived,
        onDataArrived,
        onHandShakeArrived,
        onRunEnded,
        onGoodByeSent,
        onsetSensorRangeArrived,
        onLoggerLockAck,
        onDownloadHeaderArrived,
        onDownloadEnded,
        onEnterDfuAck,
        onJumpFromBootToAppAck,
        onStopAck,
        onRunStarted,
        onSnapShotStarted,
        onShuttingDownArrived,
        onTimingRunAck,
        onTimingPacketArrived,
        onSensorDataReady,
        onMateButtonPressed,
        onMateButtonReleased,
        onTestLoggerIIEnded
    }

    private final en_CallBackState m_messageType;
    private final Object m_messageData;

    /**
     * Stores the payload reference as given, without a copy, so a payload changed after queuing is
     * seen changed when the callback runs; a null type is stored as is.
     */
    ThreadCallbackerMessage(en_CallBackState messageType, Object messageData) {
        m_messageType = messageType;
        m_messageData = messageData;
    }

    en_CallBackState getMessageType() {
        return m_messageType;
    }

    Object getMessageData() {
        return m_messageData;
    }
}
