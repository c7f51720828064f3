/*
 * Defines seven adapter kinds as plain constants, starting with e_noAdapter.
 */
package com.talvatra.lab_mate;

public enum EnumSensorAdapterType {
    e_noAdapter,
    e_generic,
    e_generic8v,
    e_ise_sensor,
    e_dt_force_sensor,
    e_dt_magnetic_sensor,
    e_dt_ise_sensor
}
