/*
 * Checks a firmware image against an expected length and CRC32, then moves a device through
 * bootloader entry, connection, an info command and a chain of data packets, one step per message
 * handled on mHandler. UpdateBlackBoxFirmware must run first, because it stores the FileProperties
 * in the static fp and loads the buffer that the packet senders slice. The static state,
 * isUpdatingFirmware, fp and mHandler are shared by every instance. Only the two connection codes
 * are posted from here; the other codes are handled without being posted in this class, and each
 * one moves the transfer a step forward.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

class CBlackBoxFirmwareUpdater {

    private final static String TAG = CBlackBoxFirmwareUpdater.class.getName();

    /**
     * Set true on entry to UpdateBlackBoxFirmware before any check runs, and cleared only by
     * onFirmwareUpdateEnded.
     */
    static boolean isUpdatingFirmware;

    /**
     * Static, so it is shared by all updaters; it only moves forward through the enum order until
     * onFirmwareUpdateEnded resets it.
     */
    static UpdateFirmwareState state = UpdateFirmwareState.e_notUpdating;

    enum UpdateFirmwareState{
        e_checkIfInBootloader,
        e_connectingToBootloader,
        e_sendingbootloaderInfo,
        e_sendingData,
        e_notUpdating
    }

    CLabMateManager labmateManager;
    Context contextActivity;


    byte[] m_wholeBootloaderBuffer;

    // handler message codes
    final static int MSG_ENTER_BOOTLOADER_ACKED = 0,
        MSG_CONNECT_TO_BOOTLOADER = 1,
        MSG_ALREADY_CONNECTED_TO_BOOTLOADER = 2,
        MSG_CONNECTED_TO_BOOTLOADER_VIA_BROADCAST_RECIVER = 3,
        MSG_BOOTLOADER_INFO_ACKED = 4,
        MSG_BOOTLOADER_DATA_PACKET_ACKED = 5,
        MSG_DEVICE_PERMISSION_DENIED = 6;

    /**
     * Static and replaced by each constructor call, so messages always reach the most recently
     * built updater; the no-argument Handler constructor binds it to the looper of the
     * constructing thread.
     */
    static msgHandler mHandler;


    // error codes
    final static int
            DFU_UPDATE_FAILED_NOT_USB_CONNECTED = -8,

            FILE_CHECKED_OK                             = 1,

            UPDATE_FAILED_FILE_IS_NULL                  =-1,
            UPDATE_FAILED_FILE_READ_FAILED              =-2,
            UPDATE_FAILED_FILE_LENGTH_INCORRECT         =-3,
            UPDATE_FAILED_FILE_CRC_INCORRECT            =-4,
            UPDATE_FAILED_DEVICE_HANDSHAKE_UNAVAILABLE  =-5,
            UPDATE_FAILED_CONTEXT_NOT_SET               =-6,
            UPDATE_FAILED_UPDATE_FOR_DEVICE_IS_NOT_SUPPORTED = -7;

    /**
     * Forwards every message to the owning updater's handleMessage.
     */
    static class msgHandler extends Handler {

        private CBlackBoxFirmwareUpdater parent;

        public msgHandler(CBlackBoxFirmwareUpdater parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void handleMessage(Message msg) {

            parent.handleMessage(msg);
        }
    }

    CBlackBoxFirmwareUpdater (CLabMateManager labmateManager){
        this.labmateManager = labmateManager;

        mHandler = new msgHandler(this);
    }


    /**
     * Returns at the first failed check, in the order null stream, read error, missing properties,
     * length, then CRC; no command is sent unless all of them pass.
     */
    int UpdateBlackBoxFirmware(Context TransmitManagerContext, final InputStream firmwareFileInputStream, FileProperties fileProperties, boolean isLabmateAlreadyConnected) {

        isUpdatingFirmware = true;

        state = UpdateFirmwareState.e_checkIfInBootloader;
        fp = fileProperties;

        contextActivity = TransmitManagerContext;

        if (firmwareFileInputStream == null)                           return UPDATE_FAILED_FILE_IS_NULL;
        m_wholeBootloaderBuffer = getFileAsByteBuffer(firmwareFileInputStream);
        if (m_wholeBootloaderBuffer == null)                           return UPDATE_FAILED_FILE_READ_FAILED;
        // Missing properties are reported with the length error code.
        if (fileProperties == null)                                     return UPDATE_FAILED_FILE_LENGTH_INCORRECT;
        if (m_wholeBootloaderBuffer.length != fileProperties.fileLength)     return UPDATE_FAILED_FILE_LENGTH_INCORRECT;

        // Both CRC values are ints, so the comparison is on the signed 32-bit value.
        int fw_crc = Utils.calculate_crc32(m_wholeBootloaderBuffer);
        if (fw_crc != fileProperties.fileCRC)                       return UPDATE_FAILED_FILE_CRC_INCORRECT;

        labmateManager.registerCRCForBootloader(fw_crc);
        // An already connected device skips the enter-bootloader command and goes straight to the
        // info step through the handler.
        if(isLabmateAlreadyConnected){
            mHandler.sendEmptyMessage(MSG_ALREADY_CONNECTED_TO_BOOTLOADER);
        }
        else{
            labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_BOOTLOADER_MODE));
        }

        return FILE_CHECKED_OK;
    }

    static byte[] getFileAsByteBuffer(InputStream firmwareFileInputStream)  {
        byte buff[] = null;
        try {
            // The stream is read until its end, so the length check above sees the whole file
            // even when it arrives in several chunks.
            buff = Utils.readToEnd(firmwareFileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buff;
    }

    // boot loader state machine //

    static class FileProperties{


        final long fileLength;
        final int fileCRC;
        final String fileName;
        final double fileVersion;
        final int maxPacketSize;
        /**
         * Begins at 1, but the info acknowledgement resets it to 0 before the first packet goes
         * out.
         */
        int currentPacketIndex = 1;


        FileProperties(long fileLength, int fileCRC, String fileName, double fileVersion, int maxPacketSize){
            this.fileLength = fileLength;
            this.fileCRC = fileCRC;
            this.fileName = fileName;
            this.fileVersion = fileVersion;
            this.maxPacketSize = maxPacketSize;
        }

    }

    /**
     * Set by UpdateBlackBoxFirmware; until then getFileLength and getFileVersion return 0.
     */
    private static FileProperties fp;

    FileProperties getNewFileProperties(long fileLength, int fileCRC, String fileName, double fileVersion, int maxPacketSize){
        return (new FileProperties(fileLength, fileCRC, fileName, fileVersion, maxPacketSize));
    }


    long getFileLength(){
        return (fp == null)?0:fp.fileLength;
    }

    double getFileVersion(){
        return (fp == null)?0:fp.fileVersion ;
    }


    private void sendBootLoaderEndCmd() {
        labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_END));
    }

    // sends the following packet, or the end command once the whole buffer was sent
    private void sendNextDataPacket(int packetIndex) {

        // The pre-increment moves the stored index to the next packet before it is sent; once
        // sendDataPacket finds nothing left, the end command follows instead.
        if (sendDataPacket(++fp.currentPacketIndex, fp.maxPacketSize)) {
            sendBootLoaderEndCmd();
        }
    }

    // returns true when there is no more data to send
    private boolean sendDataPacket(int packetIndex, int maxPacketSize) {

        // Packets are fixed slices of the buffer, for example with maxPacketSize 256 and a
        // 600-byte buffer, index 0 covers bytes 0 to 255, index 1 covers 256 to 511, index 2
        // covers 512 to 599, and index 3 gives 768, which is at least 600, so it returns true.
        int dataIndex = packetIndex * maxPacketSize;
        byte[] sendData;

        if (dataIndex >= m_wholeBootloaderBuffer.length) {
            return true;
        }
        // Math.min shortens only the last slice, which is 88 bytes in the example above.
        sendData = new byte[Math.min(m_wholeBootloaderBuffer.length - dataIndex, maxPacketSize)];
        System.arraycopy(m_wholeBootloaderBuffer, dataIndex, sendData, 0, sendData.length);

        labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters_bootloader_dataPacket(sendData, packetIndex));

        return false;
    }


    /**
     * Static, so it resets the shared state and also clears the LabmatesHandler flash flag.
     */
    static void onFirmwareUpdateEnded() {

        state = UpdateFirmwareState.e_notUpdating;
        LabmatesHandler.NEED_TO_FLASH_FW = false;
        isUpdatingFirmware = false;
    }

    public void handleMessage(Message msg) {

        switch (msg.what) {

            case MSG_ENTER_BOOTLOADER_ACKED:

                // Waits 5000 ms before trying the connection, giving the device time to come back
                // in bootloader mode.
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TO_BOOTLOADER, 5000);

                break;

            case MSG_CONNECT_TO_BOOTLOADER:

                state = UpdateFirmwareState.e_connectingToBootloader;

                boolean connectedToUsb = labmateManager.USB_connectToFirstLabmate();

                // The info command goes out only when the USB connection succeeded and no
                // permission request is pending; otherwise the state stays at
                // e_connectingToBootloader and nothing else is sent here.
                if(connectedToUsb && !CDeviceDetectionManager.sIsWaitingUsbPermission){

                    state = UpdateFirmwareState.e_sendingbootloaderInfo;
                    labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters_bootloader_info(getFileLength(), getFileVersion()));

                }

                break;

            case MSG_ALREADY_CONNECTED_TO_BOOTLOADER:
            case MSG_CONNECTED_TO_BOOTLOADER_VIA_BROADCAST_RECIVER:

                state = UpdateFirmwareState.e_sendingbootloaderInfo;
                labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters_bootloader_info(getFileLength(), getFileVersion()));

                break;

            case MSG_BOOTLOADER_INFO_ACKED:

                state = UpdateFirmwareState.e_sendingData;
                // Restarts the packet count so the first slice begins at byte 0.
                fp.currentPacketIndex = 0;
                sendDataPacket(fp.currentPacketIndex, fp.maxPacketSize);
                break;

            case MSG_BOOTLOADER_DATA_PACKET_ACKED:

                sendNextDataPacket(msg.arg1);

                break;

            default:
                break;
        }
    }
}
