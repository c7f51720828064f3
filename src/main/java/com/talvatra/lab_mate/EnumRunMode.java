/*
 * Defines six run modes as plain constants with no data or behavior.
 */
package com.talvatra.lab_mate;

public enum EnumRunMode {
    en_runNormal,
    en_runSemiOffline,
    en_runOffline,
    en_snapshot,
    en_download,
    en_runOnlyInternal
}
