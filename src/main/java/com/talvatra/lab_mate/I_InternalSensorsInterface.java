package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * Listener of the phone's internal sensors run (CInternalSensors).
 */
interface I_InternalSensorsInterface {

    /**
     * One buffer per view, each holding samplesCount samples.
     */
    void onInternalSensorsDataPacketArrived(ArrayList<float[]> dataPacket, int samplesCount);

    void onInternalSensorsExperimentEnded();

    void releaseInstance();
}
