/*
 * Flashes firmware to a USB DFU device over an Android UsbDeviceConnection by replaying a fixed
 * script of control transfers. Each script row gives eight hex setup bytes plus either the exact
 * reply expected back or the data to send. A lazily created singleton holds name maps for DFU
 * status and state codes and a 450-row flash script built once in its constructor. flashBootloader
 * loads 2048-byte pages from an asset picked by bootFlavour, brings the device back to DFU idle,
 * then walks the script through dfuFlashProc, which swaps "FF" placeholders for the next page,
 * checks every reply and acts on each GETSTATUS state. All transfers reuse one static
 * controlTransferParams, so calls must run one at a time and each parse overwrites the previous
 * request.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

class DfuUpdate_Protocol {

    /**
     * Result codes returned by flashBootloader: zero means the whole script ran, and every failure
     * is negative.
     */
    static final int FLASH_SUCCESSFUL = 0;
    static final int FLASH_FAILED_UNKOWN_FAILURE = -1;
    static final int FLASH_FAILED_INVALID_STATE = -2;
    static final int FLASH_FAILED_NULL_PARAMETERS = -3;
    static final int FLASH_FAILED_NO_LOGGER_CONNECTED = -4;
    static final int FLASH_FAILED_INVALID_PARSED_DATA = -5;

    /**
     * Row count of the flash script. The generator fills exactly this many rows (42 fixed, 404
     * from the page loops, 4 closing). Adding rows overflows the array, and leaving rows unfilled
     * leaves null entries that dfuFlashProc would try to split.
     */
    static final int DFU_TRANSMITIONS_AMOUNT = 450;
    //region parameters
    private static final boolean printIO = false;
    private static final String TAG = "DfuUpdate_Protocol";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Single shared instance returned by every stringToTransferParams call, so each parsed command
     * overwrites the fields and buffer of the one before it.
     */
    private static controlTransferParams ctp = new controlTransferParams();
    private static final String shortStatusRes = "09 02 36 00 01 01 00 C0 32";
    private static final String longStatusRes =
            "09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00" +
                    " FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01";
    private static DfuUpdate_Protocol m_instance;
    /**
     * Static selector read by getBootloaderFlashDataList to choose which hex asset supplies the
     * page data. boot_latest falls to the default asset.
     */
    static DfuUpdate_Enum_BootFlavours bootFlavour = DfuUpdate_Enum_BootFlavours.boot_latest;
    /**
     * Code-to-name lookups for the bStatus and bState bytes of a GETSTATUS reply, filled in the
     * constructor.
     */
    private SparseArray<String> DFU_STATUS_MAP;
    private SparseArray<String> DFU_STATE_MAP;
    /**
     * Flash script built once per instance. dfuFlashProc writes page data into its "FF" rows, so
     * its contents change after the first run.
     */
    private String[][] DeviceSendAndRecive_bootloader_padded_withZeros;
    /**
     * Cleanup script: two GETSTATUS checks expecting download idle, an abort, then GETSTATUS
     * expecting DFU idle. dfuFlashProc stops at the first mismatch, so the abort only runs if both
     * earlier replies match.
     */
    String[][] DeviceSendAndRecive_endDataTransmission = new String[][]
            {{"A1 03 00 00 00 00 06 00" /*get status*/, "00 00 00 00 05 00" /*dfu download idle */},
                    {"A1 03 00 00 00 00 06 00" /*get status*/, "00 00 00 00 05 00" /*dfu download idle */},
                    {"21 06 00 00 00 00 00 00" /*abort*/, ""},
                    {"A1 03 00 00 00 00 06 00" /*get status*/, "00 00 00 00 02 00" /*dfu idle */},
            };
    String[][] DeviceSendAndRecive_exitDfu = new String[][]
            {{"80 06 00 02 00 00 09 00" /* read short descriptor*/, shortStatusRes},
                    {"80 06 00 02 00 00 36 00" /* read long descriptor*/, longStatusRes},
                    {"80 06 00 02 00 00 09 00" /* read short descriptor*/, shortStatusRes},
                    {"80 06 00 02 00 00 36 00" /* read long descriptor*/, longStatusRes},
                    {"A1 03 00 00 00 00 06 00" /*get status*/, "00 00 00 00 02 00" /*dfu idle */},
                    {"A1 03 00 00 00 00 06 00" /*get status*/, "00 00 00 00 02 00" /*dfu idle */},
                    {"A1 05 00 00 00 00 01 00" /*get state*/, "02" /*dfu idle*/},
                    {"21 01 00 00 00 00 00 00" /*zero length download*/, ""},
                    {"A1 03 00 00 00 00 06 00" /*get status*/, "00 01 00 00 07 00" /*dfu manifest */},
            };


    /**
     * Progress callback. dfuFlashProc calls it with the row index just before that row is sent, so
     * for the flash script it sees 0 through 449.
     */
    interface I_DfuProtocolEvents {
        void onTransmissionEnded(int ptx);
    }

    static final int DFU_CMD_DETACH = 0x00;
    static final int DFU_CMD_DNLOAD = 0x01;
    static final int DFU_CMD_UPLOAD = 0x02;
    static final int DFU_CMD_GETSTATUS = 0x03;
    static final int DFU_CMD_CLRSTATUS = 0x04;
    static final int DFU_CMD_GETSTATE = 0x05;
    static final int DFU_CMD_ABORT = 0x06;
    /**
     * Device state values as read from byte 4 of a GETSTATUS reply; dfuFlashProc and
     * recoverBackToIdleState compare against them.
     */
    private static final int STATE_APP_IDLE = 0x00;
    private static final int STATE_APP_DETACH = 0x01;
    private static final int STATE_DFU_IDLE = 0x02;
    private static final int STATE_DFU_DOWNLOAD_SYNC = 0x03;
    private static final int STATE_DFU_DOWNLOAD_BUSY = 0x04;
    private static final int STATE_DFU_DOWNLOAD_IDLE = 0x05;
    private static final int STATE_DFU_MANIFEST_SYNC = 0x06;
    private static final int STATE_DFU_MANIFEST = 0x07;
    private static final int STATE_DFU_MANIFEST_WAIT_RESET = 0x08;
    private static final int STATE_DFU_UPLOAD_IDLE = 0x09;
    private static final int STATE_DFU_ERROR = 0x0a;
    //endregion

    private DfuUpdate_Protocol() {
        {
            // clear() on a freshly created map has no effect, so the map simply ends up holding
            // the sixteen status names 0x00 to 0x0f.
            DFU_STATUS_MAP = new SparseArray<>();
            DFU_STATUS_MAP.clear();
            DFU_STATUS_MAP.put(0x00, "DFU_STATUS_OK");
            DFU_STATUS_MAP.put(0x01, "DFU_STATUS_ERROR_TARGET");
            DFU_STATUS_MAP.put(0x02, "DFU_STATUS_ERROR_FILE");
            DFU_STATUS_MAP.put(0x03, "DFU_STATUS_ERROR_WRITE");
            DFU_STATUS_MAP.put(0x04, "DFU_STATUS_ERROR_ERASE");
            DFU_STATUS_MAP.put(0x05, "DFU_STATUS_ERROR_CHECK_ERASED");
            DFU_STATUS_MAP.put(0x06, "DFU_STATUS_ERROR_PROG");
            DFU_STATUS_MAP.put(0x07, "DFU_STATUS_ERROR_VERIFY");
            DFU_STATUS_MAP.put(0x08, "DFU_STATUS_ERROR_ADDRESS");
            DFU_STATUS_MAP.put(0x09, "DFU_STATUS_ERROR_NOTDONE");
            DFU_STATUS_MAP.put(0x0a, "DFU_STATUS_ERROR_FIRMWARE");
            DFU_STATUS_MAP.put(0x0b, "DFU_STATUS_ERROR_VENDOR");
            DFU_STATUS_MAP.put(0x0c, "DFU_STATUS_ERROR_USBR");
            DFU_STATUS_MAP.put(0x0d, "DFU_STATUS_ERROR_POR");
            DFU_STATUS_MAP.put(0x0e, "DFU_STATUS_ERROR_UNKNOWN");
            DFU_STATUS_MAP.put(0x0f, "DFU_STATUS_ERROR_STALLEDPKT");
        }

        {
            // Likewise holds the eleven state names, 0x00 to 0x0a, keyed by the same numbers as
            // the STATE_ constants.
            DFU_STATE_MAP = new SparseArray<>();
            DFU_STATE_MAP.clear();
            DFU_STATE_MAP.put(0x00, "STATE_APP_IDLE");
            DFU_STATE_MAP.put(0x01, "STATE_APP_DETACH");
            DFU_STATE_MAP.put(0x02, "STATE_DFU_IDLE");
            DFU_STATE_MAP.put(0x03, "STATE_DFU_DOWNLOAD_SYNC");
            DFU_STATE_MAP.put(0x04, "STATE_DFU_DOWNLOAD_BUSY");
            DFU_STATE_MAP.put(0x05, "STATE_DFU_DOWNLOAD_IDLE");
            DFU_STATE_MAP.put(0x06, "STATE_DFU_MANIFEST_SYNC");
            DFU_STATE_MAP.put(0x07, "STATE_DFU_MANIFEST");
            DFU_STATE_MAP.put(0x08, "STATE_DFU_MANIFEST_WAIT_RESET");
            DFU_STATE_MAP.put(0x09, "STATE_DFU_UPLOAD_IDLE");
            DFU_STATE_MAP.put(0x0a, "STATE_DFU_ERROR");
        }

        // Built here so the 450-row script exists before any flash starts and is shared by every
        // attempt of this instance.
        DeviceSendAndRecive_bootloader_padded_withZeros = generateBootladerSendAndRecive_1_35_zeros();
    }

    /**
     * Synchronized so two threads cannot each construct an instance. release() drops the
     * reference, and the next call builds a fresh instance with a fresh script.
     */
    static synchronized DfuUpdate_Protocol getInstance() {
        if (m_instance == null) {
            m_instance = new DfuUpdate_Protocol();
        }

        return m_instance;
    }

    static void release() {
        m_instance = null;
    }

    /**
     * Sends a zero-length DFU download (wLength 0); the boolean from sendDfuCmd is discarded here.
     */
    void exitDfuMode(UsbDeviceConnection connection) {
        sendDfuCmd(connection, "21 01 00 00 00 00 00 00");
    }

    /**
     * Succeeds only if the command transfer works, then one GETSTATUS reports download busy and a
     * second reports download idle. Each status read also sleeps for the device's poll timeout.
     */
    private boolean sendDfuCmd(UsbDeviceConnection connection, String cmdStr) {
        controlTransferParams ctp = stringToTransferParams(cmdStr);
        int sendResult = ctp.sendContolTrasfer(connection, null);
        if (sendResult < 0) {
            return false;
        } else {
            int status = sendRequst_getStatus(connection);
            if (status != STATE_DFU_DOWNLOAD_BUSY) {
                return false;
            } else {
                status = sendRequst_getStatus(connection);
                return status == STATE_DFU_DOWNLOAD_IDLE;
            }
        }
    }

    /**
     * Needs a non-null context and connection. The dfuUpdateEvents listener is only dereferenced
     * inside dfuFlashProc when non-null.
     */
    int flashBootloader(Context context, UsbDeviceConnection connection, I_DfuProtocolEvents dfuUpdateEvents) {
        //---precondition
        if (context == null || connection == null) {
            return FLASH_FAILED_NULL_PARAMETERS;
        }
        int dfuFlashStatus = FLASH_FAILED_UNKOWN_FAILURE;
        //---buffer read
        ArrayList<String> stringArrList = this.getBootloaderFlashDataList(context);
        //--------------validations
        if (stringArrList == null) {
            return FLASH_FAILED_INVALID_PARSED_DATA;
        }
        int retryLimit = 3;
        int i = 0;
        // The post-increment test runs the body for i = 0, 1, 2 and 3, giving four attempts in
        // total.
        while (i++ <= retryLimit) {

            // Each attempt starts from DFU idle. If recovery cannot reach idle, the whole flash
            // stops without further retries.
            if (recoverBackToIdleState(connection) == false) {
                return FLASH_FAILED_UNKOWN_FAILURE;
            }

            dfuFlashStatus = dfuFlashProc(connection, DeviceSendAndRecive_bootloader_padded_withZeros,
                    dfuUpdateEvents, stringArrList);

            if (dfuFlashStatus == FLASH_SUCCESSFUL) {
                return dfuFlashStatus;
            }
            //finish complete flash
            dfuFlashProc(connection, DeviceSendAndRecive_endDataTransmission, null, null);
        }
        return dfuFlashStatus;
    }

    /**
     * Escalates step by step: clear status, then abort, then the cleanup script plus another
     * clear. It re-reads GETSTATUS after each step and returns true as soon as the device reports
     * DFU idle (0x02).
     */
    private boolean recoverBackToIdleState(UsbDeviceConnection connection) {
        int getStatRes = sendRequst_getStatus(connection);
        if (getStatRes != STATE_DFU_IDLE) {
            // sendRequst_clrError and sendRequst_clrStatus send the same CLRSTATUS bytes, so this
            // pair issues that request twice.
            sendRequst_clrError(connection);
            sendRequst_clrStatus(connection);
            getStatRes = sendRequst_getStatus(connection);
            if (getStatRes != STATE_DFU_IDLE) {

                sendRequst_abort(connection);
                getStatRes = sendRequst_getStatus(connection);
                if (getStatRes != STATE_DFU_IDLE) {

                    // Runs the cleanup script without a listener or page list. Its result is not
                    // checked; only the GETSTATUS below decides.
                    dfuFlashProc(connection,
                            DeviceSendAndRecive_endDataTransmission,
                            null, null);
                    sendRequst_clrError(connection);
                    sendRequst_clrStatus(connection);
                    getStatRes = sendRequst_getStatus(connection);
                    if (getStatRes != STATE_DFU_IDLE) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks strArr row by row. Each row sends column 0 as a control setup and checks column 1 via
     * sendContolTrasfer. The first bad reply length, mismatch or unexpected state ends the run.
     */
    private int dfuFlashProc(UsbDeviceConnection connection, String[][] strArr,
                             I_DfuProtocolEvents dfuUpdate,
                             ArrayList<String> stringArrList) {
        int stringListSize = strArr.length;
        controlTransferParams ctp;
        for (int ptx = 0; ptx < stringListSize; ptx++) {
            int bufferLength;
            if (dfuUpdate != null) {
                // Fires before the row is sent, so the index reported is the row about to run, not
                // one already finished.
                send_dfu_transmissionNotificationToClient(dfuUpdate, ptx);
            }
            ctp = stringToTransferParams(strArr[ptx][0]);
            //handle download command
            if (ctp.requestType == 0x21) {
                if (ctp.dataLength > 0) {
                    int i;
                    String[] stringSplit = strArr[ptx][1].split(" ");

                    // A lone "FF" marks a page slot. It is replaced by the head of the page list,
                    // and the replacement is stored in the script itself. A later attempt
                    // therefore resends the stored page instead of taking another from the list.
                    // The flash script has 128 such slots (8+8+8+8+32+64), so a first run needs at
                    // least that many list entries or get(0) throws.
                    if (stringSplit.length == 1 && stringSplit[0].equals("FF")) {//generate buffer for new page
                        strArr[ptx][1] = stringArrList.get(0);
                        stringSplit = strArr[ptx][1].split(" ");
                        stringArrList.remove(0);
                    }

                    // Needs at least dataLength tokens in column 1. For example "21 01 00 00 00 00
                    // 05 00" has wLength 5 and is paired with a five-token payload.
                    for (i = 0; i < ctp.dataLength; i++) {
                        int another;
                        another = Integer.valueOf(stringSplit[i], 16);
                        // Values 0x80 to 0xFF become negative bytes with the same bit pattern.
                        ctp.buff[i] = (byte) (another);

                    }
                }
            }
            // For OUT rows the buffer still holds the payload after sending, so the comparison
            // checks the data just written against column 1. For IN rows it checks the device's
            // reply.
            bufferLength = ctp.sendContolTrasfer(connection, strArr[ptx][1]);
            if (isStatusRequest(ctp)) {
                // Parses using the requested length (6), not bufferLength. A failed transfer has
                // zeroed the buffer, so the state reads 0 and the default branch below reports an
                // invalid state before the length check runs.
                int newState = dfu_parseStatusResponse(ctp.buff, ctp.dataLength);
                switch (newState) {
                    case STATE_DFU_IDLE:
                    case STATE_DFU_DOWNLOAD_BUSY:
                    case STATE_DFU_DOWNLOAD_IDLE:
                    case STATE_DFU_MANIFEST:
                        break;
                    case STATE_DFU_ERROR:
                        // This call reuses the shared ctp, so after this branch ctp holds the
                        // CLRSTATUS fields, and the length check below compares against that
                        // request's wLength of 0.
                        sendRequst_clrError(connection);
                        break;
                    default:
                        return FLASH_FAILED_INVALID_STATE;
                }
            }
            // A reply mismatch arrives as -10, so it fails here. For a page row the transfer must
            // report all 2048 bytes (wLength 0x0800).
            if (bufferLength < 0 || bufferLength != ctp.dataLength) {
                return FLASH_FAILED_UNKOWN_FAILURE;
            }

        }
        return FLASH_SUCCESSFUL;
    }

    static void send_dfu_transmissionNotificationToClient(I_DfuProtocolEvents dfuUpdate, int ptx) {
        dfuUpdate.onTransmissionEnded(ptx);
    }

    /**
     * Picks a hex asset by bootFlavour and returns its pages as hex-byte strings, or null if
     * opening or parsing throws.
     */
    private ArrayList<String> getBootloaderFlashDataList(Context context) {
        context.getResources();
        ArrayList<String> stringArrList = null;
        InputStream is;
        try {
            // Several flavours share one asset file; any flavour not listed, including
            // boot_latest, gets the default file.
            switch (bootFlavour) {
                case boot_1_37_fw_2_49:
                    is = context.getAssets().open("stand_alone_boot_1_37_all_but_boot_zeros.hex");
                    break;

                case boot_1_31_fw_2_25:
                case boot_1_31_fw_2_31:
                    is = context.getAssets().open("old_boot_1_31.hex");
                    break;

                case boot_1_25_fw_2_07:
                    is = context.getAssets().open("old_boot_1_25.hex");
                    break;

                case boot_1_27_fw_2_07:
                case boot_1_27_fw_2_13:
                    is = context.getAssets().open("old_boot_1_27.hex");
                    break;

                case boot_1_21_fw_2_01:
                case boot_1_21_fw_2_07:
                    is = context.getAssets().open("old_boot_1_21.hex");
                    break;

                default:
                    is = context.getAssets().open("stand_alone_rev3_boot_ver1_41_8ms_delay_zero_padded.hex");
            }

            DfuUpdate_hexParser _p = DfuUpdate_hexParser.getInstance();
            // 2048 matches the wLength of every page-data download and the size of
            // controlTransferParams.buff.
            stringArrList = _p.parseFile(is, 2048);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringArrList;
    }

    /**
     * Returns the bState byte of a GETSTATUS reply, or STATE_DFU_ERROR if the transfer fails after
     * its retries. No expected reply is given, so no string comparison is made. A successful read
     * also blocks for the device's poll timeout.
     */
    private int sendRequst_getStatus(UsbDeviceConnection connection) {
        String cmdStr = "A1 03 00 00 00 00 06 00";
        controlTransferParams ctp = stringToTransferParams(cmdStr);
        int bufferLength = ctp.sendContolTrasfer(connection, null);
        if (bufferLength < 0) {
            return STATE_DFU_ERROR; //error
        } else {
            return dfu_parseStatusResponse(ctp.buff, ctp.dataLength);
        }
    }

    /**
     * CLRSTATUS (request 0x04) with no data stage; true when the transfer returns a non-negative
     * length.
     */
    private boolean sendRequst_clrStatus(UsbDeviceConnection connection) {
        String cmdStr = "21 04 00 00 00 00 00 00";
        controlTransferParams ctp = stringToTransferParams(cmdStr);
        int bufferLength = ctp.sendContolTrasfer(connection, null);
        return bufferLength >= 0;
    }

    /**
     * Sends the same CLRSTATUS request as sendRequst_clrStatus and reports success the same way.
     */
    boolean sendRequst_clrError(UsbDeviceConnection connection) {
        String cmdStr = "21 04 00 00 00 00 00 00";
        controlTransferParams ctp = stringToTransferParams(cmdStr);
        int bufferLength = ctp.sendContolTrasfer(connection, null);
        if (bufferLength >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * DFU ABORT (request 0x06) with no data stage; true when the transfer succeeds.
     */
    boolean sendRequst_abort(UsbDeviceConnection connection) {
        String cmdStr = "21 06 00 00 00 00 00 00";
        controlTransferParams ctp = stringToTransferParams(cmdStr);
        int bufferLength = ctp.sendContolTrasfer(connection, null);
        if (bufferLength >= 0)
            return true;
        else
            return false;
    }

    /**
     * Reads eight hex tokens as a USB setup packet, with the 16-bit fields little-endian. For
     * example, "A1 03 00 00 00 00 06 00" gives type 0xA1, request 3, value 0, index 0 and length
     * 6, while "21 01 05 00 00 00 00 08" gives value 5 and length 0x0800 = 2048. Fewer than eight
     * tokens throws.
     */
    private controlTransferParams stringToTransferParams(String str) {
        String[] strArray = str.split(" ");
        ctp.requestType = Integer.valueOf(strArray[0], 16);
        ctp.request = Integer.valueOf(strArray[1], 16);
        ctp.value = Integer.valueOf(strArray[2], 16) + (Integer.valueOf(strArray[3], 16) << 8);
        ctp.index = Integer.valueOf(strArray[4], 16) + (Integer.valueOf(strArray[5], 16) << 8);
        ctp.dataLength = Integer.valueOf(strArray[6], 16) + (Integer.valueOf(strArray[7], 16) << 8);
        // Every request gets a 20-second timeout per try; sendContolTrasfer can try up to five
        // times.
        ctp.timeOut = 20000;//ms
        return ctp;
    }

    /**
     * Reply layout: byte 0 is bStatus, bytes 1 to 3 are a little-endian poll timeout in ms, and
     * byte 4 is bState. Any length other than 6 is treated as STATE_DFU_ERROR.
     */
    private int dfu_parseStatusResponse(byte[] _currentResponse, int responseLength) {
        if (responseLength != 6) {
            return STATE_DFU_ERROR;
        }
        int bStatus = _currentResponse[0];
        int bwPollTimeout = (_currentResponse[1] & 0xFF);
        bwPollTimeout += (_currentResponse[2] & 0xFF) << 8;
        bwPollTimeout += (_currentResponse[3] & 0xFF) << 16;
        // Blocks the calling thread. For example, "00 70 03 00 04 00" gives 0x70 + (0x03 << 8) =
        // 880 ms and returns state 4 (download busy); "00 40 00 00 04 00" waits 64 ms.
        SystemClock.sleep(bwPollTimeout); //wait the poll timeout requested by the device
        // Read as a signed byte, which is fine for the defined states 0x00 to 0x0a.
        int biState = _currentResponse[4];
        String stringSplit_bStatus = DFU_STATUS_MAP.get(bStatus);   // convert response to string
        String stringSplit_biState = DFU_STATE_MAP.get(biState);    // convert response to string
        return biState;
    }

    /**
     * Identifies GETSTATUS rows (class IN, request 3, six bytes); only these rows get their
     * returned state checked in dfuFlashProc.
     */
    private boolean isStatusRequest(controlTransferParams ptp) {
        return (ptp.requestType == 0xA1) &&
                (ptp.request == 0x03) &&
                (ptp.dataLength == 6);
    }

    /**
     * Builds the 450-row flash script. Rows 0 to 41 are fixed setup, status and download steps.
     * Then come six runs of page slots, each row triple being a page download with "FF" and two
     * GETSTATUS checks, separated by a GET_STATE, a five-byte download and two status checks. The
     * script ends with two status checks, an abort and a final idle check.
     */
    private String[][] generateBootladerSendAndRecive_1_35_zeros() {
        String[][] stringArr = new String[DFU_TRANSMITIONS_AMOUNT][2]; //[ptx][0]-> S (sent data) [ptx][1]-> R (resived data)
        enterStringArrToIndexIn2DimArr(stringArr, 0, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 1, "80 06 00 02 00 00 36 00", longStatusRes /* read long descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 2, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 3, "80 06 00 02 00 00 36 00", longStatusRes /* read long descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 4, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 5, "80 06 00 02 00 00 36 00", longStatusRes /* read long descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 6, "00 09 00 00 00 00 00 00" /*set configuration*/, "");
        enterStringArrToIndexIn2DimArr(stringArr, 7, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 8, "80 06 00 02 00 00 36 00", longStatusRes /* read long descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 9, "00 09 01 00 00 00 00 00" /*set configuration*/, "");
        enterStringArrToIndexIn2DimArr(stringArr, 10, "01 0B 00 00 00 00 00 00" /*set interface*/, "");
        //dfu sequence
        enterStringArrToIndexIn2DimArr(stringArr, 11, "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 12, "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 13, "A1 05 00 00 00 00 01 00", "02" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, 14, "21 01 00 00 00 00 05 00", "41 00 00 00 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, 15, "A1 03 00 00 00 00 06 00", "00 70 03 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 16, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 17, "A1 05 00 00 00 00 01 00", "05" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, 18, "21 01 00 00 00 00 05 00", "41 00 40 00 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, 19, "A1 03 00 00 00 00 06 00", "00 70 03 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 20, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 21, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 22, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 23, "21 06 00 00 00 00 00 00" /*abort*/, "");
        enterStringArrToIndexIn2DimArr(stringArr, 24, "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 25, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 26, "80 06 00 02 00 00 36 00", longStatusRes /* read long descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 27, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 28, "80 06 00 02 00 00 36 00", longStatusRes /* read long descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 29, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 30, "80 06 00 02 00 00 36 00", longStatusRes/* read long descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 31, "00 09 00 00 00 00 00 00" /*set configuration*/, "");
        enterStringArrToIndexIn2DimArr(stringArr, 32, "80 06 00 02 00 00 09 00", shortStatusRes /* read short descriptor*/);
        enterStringArrToIndexIn2DimArr(stringArr, 33, "80 06 00 02 00 00 36 00", longStatusRes /* read long descriptor*/);

        enterStringArrToIndexIn2DimArr(stringArr, 34, "00 09 01 00 00 00 00 00" /*set configuration*/, "");
        enterStringArrToIndexIn2DimArr(stringArr, 35, "01 0B 00 00 00 00 00 00" /*set interface*/, "");
        enterStringArrToIndexIn2DimArr(stringArr, 36, "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 37, "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 38, "A1 05 00 00 00 00 01 00", "02" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, 39, "21 01 00 00 00 00 05 00", "21 00 00 00 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, 40, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, 41, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);

        //page data blocks: the block number is taken from bits 12 and up of startPage,
        //an "FF" response entry is later replaced by the next entry of the flash data list
        int startPage = 0x2000;
        int temp = 0x2000;
        int endPage = 0x9000;
        int ptx = 42;
        // 0x2000 through 0x9000 in steps of 0x1000 gives 8 pages, block numbers 02 to 09, filling
        // rows 42 to 65.
        while (startPage <= endPage) {
            String hexStringFF = String.format("%02X", startPage >> 12);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 " + hexStringFF + " 00 00 00 00 08" /*download page data*/, "FF");
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);//idle
            startPage += (1 << 12);
        }
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 05 00 00 00 00 01 00", "05" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 00 00 00 00 05 00", "21 00 40 00 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);
        startPage = temp;
        endPage = 0x9FFF;
        // 0x9FFF also yields blocks 02 to 09, so this loop and the two after it each add 8 pages.
        while (startPage <= endPage) {
            String hexStringFF = String.format("%02X", startPage >> 12);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 " + hexStringFF + " 00 00 00 00 08" /*download page data*/, "FF");
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);//idle
            startPage += (1 << 12);
        }
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 05 00 00 00 00 01 00", "05" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 00 00 00 00 05 00", "21 00 80 00 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);

        startPage = temp;
        endPage = 0x9FFF;

        while (startPage <= endPage) {
            String hexStringFF = String.format("%02X", startPage >> 12);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 " + hexStringFF + " 00 00 00 00 08" /*download page data*/, "FF");
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);//idle
            startPage += (1 << 12);
        }
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 05 00 00 00 00 01 00", "05" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 00 00 00 00 05 00", "21 00 C0 00 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);

        startPage = temp;
        endPage = 0x9FFF;

        while (startPage <= endPage) {
            String hexStringFF = String.format("%02X", startPage >> 12);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 " + hexStringFF + " 00 00 00 00 08" /*download page data*/, "FF");
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);//idle
            startPage += (1 << 12);
        }
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 05 00 00 00 00 01 00", "05" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 00 00 00 00 05 00", "21 00 00 01 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);

        startPage = temp;
        // Blocks 02 to 0x21 give 32 pages; with the four rows before it, ptx reaches 250 after
        // this loop.
        endPage = 0x21FFF;

        while (startPage <= endPage) {
            String hexStringFF = String.format("%02X", startPage >> 12);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 " + hexStringFF + " 00 00 00 00 08" /*download page data*/, "FF");
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);//idle
            startPage += (1 << 12);
        }
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 05 00 00 00 00 01 00", "05" /*get state*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 00 00 00 00 05 00", "21 00 00 02 08" /*download command*/);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);
        startPage = temp;
        // Blocks 02 to 0x41 give 64 pages, 192 rows, ending at ptx 446.
        endPage = 0x41FFF;
        while (startPage <= endPage) {
            String hexStringFF = String.format("%02X", startPage >> 12);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 01 " + hexStringFF + " 00 00 00 00 08" /*download page data*/, "FF");
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 40 00 00 04 00" /* get status */);
            enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);//idle
            startPage += (1 << 12);
        }
        //final status checks
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" /* get status */);//idle
        enterStringArrToIndexIn2DimArr(stringArr, ptx++, "21 06 00 00 00 00 00 00", "");  //abort
        // No increment here, so this row lands at index 449, the last slot of the 450-row array.
        enterStringArrToIndexIn2DimArr(stringArr, ptx, "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00");  //get status

        return stringArr;
    }

    private void enterStringArrToIndexIn2DimArr(String[][] stringArr, int index, String s, String t) {
        stringArr[index][0] = s;
        stringArr[index][1] = t;
    }


    /**
     * Holds one control request plus a 2048-byte buffer used for both outgoing payloads and
     * incoming replies; dataLength must not exceed 2048.
     */
    private static class controlTransferParams {
        int requestType;
        int request;
        int value;
        int index;
        int timeOut;
        byte[] buff = new byte[2048];
        int dataLength;

        private void setTransferParams(int requestType, int request, int value, int index, int dataLength, int timeOut) {
            this.requestType = requestType;
            this.request = request;
            this.value = value;
            this.index = index;
            this.dataLength = dataLength;
            this.timeOut = timeOut;
        }

        /**
         * Returns the transferred length, a negative value if every try failed, or -10 when str is
         * non-null and the hex of the bytes seen differs from it. A null str skips the comparison.
         */
        int sendContolTrasfer(UsbDeviceConnection connection, String str) {
            int bufferLength = -1;
            // HONEYCOMB_MR1 is API 12; below that no transfer is made and -1 is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) //minimum api
            {
                // Up to five tries, but only while the connection keeps returning a negative
                // length.
                for (int i = 0; i < 5; i++) { //retry counter
                    if (this.dataLength == 0)
                        bufferLength = connection.controlTransfer(this.requestType, this.request, this.value, this.index, null, this.dataLength, this.timeOut);
                    else
                        bufferLength = connection.controlTransfer(this.requestType, this.request, this.value, this.index, this.buff, this.dataLength, this.timeOut);
                    if (bufferLength >= 0)
                        break;
                }
            }
            String strCurrentResponse = "";
            if (bufferLength < 0)
                Arrays.fill(this.buff, (byte) 0);
            // A zero-length transfer leaves the reply as "", which matches rows whose expected
            // value is "".
            if(bufferLength>0)
                strCurrentResponse = Utils.bytesToHex(Arrays.copyOf(this.buff, bufferLength));
            if (str != null) {
                if (str.length() > 0) {
                    // Trailing spaces are stripped from the expected string before comparison, so
                    // those spaces do not cause a mismatch.
                    while (str.charAt(str.length() - 1) == ' ') {
                        str = str.substring(0, str.length() - 1); //clean right ws
                    }
                }
                if (!str.equals(strCurrentResponse)) {
                    return -10; //response differs from the expected one
                }

            }
            return bufferLength;
        }
    }
}
