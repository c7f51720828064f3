/*
 * Ordered steps of a permission sequence from eStartSequence to eSequenceEnded. nextState returns
 * the following constant and wraps from eSequenceEnded back to eStartSequence.
 */
package fourier.milab;

enum enPermissionSequence
{
    eStartSequence,
    eWakeLock,
    eMapsReceive,
    eBluetooth,
    eBluetoothAdmin,
    eFineLocation,
    eCoarseLocation,
    eLocationExtraCommands,
    eInternet,
    eWriteExtStorage,
    eReadPhoneState,
    eRecordAudio,
    eAccessNetworkState,
    eCamera,
    eAccelerometer,
    eSequenceEnded;

    /**
     * Cached once because each values() call returns a new copy of the array.
     */
    private static enPermissionSequence[] vals = values();
    enPermissionSequence nextState()
    {
        return vals[(this.ordinal()+1) % vals.length];
    }
}
