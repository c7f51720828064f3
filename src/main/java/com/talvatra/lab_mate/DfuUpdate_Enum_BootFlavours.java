package com.talvatra.lab_mate;

/**
 * Bootloader and firmware version pairs a logger can be found with, used when testing the boot
 * and firmware update process. boot_latest is the current bootloader.
 * Passed between processes by ordinal, so the order must not change.
 */
enum DfuUpdate_Enum_BootFlavours {
    boot_1_21_fw_2_01,
    boot_1_21_fw_2_07,
    boot_1_25_fw_2_07,
    boot_1_27_fw_2_07,
    boot_1_27_fw_2_13,
    boot_1_31_fw_2_25,
    boot_1_31_fw_2_31,
    boot_1_37_fw_2_49,
    boot_latest
}
