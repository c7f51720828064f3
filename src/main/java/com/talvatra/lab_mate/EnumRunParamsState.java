package com.talvatra.lab_mate;

/**
 * Status set on a run command set
 */
public enum EnumRunParamsState
{
    ok,
    unknownSensorId,
    invalidSensorId,
    invalidChannel,
    invalidViewNumber,
    noDeviceStatusAvailable,
    invalidTriggerIdOrChannel,

    /**
     * sentSetRange is kept apart, after the invalid-input states; ok is first.
     */
    sentSetRange;
}
