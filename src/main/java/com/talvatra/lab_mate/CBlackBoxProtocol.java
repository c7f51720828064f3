/*
 * Builds the byte commands sent to the data logger and keeps the per-run state that later packet
 * decoding relies on. Every command starts with the same four-byte header from
 * build_CmdToEinstein_Header: two fixed marker bytes, a length byte and an opcode. The constructor
 * builds fixed-size commands once as templates. Their setParams methods overwrite the payload
 * bytes of those shared arrays in place, so each call returns the same array and a later call
 * replaces its contents. build_Run_CmdToEinstein records the run's channel, sub channel and sample
 * counts, and initBeforeRunExperiment with the static queue supplies reusable float buffers for
 * incoming packets.
 */
package com.talvatra.lab_mate;

import android.text.format.Time;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

abstract class CBlackBoxProtocol extends CBlackBoxProtocolDef {
    private static final String TAG = "com.talvatra.lab_mate.CBlackBoxProtocol";
    protected final static int SENSOR_TYPE_DISTANCE = 0x4000;


    //The place to save time until next sample
    protected float currentExp_TimeUntilNextSampleInSec = 0; // in sec
    //The place to save if the current run is started by a trigger
    protected boolean m_IsTriggerModeRun;

    //check if results should be checked for boundaries
    protected boolean m_CheckResultBoundaries;

    // everything related to check live results for behaviours.
    // this is used while collecting and checking data.
    protected ArrayList<LabmatesHandler.ExperimentResultSingleData> m_ExperimentResultsOrder; // results data in order
    /**
     * Samples per view per packet, given to initBeforeRunExperiment; it sets the length of each
     * float array in the pooled packet buffers.
     */
    protected int m_samplesPerViewInPacket; // samples per view


    /**
     * Each template is built once by buildMessagesTemplates in the constructor. Templates with a
     * setParams method have their payload bytes rewritten before each send, so every send of that
     * command shares one array object.
     */
    protected byte[] m_Hello_CmdToEinstein = null;
    protected byte[] m_Shutdown_CmdToEinstein = null;
    protected byte[] m_Goodbye_CmdToEinstein = null;
    protected byte[] m_Stop_CmdToEinstein = null;
    protected byte[] m_Status_CmdToEinstein = null;
    protected byte[] m_Range_CmdToEinstein = null;
    protected byte[] m_DownloadData_CmdToEinstein = null;
    protected byte[] m_OpenDigitalOut_cmd_To_Einstein = null;
    protected byte[] m_RenameBlackbox_CmdToEinstein = null;
    protected byte[] m_KeepAlive_CmdToEinstein = null;
    protected byte[] m_DataPacketFormat_CmdToEinstein = null;
    protected byte[] m_EnterBootloaderMode_CmdToEinstein = null;
    protected byte[] m_EnterDfuMode_CmdToEinstein = null;
    protected byte[] m_JumpFromBootToApp_CmdToEinstein = null;
    protected byte[] m_BootloaderInfo_CmdToEinstein = null;
    protected byte[] m_BootloaderEnd_CmdToEinstein = null;
    protected byte[] m_TestLoggerII_CmdToEinstein = null;
    protected byte[] m_LED_CmdToMate = null;
    protected byte[] m_Buzzer_CmdToMate = null;

    // how much the BB return data as an answer for run command
    protected int m_CurrentRunTotalNumberOfSamplesPerSensor = 0;
    /**
     * Samples per packet for each sensor, copied from the run parameters and also written into
     * bytes 16 and 17 of the run command.
     */
    protected int m_CurrentRunSamplesPerPacketPerSensor = 0;
    protected int m_CurrentRunTotalNumberOfChannels = 0;
    /**
     * Counts one per non-serial channel plus one per enabled bit in a serial sensor's mask; for
     * example, one analog channel and a serial sensor with mask 0b0011 give 3.
     */
    protected int m_CurrentRunTotalNumberOfSubChannels = 0;
    /**
     * Number of result views, taken from the size of the results order list in
     * initBeforeRunExperiment; it is the number of float arrays in each packet buffer.
     */
    protected int m_CurrentRunTotalNumberOfViews = 0;
    protected int m_NumberOfBytesPerSample = 2;
    /**
     * Per-unit sample count actually written into the run command, which can be 0 instead of the
     * requested rate for a continuous run.
     */
    protected int m_CurrentRunSamplesPerUnit;
    /**
     * Rate unit value from the run parameters, written as byte 4 of the run command.
     */
    protected int m_CurrentRunRateUnit;

    protected byte[] m_LockUnlock_CmdToEinstein= null;

    /**
     * Static pool of packet buffers shared by every instance; each entry is one list of float
     * arrays, one array per view. LinkedBlockingQueue lets add and poll run from different
     * threads.
     */
    private static LinkedBlockingQueue<ArrayList<float[]>> que_freeDataBuffers = new LinkedBlockingQueue<>();

    // more stuff for the firmware upgrade procedure
    protected int m_currentRunNumberOfSamplePerSensor;
    /**
     * File length saved by setParams_BootloaderInfo_CmdToEinstein before it is written into the
     * bootloader info command.
     */
    protected long m_bootloaderFileLengthInBytes;

    /**
     * Sub channels of the current run in the order build_Run_CmdToEinstein adds them, each with
     * its connected sensor info and an optional filter; initBeforeRunExperiment empties it.
     */
    protected ArrayList<CLabMateManager.SubChannelToSample> m_RunningSubChannels=new ArrayList<>();

    /**
     * Building the templates here means every setParams method has an array to write into as soon
     * as the object exists.
     */
    CBlackBoxProtocol() {
        buildMessagesTemplates();
    }

    /**
     * Fills bytes 0 to 3 and returns 4, the index where the payload starts. The length byte keeps
     * only the low 8 bits of dataLength; most callers pass the array length minus 3, while the
     * firmware data packet passes 0.
     */
    private int build_CmdToEinstein_Header(byte[] bytes, int dataLength, byte OpCode) {
        bytes[0] = (byte) 0xBC; // client command
        bytes[1] = (byte) 0x9E; // header
        bytes[2] = (byte) dataLength;
        bytes[3] = OpCode;
        return 4;
    }

    /**
     * Eleven bytes: the header, six date and time bytes at 4 to 9 that
     * setParams_Hello_CmdToEinstein fills later, and the host type ordinal at index 10.
     */
    protected byte[] build_Hello_CmdToEinstein() {
        byte[] bytes = new byte[3 + 3 + 5];
        Log.d("_SNAPSHOT", "build_Hello_CmdToEinstein 1");
        int byteNumIndex = build_CmdToEinstein_Header(bytes, 8, (byte) 8);
        bytes[byteNumIndex + 6] = (byte) HostTypeEnum.MOBILE_ANDROID.ordinal();
        return bytes;
    }

    /**
     * Five bytes with the lock flag from LabmatesHandler at index 4; the flag is read when this
     * builder runs, so a later change needs a new call.
     */
    protected byte[] build_Lock_CmdToEinstein() {
        byte[] bytes = new byte[3 + 2];
        int byteNumIndex = build_CmdToEinstein_Header(bytes, 2, (byte) 112);
        LabmatesHandler labmatesHandler = LabmatesHandler.getInstance();
        bytes[byteNumIndex ] = (byte) labmatesHandler.lock_flag;
        return bytes;
    }

    /**
     * Writes day, month, year, hour, minute and second into bytes 4 to 9 of the hello template and
     * returns 10. Each field is cast to byte, so only its low 8 bits are sent: the year loses its
     * high bits, and android.text.format.Time counts months from 0.
     */
    protected int setParams_Hello_CmdToEinstein() {
        int byteNumIndex = 4;
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();

        // the hello message carries the current date and time
        m_Hello_CmdToEinstein[byteNumIndex++] = (byte) today.monthDay;
        m_Hello_CmdToEinstein[byteNumIndex++] = (byte) today.month;
        m_Hello_CmdToEinstein[byteNumIndex++] = (byte) today.year;
        m_Hello_CmdToEinstein[byteNumIndex++] = (byte) today.hour;
        m_Hello_CmdToEinstein[byteNumIndex++] = (byte) today.minute;
        m_Hello_CmdToEinstein[byteNumIndex++] = (byte) today.second;

        return byteNumIndex;
    }

    /**
     * A four-byte command with no payload: the header alone, with length byte 1.
     */
    private byte[] build_Simple_CmdToEinstein(byte OpCode) {
        byte[] bytes = new byte[4];

        build_CmdToEinstein_Header(bytes, 1, OpCode);

        return bytes;
    }

    /**
     * Lays out the run or snapshot command: header; rate unit at byte 4; three-byte samples per
     * unit at 5 to 7; offline flag at 8; three-byte sample count at 9 to 11; trigger mode, index
     * and two-byte level at 12 to 15; two-byte samples per packet at 16 to 17; channel count at
     * 18; then a channel byte and a type byte per channel. That gives the 19 + 2 per channel
     * length. It also resets and refills the run fields and m_RunningSubChannels used for
     * decoding.
     */
    protected byte[] build_Run_CmdToEinstein(CommandParameters_run.RunParams runParams) {
        int currentChannelIndex;
        // snapshot opcode 7, run opcode 1
        byte OpCode = (runParams.isSnapshot) ? (byte) 7 : (byte) 1 ;
        m_CurrentRunTotalNumberOfChannels = runParams.m_list_channelsToSample.size();
        int bytesLength = 19 + 2 * m_CurrentRunTotalNumberOfChannels;
        byte[] bytes = new byte[bytesLength];

        int byteNumIndex = build_CmdToEinstein_Header(bytes, bytesLength - 3, OpCode);



        // Samples per unit when no sample count is given: over BLE the requested rate is sent only
        // for firmware below 3.71, and 0 otherwise. Without BLE an Einstein_T_3 tablet gets 0 and
        // other tablets the requested rate. A nonzero sample count always sends the requested
        // rate.
        if(runParams.m_numberOfSamples==0){
            if(LabmatesHandler.getInstance().getConnectionType()==EnumConnectionType.eConnectedWithBle){
                    if(Double.valueOf(LabmatesHandler.getInstance().getFirmWareVersion())<3.71)
                        m_CurrentRunSamplesPerUnit=runParams.m_SamplesNumPerTimeUnit;
                    else
                        m_CurrentRunSamplesPerUnit=0x000000;

            }
            else if(LabmatesHandler.getTabletType()== EnumDeviceType.eEinstein_T_3)
                m_CurrentRunSamplesPerUnit=0x000000;
            else
                m_CurrentRunSamplesPerUnit=runParams.m_SamplesNumPerTimeUnit;
        }else
            m_CurrentRunSamplesPerUnit=runParams.m_SamplesNumPerTimeUnit;

         m_CurrentRunRateUnit=runParams.m_samplingRateUnitType.getVal();
        bytes[byteNumIndex++] = (byte) m_CurrentRunRateUnit;
        // ByteBuffer writes big-endian, so copying from offset 1 keeps the low three bytes: 1024
        // (0x000400) becomes 00 04 00, and values above 0xFFFFFF lose their top byte.
        System.arraycopy(ByteBuffer.allocate(4).putInt(m_CurrentRunSamplesPerUnit).array(), 1, bytes,byteNumIndex , 3);
        byteNumIndex += 3;
        // Saves the seconds between samples from the value just sent, which may be the 0 chosen
        // above rather than the requested rate.
        setCurrentExpRate(m_CurrentRunSamplesPerUnit,m_CurrentRunRateUnit);

        m_CurrentRunTotalNumberOfSamplesPerSensor = runParams.m_numberOfSamples;
        // the requested number of samples is rounded up to whole packets
        int requestedNumberOfSamples = m_CurrentRunTotalNumberOfSamplesPerSensor;
        if(m_CurrentRunTotalNumberOfSamplesPerSensor!=0 && !runParams.isSnapshot && m_CurrentRunTotalNumberOfSamplesPerSensor%runParams.m_numberOfSamplesPerPacket!=0){
            // Rounds the count up to a whole number of packets. For example, 1000 samples at 64
            // per packet gives 1000 % 64 = 40, so 1000 + 24 = 1024 is requested. A continuous run
            // (0), a snapshot and a count of whole packets are sent as is.
            requestedNumberOfSamples+=runParams.m_numberOfSamplesPerPacket-m_CurrentRunTotalNumberOfSamplesPerSensor%runParams.m_numberOfSamplesPerPacket;
        }
        // Byte 8 is 1 only for an offline run; semi-offline and other modes send 0.
        bytes[byteNumIndex++] = (byte) ((runParams.m_runningMode == EnumRunMode.en_runOffline) ? 0x01 : 0x00);
        System.arraycopy(ByteBuffer.allocate(4).putInt(requestedNumberOfSamples).array(), 1, bytes, byteNumIndex, 3);
        byteNumIndex += 3;

        // trigger mode:
        bytes[byteNumIndex++] = (byte)runParams.m_triggerMode.getVal();
        if(runParams.m_triggerMode!=EnumTriggerMode.noTrigger) {
            // The trigger index packs the channel into bits 0 to 4. A serial trigger sets bit 5
            // (+32) and puts the sub channel in bits 6 and 7, so channel 3, sub channel 2 gives 3
            // + 32 + 128 = 163.
            int triggerIndex = (runParams.m_triggerChannel & 0x1F);//sensor channel
            m_IsTriggerModeRun = true;
            if(runParams.m_isTriggeringSerialSensor){
                triggerIndex+=32;//Serial
                triggerIndex+=(runParams.m_triggerSubChannel<<6);//serial sub channel
            }
            // this is the index of which channel and sub channel which apply for the trigger
            bytes[byteNumIndex++] =(byte)triggerIndex;

            // Bytes 2 and 3 of the big-endian int are its low 16 bits, so the level is sent as a
            // 16-bit value.
            System.arraycopy(ByteBuffer.allocate(4).putInt(runParams.m_triggerLevel).array(), 2, bytes, byteNumIndex, 2);
            byteNumIndex += 2;
        }else{
            // Without a trigger, the index and level bytes stay 0 but are still skipped, so later
            // fields keep their fixed offsets.
            byteNumIndex+=3;
            m_IsTriggerModeRun=false;
        }

        // the samples per packet
        m_CurrentRunSamplesPerPacketPerSensor = runParams.m_numberOfSamplesPerPacket;
        // The count is a short, written as two big-endian bytes at 16 and 17.
        System.arraycopy(ByteBuffer.allocate(2).putShort(runParams.m_numberOfSamplesPerPacket).array(), 0, bytes, byteNumIndex, 2);
        byteNumIndex += 2;
        bytes[byteNumIndex++] = (byte) m_CurrentRunTotalNumberOfChannels;
        // Reset before the loop so sub channels from a previous run are not counted again.
        m_RunningSubChannels.clear();
        m_CurrentRunTotalNumberOfSubChannels=0;
        for (currentChannelIndex = 0; currentChannelIndex < m_CurrentRunTotalNumberOfChannels; currentChannelIndex++) {
            CLabMateManager.SensorToSample sensorToSample =  runParams.m_list_channelsToSample.get(currentChannelIndex);
             int currentSensorType = sensorToSample.sensorType;
            bytes[byteNumIndex++] = (byte) sensorToSample.sensorChannel;
            // sensor type 4 is a serial sensor with up to 4 sub channels
            if (currentSensorType == 4) {
                int  bitwiseSerialSubChannel = sensorToSample.bitwiseEnabledSubChannels;
                // The enabled sub channel mask goes into the high nibble of the type byte: mask
                // 0b0101 gives 4 + 80 = 84, and the loop below adds sub channels 0 and 2.
                currentSensorType += bitwiseSerialSubChannel<<4;
                for (int subSensorIndex = 0; subSensorIndex < 4; ++subSensorIndex) {
                    boolean isSubChannelEnabledDisabled = isBitEnabled(bitwiseSerialSubChannel,subSensorIndex);
                    if (isSubChannelEnabledDisabled){
                        m_RunningSubChannels.add(new CLabMateManager.SubChannelToSample(sensorToSample.sensorChannel,subSensorIndex,(short) 4));
                        // the number of subchannels which indicate the number of samples per sample (packet)
                        m_CurrentRunTotalNumberOfSubChannels++;
                    }
                }
            }
            else {
                // a distance sensor is sent as an analog sensor (type 3)
                if (currentSensorType == SENSOR_TYPE_DISTANCE){
                    currentSensorType = 3;
                }
                // the number of subchannels which indicate the number of samples per sample (packet)
                m_CurrentRunTotalNumberOfSubChannels++;
                // Non-serial channels use sub channel 0 and the type after the distance mapping.
                m_RunningSubChannels.add(new CLabMateManager.SubChannelToSample(sensorToSample.sensorChannel,0,(short)currentSensorType));
            }
            bytes[byteNumIndex++] = (byte) currentSensorType;

        }
            // Gives each running sub channel its connected sensor info. When the sensor reports a
            // filter frequency other than -1, it also gets a new Butterworth filter built for the
            // caller's requested sampling rate, not the possibly zero value sent above. When no
            // connected sensor matches, the sub channel gets null info and its filter is left as
            // it was.
            ArrayList<ConnectedSensorParameters> sensorList=LabmatesHandler.getInstance().getConnectedSensorList();
            for(int i=0;i<m_RunningSubChannels.size();i++) {
                ConnectedSensorParameters p=LabmatesHandler.getConnectedSensorParameters(sensorList , EnumSensors.EMPTY, m_RunningSubChannels.get(i).getChannelNumber(), m_RunningSubChannels.get(i).getSubChannelNumber());
                m_RunningSubChannels.get(i).setConnectedSensorInfo(p);
                if(p!=null) {
                    double BWFilterFreq = p.getSensorInfo().getBWFilterFreq();
                    if (BWFilterFreq != -1) {
                        ButterWorthFilterFactory.ButterWorthFilter filter = ButterWorthFilterFactory.createFilter(BWFilterFreq, LabmatesHandler.getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit));
                        m_RunningSubChannels.get(i).setFilter(filter);
                    }else{
                        m_RunningSubChannels.get(i).setFilter(null);
                    }
                }
            }
        Log.d("_SNAPSHOT_", ((runParams.isSnapshot)?"BLACKBOX_OPCODE_SNAPSHOT : ":"BLACKBOX_OPCODE_RUN : ") + Utils.bytesToHex(bytes));

        return bytes;
    }

    /**
     * Six bytes: the header plus sensor channel at 4 and range id at 5, filled by
     * setParams_Range_CmdToEinstein.
     */
    protected byte[] build_Range_CmdToEinstein() {
        byte[] bytes = new byte[3 + 3];
        build_CmdToEinstein_Header(bytes, 3, (byte) 6);

        return bytes;
    }

    protected byte[] setParams_Range_CmdToEinstein(CLabMateManager.CommandParameters_setSensorRange rangeParam)
    {
        int byteCntrIndex = 4;

        m_Range_CmdToEinstein[byteCntrIndex++] = (byte)rangeParam.sensorChannel;
        m_Range_CmdToEinstein[byteCntrIndex++] = (byte)rangeParam.rangeId;
        return m_Range_CmdToEinstein;
    }



    /**
     * Same six-byte layout as the range command, with channel at 4 and action at 5 filled by
     * setParams_OpenDigitalOut_CmdToEinstein.
     */
    protected byte[] build_OpenDigitalOut_CmdToEinstein() {
        byte[] bytes = new byte[3 + 3];
        build_CmdToEinstein_Header(bytes, 3, (byte) 5);
        return bytes;
    }

    /**
     * Returns 6, the index after the action byte, which equals the template's length.
     */
    protected int setParams_OpenDigitalOut_CmdToEinstein(int channelId, byte action) {
        int byteNumIndex = 4;
        m_OpenDigitalOut_cmd_To_Einstein[byteNumIndex++] = (byte) channelId;
        m_OpenDigitalOut_cmd_To_Einstein[byteNumIndex++] = action;
        return byteNumIndex;
    }

    /**
     * Layout: the header, four bytes at 4 to 7, the channel count at 8, then four bytes per
     * channel for a total of 9 + 4 per channel. Each channel sends its number, its type, and the
     * trigger value as two big-endian bytes. The type mapping matches the run command, except that
     * a serial sensor carries its single trigger sub channel in the high nibble rather than a
     * mask.
     */
    protected byte[] build_TimingByTrigger_CmdToEinstein(CommandParameters_timingTrigger timingTriggerParams)
    {
        int currentChannelIndex;
        int currentSensorType;
        int sizeOfChannels = timingTriggerParams.m_list_channelsToSample.size();
        int bytesLength = 3 + 6 + 4 * sizeOfChannels;
        byte[] bytes = new byte[bytesLength];
        int byteNumIndex = build_CmdToEinstein_Header(bytes, bytesLength - 3, (byte) 12);
        // four zero bytes follow the header
        byteNumIndex += 4;
         // number of the channel to sample
        bytes[byteNumIndex++] = (byte)sizeOfChannels;
        // the channel, the type and the value
        for (currentChannelIndex = 0; currentChannelIndex < sizeOfChannels; ++currentChannelIndex)
        {
            CommandParameters_timingTrigger.ChannelTypeTrigger channelTypeTrigger = timingTriggerParams.m_list_channelsToSample.get(currentChannelIndex);
            currentSensorType = channelTypeTrigger.m_sensorType;

            bytes[byteNumIndex++] = (byte) channelTypeTrigger.m_sensorChannel;

            if (currentSensorType == 4)
            {
                currentSensorType += channelTypeTrigger.m_triggerSubChannel << 4;

            } else if (currentSensorType == SENSOR_TYPE_DISTANCE)
            {
                currentSensorType = 3;
            }

            bytes[byteNumIndex++] = (byte)currentSensorType;

            byte[] transToMikroControllerFormatLevel;
            // Casting to short keeps only the low 16 bits of the trigger value.
            transToMikroControllerFormatLevel= ByteBuffer.allocate(2).putShort((short)channelTypeTrigger.m_triggerValue).array();
            bytes[byteNumIndex++] = transToMikroControllerFormatLevel[0];
            bytes[byteNumIndex++] = transToMikroControllerFormatLevel[1];
        }

        return bytes;
    }


    /**
     * Twenty bytes: the header plus a 16-byte name field at 4 to 19.
     */
    protected byte[] build_RenameBlackbox_CmdToEinstein() {
        byte[] bytes = new byte[4 + 16];
        build_CmdToEinstein_Header(bytes, 17, (byte) 17);

        return bytes;
    }

    protected byte[] setParams_RenameBlackbox_CmdToEinstein(String newName) {
        byte[] newNameBytes = newName.getBytes();
        int loopCount;

        // getBytes uses the platform default charset, and at most 16 bytes are copied, so a longer
        // name is cut off.
        System.arraycopy(newNameBytes, 0, m_RenameBlackbox_CmdToEinstein, 4, Math.min(newNameBytes.length, 16));

        // clear the rest of the name field
        for (loopCount = 4 + newNameBytes.length; loopCount < m_RenameBlackbox_CmdToEinstein.length; ++loopCount) {
            // The template is reused, so without this a shorter name would keep the tail of the
            // previous one. A 5-byte name zeroes bytes 9 to 19, and a name of 16 bytes or more
            // skips the loop.
            m_RenameBlackbox_CmdToEinstein[loopCount] = 0;
        }
        return m_RenameBlackbox_CmdToEinstein;
    }


    /**
     * Ten bytes: the header, major and minor version at 4 and 5, and a four-byte big-endian file
     * length at 6 to 9.
     */
    protected byte[] build_BootloaderInfo_CmdToEinstein() {
        byte[] bytes = new byte[3 + 4 + 3];
        build_CmdToEinstein_Header(bytes, 7, (byte) -14);

        return bytes;
    }

    protected byte[] setParams_BootloaderInfo_CmdToEinstein(CLabMateManager.CommandParameters_bootloader_info bootloaderInfo) {
        double fwVersion;
        byte fwVersionMajor;
        byte byteNumIndex;

        byteNumIndex = 4;
        m_bootloaderFileLengthInBytes = bootloaderInfo.getFileLength();
        fwVersion = bootloaderInfo.getFileVersion();

        // Version 3.71 gives major 3 and minor Math.round(0.71 * 100) = 71; the rounding absorbs
        // the floating point error of the subtraction.
        fwVersionMajor = (byte) (int) fwVersion;
        m_BootloaderInfo_CmdToEinstein[byteNumIndex++] = fwVersionMajor;
        m_BootloaderInfo_CmdToEinstein[byteNumIndex++] = (byte) Math.round((fwVersion - fwVersionMajor) * 100);
        System.arraycopy(ByteBuffer.allocate(4).putInt((int) m_bootloaderFileLengthInBytes).array(), 0, m_BootloaderInfo_CmdToEinstein, byteNumIndex, 4);

        return m_BootloaderInfo_CmdToEinstein;
    }

    /**
     * The header, a two-byte packet number at 4, a two-byte payload length at 6, then the payload
     * from byte 8. Both counts are cast to short, so only their low 16 bits are sent. Each packet
     * is a new array, not a template.
     */
    protected byte[] build_BootLoaderFwDataPacket_CmdToEinstein(CLabMateManager.CommandParameters_bootloader_dataPacket dataPacket) {
        int byteNumIndex;
        byte[] bytes = new byte[2 + 6 + dataPacket.m_buffer.length];

        byteNumIndex = build_CmdToEinstein_Header(bytes, 0, (byte) -13);
        System.arraycopy(ByteBuffer.allocate(2).putShort((short) dataPacket.currentPacketNumber).array(), 0, bytes, byteNumIndex, 2);
        byteNumIndex += 2;

        System.arraycopy(ByteBuffer.allocate(2).putShort((short) dataPacket.m_buffer.length).array(), 0, bytes, byteNumIndex, 2);
        byteNumIndex += 2;
        System.arraycopy(dataPacket.m_buffer, 0, bytes, byteNumIndex, dataPacket.m_buffer.length);

        return bytes;
    }

    /**
     * Six bytes with a two-byte CRC at 4 and 5, filled by setParams_BootloaderEnd_CmdToEinstein.
     */
    protected byte[] build_BootloaderEnd_CmdToEinstein() {
        byte[] bytes = new byte[3 + 3];
        build_CmdToEinstein_Header(bytes, 3, (byte) -12);

        return bytes;
    }

    protected byte[] setParams_BootloaderEnd_CmdToEinstein(short fwCRC) {
        System.arraycopy(ByteBuffer.allocate(2).putShort(fwCRC).array(), 0, m_BootloaderEnd_CmdToEinstein, 4, 2);
        return m_BootloaderEnd_CmdToEinstein;
    }


    /**
     * Twenty-nine bytes: the header, the participating LED byte at 4, then three 8-byte colour
     * sequences.
     */
    protected byte[] build_LED_CmdToMate(){
        byte[] temp = new byte[3 + 26];
        build_CmdToEinstein_Header (temp,26,(byte) 80);
        return temp;
    }


    /**
     * Copies the red, green and blue sequences to bytes 5 to 12, 13 to 20 and 21 to 28. Each copy
     * takes exactly 8 bytes, so each sequence array must hold at least 8.
     */
    protected byte[] setParams_LED_CmdToMate(CLabMateManager.CommandParameters_LedSequence commandParametersLedSequence){
        m_LED_CmdToMate[4]=commandParametersLedSequence.getParticipatingLeds();
        System.arraycopy(commandParametersLedSequence.getRedSequence().getLedColorSequenceBytes(),0,m_LED_CmdToMate,5,8);
        System.arraycopy(commandParametersLedSequence.getGreenSequence().getLedColorSequenceBytes(),0,m_LED_CmdToMate,13,8);
        System.arraycopy(commandParametersLedSequence.getBlueSequence().getLedColorSequenceBytes(),0,m_LED_CmdToMate,21,8);
        return m_LED_CmdToMate;
    }

    /**
     * Seven bytes: on period, off period and repetition count at 4, 5 and 6.
     */
    protected byte[] build_Buzzer_CmdToMate(){
        byte[] temp = new byte[3 + 4];
        build_CmdToEinstein_Header (temp,4,(byte) 81);
        return temp;
    }

    protected byte[] setParams_Buzzer_CmdToMate(CLabMateManager.CommandParameters_Buzzer commandParametersBuzzer){
        int byteNumIndex = 4;
        m_Buzzer_CmdToMate[byteNumIndex++]=commandParametersBuzzer.getOnPeriod();
        m_Buzzer_CmdToMate[byteNumIndex++]=commandParametersBuzzer.getOffPeriod();
        m_Buzzer_CmdToMate[byteNumIndex++]=commandParametersBuzzer.getRepetitions();
        return  m_Buzzer_CmdToMate;
    }


    /**
     * Run, timing trigger, lock and firmware data packet commands get no template here; their own
     * methods build them.
     */
    private void buildMessagesTemplates() {

        m_Goodbye_CmdToEinstein = build_Simple_CmdToEinstein((byte) 11);
        m_Stop_CmdToEinstein = build_Simple_CmdToEinstein((byte) 2);
        m_Status_CmdToEinstein = build_Simple_CmdToEinstein((byte) 4);
        m_Shutdown_CmdToEinstein = build_Simple_CmdToEinstein((byte) 20);
        m_DownloadData_CmdToEinstein = build_Simple_CmdToEinstein((byte) 18);
        m_KeepAlive_CmdToEinstein = build_Simple_CmdToEinstein((byte) 21);

        // firmware upgrade platform related commands
        m_EnterBootloaderMode_CmdToEinstein = build_Simple_CmdToEinstein((byte) -16);
        m_EnterDfuMode_CmdToEinstein = build_Simple_CmdToEinstein((byte) -11);
        m_TestLoggerII_CmdToEinstein = build_Simple_CmdToEinstein((byte) 96);
        m_JumpFromBootToApp_CmdToEinstein = build_Simple_CmdToEinstein((byte) 3);


        m_Hello_CmdToEinstein = build_Hello_CmdToEinstein();
        m_Range_CmdToEinstein = build_Range_CmdToEinstein();
        m_OpenDigitalOut_cmd_To_Einstein = build_OpenDigitalOut_CmdToEinstein();
        m_RenameBlackbox_CmdToEinstein = build_RenameBlackbox_CmdToEinstein();

        // firmware upgrade platform related commands
        m_BootloaderInfo_CmdToEinstein = build_BootloaderInfo_CmdToEinstein();
        m_BootloaderEnd_CmdToEinstein = build_BootloaderEnd_CmdToEinstein();

        m_LED_CmdToMate=build_LED_CmdToMate();
        m_Buzzer_CmdToMate=build_Buzzer_CmdToMate();

    }

    /**
     * Stores seconds per sample: 1 / rate, scaled by 3600 for unit value 2 and by 60 for unit
     * value 1, with other units staying in seconds. For example, 10 per unit with unit 1 gives 0.1
     * * 60 = 6. The cast makes this float division, so a rate of 0 yields Infinity rather than an
     * exception.
     */
    private void setCurrentExpRate(int samplingRate,int timeUnit){
        currentExp_TimeUntilNextSampleInSec=(float)1/samplingRate;
        switch (timeUnit){
            case 2:currentExp_TimeUntilNextSampleInSec*=3600;break;
            case 1:currentExp_TimeUntilNextSampleInSec*=60;
        }


    }

    /**
     * Prepares the per-run decoding state and refills the buffer pool. It clears the previous
     * results order list in place and empties m_RunningSubChannels, which build_Run_CmdToEinstein
     * fills. Those sub channels are kept only when the run command is built after this call.
     */
    void initBeforeRunExperiment(EnumRunMode runMode, boolean checkResultBoundaries, short samplesPerViewInPacket, int packets, ArrayList<LabmatesHandler.ExperimentResultSingleData> ex_ResultsOrder) {
        if(m_ExperimentResultsOrder!=null)
            m_ExperimentResultsOrder.clear();
        if(m_RunningSubChannels!=null)
            m_RunningSubChannels.clear();
        m_CurrentRunTotalNumberOfViews = ex_ResultsOrder.size();
        this.m_samplesPerViewInPacket = samplesPerViewInPacket;
        this.m_ExperimentResultsOrder = ex_ResultsOrder;
        this.m_CheckResultBoundaries=checkResultBoundaries;
        // The pool is static, so clearing it drops buffers left from any earlier run, including
        // ones of a different size.
        que_freeDataBuffers.clear();

        // Semi-offline runs preload one buffer per expected packet; other modes start with a
        // single buffer, and getDataBuffersForPacket creates more on demand.
        if (runMode == EnumRunMode.en_runSemiOffline){
            for (int i=0; i<packets;++i){
                CBlackBoxProtocol.que_freeDataBuffers.add(createNewPacketDataBuffers(m_CurrentRunTotalNumberOfViews, m_samplesPerViewInPacket));
            }
        }
        else
        {
            CBlackBoxProtocol.que_freeDataBuffers.add(createNewPacketDataBuffers(m_CurrentRunTotalNumberOfViews, m_samplesPerViewInPacket));
        }

        // If the trigger result index is not set (-1), find it by the trigger sensor id
        if (CBlackBoxDataConverter.DataTrigger.sTriggerResultOrderIndex == -1)
        {
            // The loop does not stop at the first match, so when several results share the trigger
            // sensor id the last one is used; with no match the index stays -1.
            for (int i=0; i<ex_ResultsOrder.size(); ++i){
                if (ex_ResultsOrder.get(i).getSensorId() == CBlackBoxDataConverter.DataTrigger.sTriggerSensorId)
                {
                    CBlackBoxDataConverter.DataTrigger.sTriggerResultOrderIndex = i;
                }
            }
        }
    }


    int getNumberOfSamplesPerExp()
    {
        return m_CurrentRunTotalNumberOfSamplesPerSensor;
    }

    private static ArrayList<float[]> createNewPacketDataBuffers(int m_TotalNumberOfSubChannels, int s_NumberOfSamplesPerPacket) {
        ArrayList<float[]> resultPerChannel = new ArrayList<>(m_TotalNumberOfSubChannels);
        for (int i = 0; i < m_TotalNumberOfSubChannels; ++i) {
            resultPerChannel.add(new float[s_NumberOfSamplesPerPacket]);
        }
        return resultPerChannel;
    }

    /**
     * Takes a pooled buffer when one is free and allocates only otherwise. The size arguments are
     * used only for new buffers, so a recycled buffer keeps the dimensions it was created with.
     */
    static ArrayList<float[]> getDataBuffersForPacket(int m_TotalNumberOfSubChannels, int s_NumberOfSamplesPerPacket) {
        ArrayList<float[]> resultPerChannel = CBlackBoxProtocol.que_freeDataBuffers.poll();
        if (resultPerChannel == null)
        {
            resultPerChannel = createNewPacketDataBuffers(m_TotalNumberOfSubChannels, s_NumberOfSamplesPerPacket);
        }
        return resultPerChannel;
    }

    /**
     * Puts a packet buffer back in the shared pool for getDataBuffersForPacket to hand out again,
     * so the caller must stop using it after this.
     */
    static void recycleDataPacketBuffers(ArrayList<float[]> dataPacket) {
        CBlackBoxProtocol.que_freeDataBuffers.add(dataPacket);
    }

    /**
     * True when bit bitIndex is set. With the indexes 0 to 3 used here the mask never reaches the
     * sign bit, so the > 0 comparison sees every set bit; mask 0b0101 with index 2 gives 4.
     */
    private boolean isBitEnabled(int inputByte, int bitIndex){
        return (inputByte & (1 <<  bitIndex)) > 0;
    }


}
