package com.talvatra.lab_mate;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * Programs the logger's STM32 through its DFU bootloader (USB DFU 1.1 with ST's DfuSe extension):
 * the firmware comes as a DfuSe file from the assets, the flash sectors it covers are erased and
 * the image is downloaded block by block. Runs on the calling thread; the listener hears the size,
 * the progress in bytes and the result.
 */
class DfuProgram {

    interface OnDfuProgramListener {
        void onDfuProgramLoaded(int bytesTotal);

        void onDfuProgramProgress(int bytesProgrammed);

        void onDfuProgramEnded(EnumDfuResult result);
    }

    private static final String TAG = "DfuProgram";

    /**
     * The logger firmware, the same asset CLabMateManager names for the Einstein II DFU update.
     */
    private static final String FIRMWARE_ASSET_NAME = "einsteinTablet.dfu";

    // DFU class requests (DFU 1.1, section 3)
    private static final int DFU_DNLOAD = 0x01;
    private static final int DFU_GETSTATUS = 0x03;
    private static final int DFU_CLRSTATUS = 0x04;
    private static final int DFU_ABORT = 0x06;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_IN = 0xA1;

    // DFU states (DFU 1.1, section 6.1.2)
    private static final int STATE_DFU_IDLE = 0x02;
    private static final int STATE_DFU_DOWNLOAD_BUSY = 0x04;
    private static final int STATE_DFU_DOWNLOAD_IDLE = 0x05;
    private static final int STATE_DFU_MANIFEST = 0x07;
    private static final int STATE_DFU_UPLOAD_IDLE = 0x09;
    private static final int STATE_DFU_ERROR = 0x0A;

    private static final int DFU_STATUS_OK = 0x00;

    // DfuSe commands, sent as a download of block 0 (AN3156)
    private static final byte DFUSE_CMD_SET_ADDRESS_POINTER = 0x21;
    private static final byte DFUSE_CMD_ERASE = 0x41;

    /**
     * Data blocks are sent as block 2, which DfuSe writes at the address pointer.
     */
    private static final int DFUSE_FIRST_DATA_BLOCK = 2;

    /**
     * wTransferSize of the STM32 bootloader, used when the DFU functional descriptor cannot be
     * read.
     */
    private static final int DEFAULT_TRANSFER_SIZE = 2048;
    private static final int DEFAULT_FLASH_ADDRESS = 0x08000000;
    private static final int DFU_FUNCTIONAL_DESCRIPTOR_TYPE = 0x21;
    private static final int ANY_ID = 0xFFFF;

    private static final int USB_TIMEOUT_MS = 5000;
    private static final int GETSTATUS_MAX_POLLS = 100;

    private final Context mContext;
    private final int mVendorId;
    private final int mProductId;
    private int mDeviceVersion;
    private Usb mUsb;
    private OnDfuProgramListener mListener;

    private volatile boolean mIsProgramming = false;
    private volatile boolean mStopRequested = false;
    private int mLeaveAddress = DEFAULT_FLASH_ADDRESS;

    /**
     * One element of a DfuSe image: a run of bytes and its flash address.
     */
    private static class ImageElement {
        final int address;
        final byte[] data;

        ImageElement(int address, byte[] data) {
            this.address = address;
            this.data = data;
        }
    }

    /**
     * One flash sector of the device's memory layout.
     */
    private static class FlashSector {
        final int address;
        final int size;
        final boolean erasable;

        FlashSector(int address, int size, boolean erasable) {
            this.address = address;
            this.size = size;
            this.erasable = erasable;
        }
    }

    DfuProgram(Context context, int vendorId, int productId) {
        mContext = context;
        mVendorId = vendorId;
        mProductId = productId;
    }

    void setUsb(Usb usb) {
        mUsb = usb;
    }

    /**
     * The device's bcdDevice, checked against the firmware file's suffix.
     */
    void setDeviceVersion(int deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    void setOnDfuProgramListener(OnDfuProgramListener listener) {
        mListener = listener;
    }

    /**
     * Asks a running programDFU to stop at the next block; it then ends with
     * eDfuProgramInterrupted.
     * @return false when no program is running
     */
    boolean stopProgram() {
        if (!mIsProgramming) {
            return false;
        }
        mStopRequested = true;
        return true;
    }

    /**
     * @param eraseOnly true to mass-erase the flash without programming it
     */
    void programDFU(boolean eraseOnly) {
        mIsProgramming = true;
        mStopRequested = false;
        EnumDfuResult result = program(eraseOnly);
        mIsProgramming = false;

        Log.d(TAG, "programDFU ended: " + result.name());
        if (mListener != null) {
            mListener.onDfuProgramEnded(result);
        }
    }

    private EnumDfuResult program(boolean eraseOnly) {
        UsbDeviceConnection connection = (mUsb != null) ? mUsb.getUsbDeviceConnection() : null;
        UsbInterface usbInterface = (mUsb != null) ? mUsb.getUsbInterface() : null;
        if (connection == null || usbInterface == null || mUsb.getUsbDevice(mVendorId, mProductId) == null) {
            return EnumDfuResult.eNotConnectedUsbLogger;
        }
        int interfaceNumber = usbInterface.getId();

        ArrayList<ImageElement> image = null;
        int bytesTotal = 0;
        if (!eraseOnly) {
            byte[] file;
            try {
                file = readAsset(FIRMWARE_ASSET_NAME);
            } catch (IOException e) {
                e.printStackTrace();
                return EnumDfuResult.eDfuAssetNotFound;
            }

            image = parseDfuSeFile(file);
            if (image == null || image.isEmpty()) {
                return EnumDfuResult.eDfuVerificationFailed;
            }
            for (ImageElement element : image) {
                bytesTotal += element.data.length;
            }
            mLeaveAddress = image.get(0).address;

            if (mListener != null) {
                mListener.onDfuProgramLoaded(bytesTotal);
            }
        }

        if (!goToIdle(connection, interfaceNumber)) {
            return EnumDfuResult.eDfuProgramFailed;
        }

        ArrayList<FlashSector> layout = parseMemoryLayout(usbInterface.getName());

        // erase
        if (eraseOnly || layout == null) {
            // Mass erase: the erase command with no address.
            if (!dfuseCommand(connection, interfaceNumber, new byte[]{DFUSE_CMD_ERASE})) {
                return EnumDfuResult.eDfuProgramFailed;
            }
            if (eraseOnly) {
                return EnumDfuResult.eCompletedOk;
            }
        } else {
            for (FlashSector sector : layout) {
                if (!sector.erasable || !isSectorUsed(sector, image)) {
                    continue;
                }
                if (mStopRequested) {
                    return EnumDfuResult.eDfuProgramInterrupted;
                }
                if (!dfuseCommand(connection, interfaceNumber, addressCommand(DFUSE_CMD_ERASE, sector.address))) {
                    return EnumDfuResult.eDfuProgramFailed;
                }
            }
        }

        // program
        int transferSize = readTransferSize(connection);
        int bytesProgrammed = 0;
        for (ImageElement element : image) {
            for (int offset = 0; offset < element.data.length; offset += transferSize) {
                if (mStopRequested) {
                    return EnumDfuResult.eDfuProgramInterrupted;
                }

                int length = Math.min(transferSize, element.data.length - offset);
                byte[] block = new byte[length];
                System.arraycopy(element.data, offset, block, 0, length);

                // The address pointer is set for every block, so blocks of any length and
                // elements at any address are written where they belong.
                if (!dfuseCommand(connection, interfaceNumber, addressCommand(DFUSE_CMD_SET_ADDRESS_POINTER, element.address + offset))) {
                    return EnumDfuResult.eDfuProgramFailed;
                }
                if (!download(connection, interfaceNumber, DFUSE_FIRST_DATA_BLOCK, block)) {
                    return EnumDfuResult.eDfuProgramFailed;
                }

                bytesProgrammed += length;
                if (mListener != null) {
                    mListener.onDfuProgramProgress(bytesProgrammed);
                }
            }
        }

        return EnumDfuResult.eCompletedOk;
    }

    /**
     * Makes the bootloader leave DFU and start the application: the address pointer is set to the
     * image start, then an empty download and a status request start the manifestation.
     */
    void leaveDFU() {
        UsbDeviceConnection connection = (mUsb != null) ? mUsb.getUsbDeviceConnection() : null;
        UsbInterface usbInterface = (mUsb != null) ? mUsb.getUsbInterface() : null;
        if (connection == null || usbInterface == null) {
            return;
        }
        int interfaceNumber = usbInterface.getId();

        dfuseCommand(connection, interfaceNumber, addressCommand(DFUSE_CMD_SET_ADDRESS_POINTER, mLeaveAddress));
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, DFU_DNLOAD, 0, interfaceNumber, null, 0, USB_TIMEOUT_MS);
        // The device resets during manifestation, so this request may get no answer.
        getStatus(connection, interfaceNumber);
    }

    /**
     * Brings the device to dfuIDLE: an error is cleared, an unfinished download or upload
     * aborted.
     */
    private boolean goToIdle(UsbDeviceConnection connection, int interfaceNumber) {
        int[] status = getStatus(connection, interfaceNumber);
        if (status == null) {
            return false;
        }

        if (status[1] == STATE_DFU_ERROR) {
            connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, DFU_CLRSTATUS, 0, interfaceNumber, null, 0, USB_TIMEOUT_MS);
        } else if (status[1] == STATE_DFU_DOWNLOAD_IDLE || status[1] == STATE_DFU_UPLOAD_IDLE) {
            connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, DFU_ABORT, 0, interfaceNumber, null, 0, USB_TIMEOUT_MS);
        }

        status = getStatus(connection, interfaceNumber);
        return status != null && status[1] == STATE_DFU_IDLE;
    }

    /**
     * A DfuSe command is a download of block 0.
     */
    private boolean dfuseCommand(UsbDeviceConnection connection, int interfaceNumber, byte[] command) {
        return download(connection, interfaceNumber, 0, command);
    }

    /**
     * Downloads one block and polls the status until the device has executed it: dfuDNBUSY while
     * working (waiting bwPollTimeout between requests), then dfuDNLOAD-IDLE.
     */
    private boolean download(UsbDeviceConnection connection, int interfaceNumber, int blockNumber, byte[] data) {
        int sent = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, DFU_DNLOAD, blockNumber, interfaceNumber,
                data, data.length, USB_TIMEOUT_MS);
        if (sent != data.length) {
            return false;
        }

        for (int poll = 0; poll < GETSTATUS_MAX_POLLS; poll++) {
            int[] status = getStatus(connection, interfaceNumber);
            if (status == null || status[0] != DFU_STATUS_OK) {
                return false;
            }
            if (status[1] == STATE_DFU_DOWNLOAD_IDLE) {
                return true;
            }
            if (status[1] != STATE_DFU_DOWNLOAD_BUSY) {
                return false;
            }
        }
        return false;
    }

    /**
     * DFU_GETSTATUS. The reply is bStatus, bwPollTimeout (3 bytes, little-endian), bState and
     * iString; the poll timeout is waited out here before returning.
     * @return {bStatus, bState}, or null when the request fails
     */
    private static int[] getStatus(UsbDeviceConnection connection, int interfaceNumber) {
        byte[] buffer = new byte[6];
        int received = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_IN, DFU_GETSTATUS, 0, interfaceNumber,
                buffer, buffer.length, USB_TIMEOUT_MS);
        if (received < 6) {
            return null;
        }
        int[] status = parseStatus(buffer);
        if (status[2] > 0) {
            SystemClock.sleep(status[2]);
        }
        return new int[]{status[0], status[1]};
    }

    /**
     * @return {bStatus, bState, bwPollTimeout in milliseconds}
     */
    private static int[] parseStatus(byte[] reply) {
        int pollTimeout = (reply[1] & 0xFF) | ((reply[2] & 0xFF) << 8) | ((reply[3] & 0xFF) << 16);
        return new int[]{reply[0] & 0xFF, reply[4] & 0xFF, pollTimeout};
    }

    /**
     * A DfuSe command byte followed by a 32-bit little-endian address.
     */
    private static byte[] addressCommand(byte command, int address) {
        return new byte[]{command, (byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)};
    }

    /**
     * wTransferSize from the DFU functional descriptor (type 0x21, bytes 5 and 6) in the raw
     * configuration descriptors.
     */
    private static int readTransferSize(UsbDeviceConnection connection) {
        byte[] descriptors = connection.getRawDescriptors();
        if (descriptors != null) {
            int index = 0;
            while (index + 1 < descriptors.length) {
                int length = descriptors[index] & 0xFF;
                if (length == 0) {
                    break;
                }
                if ((descriptors[index + 1] & 0xFF) == DFU_FUNCTIONAL_DESCRIPTOR_TYPE && length >= 7 && index + 6 < descriptors.length) {
                    int transferSize = (descriptors[index + 5] & 0xFF) | ((descriptors[index + 6] & 0xFF) << 8);
                    if (transferSize > 0) {
                        return transferSize;
                    }
                }
                index += length;
            }
        }
        return DEFAULT_TRANSFER_SIZE;
    }

    private static boolean isSectorUsed(FlashSector sector, ArrayList<ImageElement> image) {
        long sectorStart = sector.address & 0xFFFFFFFFL;
        long sectorEnd = sectorStart + sector.size;
        for (ImageElement element : image) {
            long elementStart = element.address & 0xFFFFFFFFL;
            long elementEnd = elementStart + element.data.length;
            if (elementStart < sectorEnd && sectorStart < elementEnd) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the memory layout DfuSe puts in the interface string, e.g.
     * "@Internal Flash  /0x08000000/04*016Kg,01*064Kg,07*128Kg": a start address, then groups of
     * count*size with a unit (B, K or M) and a type letter whose bit 1 marks erasable sectors.
     * Several "/address/groups" parts may follow each other.
     * @return the sectors in address order, or null when the string holds no layout
     */
    private static ArrayList<FlashSector> parseMemoryLayout(String layout) {
        if (layout == null || !layout.startsWith("@")) {
            return null;
        }

        String[] parts = layout.split("/");
        if (parts.length < 3) {
            return null;
        }

        ArrayList<FlashSector> sectors = new ArrayList<FlashSector>();
        try {
            for (int part = 1; part + 1 < parts.length; part += 2) {
                long address = Long.decode(parts[part].trim());
                for (String group : parts[part + 1].split(",")) {
                    group = group.trim();
                    int star = group.indexOf('*');
                    int count = Integer.parseInt(group.substring(0, star).trim());
                    int unitIndex = group.length() - 2;
                    int size = Integer.parseInt(group.substring(star + 1, unitIndex).trim());
                    char unit = group.charAt(unitIndex);
                    char type = group.charAt(group.length() - 1);
                    if (unit == 'K') {
                        size *= 1024;
                    } else if (unit == 'M') {
                        size *= 1024 * 1024;
                    }
                    boolean erasable = ((type - 'a' + 1) & 0x02) != 0;
                    for (int i = 0; i < count; i++) {
                        sectors.add(new FlashSector((int) address, size, erasable));
                        address += size;
                    }
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return sectors.isEmpty() ? null : sectors;
    }

    private byte[] readAsset(String assetName) throws IOException {
        InputStream inputStream = mContext.getAssets().open(assetName);
        try {
            return Utils.readToEnd(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads a DfuSe file: the prefix ("DfuSe", version, image size, target count), the targets
     * ("Target", alternate setting, name, size, element count) with their elements (address,
     * size, data), and the DFU suffix (bcdDevice, idProduct, idVendor, bcdDFU, "UFD", length,
     * CRC). The suffix must match this device (0xFFFF matches any) and the CRC the file. Only
     * targets for alternate setting 0, the internal flash, are taken.
     * @return the elements, or null when the file is not a valid DfuSe file for this device
     */
    private ArrayList<ImageElement> parseDfuSeFile(byte[] file) {
        final int prefixLength = 11;
        final int suffixLength = 16;
        final int targetPrefixLength = 274;

        if (file.length < prefixLength + suffixLength) {
            return null;
        }

        // suffix
        int suffix = file.length - suffixLength;
        if (file[suffix + 8] != 'U' || file[suffix + 9] != 'F' || file[suffix + 10] != 'D'
                || (file[suffix + 11] & 0xFF) != suffixLength) {
            return null;
        }
        // The file's CRC is the CRC-32 of everything before it, without the final inversion.
        CRC32 crc = new CRC32();
        crc.update(file, 0, file.length - 4);
        long fileCrc = readLittleEndian32(file, file.length - 4) & 0xFFFFFFFFL;
        if (((~crc.getValue()) & 0xFFFFFFFFL) != fileCrc) {
            return null;
        }
        int fileDeviceVersion = readLittleEndian16(file, suffix);
        int fileProductId = readLittleEndian16(file, suffix + 2);
        int fileVendorId = readLittleEndian16(file, suffix + 4);
        if ((fileVendorId != ANY_ID && fileVendorId != mVendorId)
                || (fileProductId != ANY_ID && fileProductId != mProductId)
                || (fileDeviceVersion != ANY_ID && mDeviceVersion != 0 && fileDeviceVersion != mDeviceVersion)) {
            return null;
        }

        // prefix
        if (!new String(file, 0, 5).equals("DfuSe")) {
            return null;
        }
        int targets = file[10] & 0xFF;

        ArrayList<ImageElement> elements = new ArrayList<ImageElement>();
        int index = prefixLength;
        for (int target = 0; target < targets; target++) {
            if (index + targetPrefixLength > suffix || !new String(file, index, 6).equals("Target")) {
                return null;
            }
            int alternateSetting = file[index + 6] & 0xFF;
            int elementCount = readLittleEndian32(file, index + 270);
            index += targetPrefixLength;

            for (int element = 0; element < elementCount; element++) {
                if (index + 8 > suffix) {
                    return null;
                }
                int address = readLittleEndian32(file, index);
                int size = readLittleEndian32(file, index + 4);
                index += 8;
                if (size < 0 || index + size > suffix) {
                    return null;
                }
                if (alternateSetting == 0) {
                    byte[] data = new byte[size];
                    System.arraycopy(file, index, data, 0, size);
                    elements.add(new ImageElement(address, data));
                }
                index += size;
            }
        }
        return elements;
    }

    private static int readLittleEndian16(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8);
    }

    private static int readLittleEndian32(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8)
                | ((bytes[index + 2] & 0xFF) << 16) | ((bytes[index + 3] & 0xFF) << 24);
    }
}
