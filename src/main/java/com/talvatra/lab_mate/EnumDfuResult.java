/*
 * Defines six DFU result values as plain constants that carry no data.
 */
package com.talvatra.lab_mate;

public enum EnumDfuResult {
    eCompletedOk,
    eNotConnectedUsbLogger,
    eDfuAssetNotFound,
    eDfuVerificationFailed,
    eDfuProgramInterrupted,
    eDfuProgramFailed
}
