/*
 * Holds four logger modes as a package-private enum, usable only inside this package.
 */
package com.talvatra.lab_mate;

enum EnumLoggerMode {
    en_noLoggerConnected,
    en_nova8Logger,
    en_novaAirLogger,
    en_blackBoxLogger
}
