/*
 * Defines the shared wire constants for talking to the logger: a frame layout of two sync bytes, a
 * length byte, an opcode byte and then data, the fixed sizes of outgoing messages, the opcodes in
 * each direction, the receive-parser state codes, and trigger and sampling-rate unit codes.
 * Nothing here has behaviour, so subclasses inherit the constants and the abstract class is never
 * instantiated. The opcodes and sync bytes are bytes that must match the device exactly, while the
 * state codes are host-side values only.
 */
package com.talvatra.lab_mate;

abstract class CBlackBoxProtocolDef
{
    /**
     * Kinds of host the protocol code can describe; nothing else in this class reads it.
     */
    enum HostTypeEnum { DESKTOP, MOBILE_ANDROID, MOBILE_IOS ,TEST};

    /**
     * Byte offsets inside a frame: the sync pair at 0 and 1, the length at 2, the opcode at 3, and
     * the payload from 4 onward.
     */
    protected static final byte  MSG_SYNC_BYTE_1_POS				    = 0;
    protected static final byte  MSG_SYNC_BYTE_2_POS				    = 1;

    protected static final byte  MSG_LEN_POS				         	= 2;
    protected static final byte  MSG_OP_CODE_POS				    = 3;
    protected static final int   MSG_DATA_START_POS                     = 4;

    /**
     * Header bytes counted into each message size below. For example, the hello message is 5 + 3 =
     * 8 bytes.
     */
    protected static final byte MSG_HEADER_SIZE                    = 3;
    protected static final byte NO_DATA_ATTACHED_MSG_SIZE         = 1;
    /**
     * A cast is not needed because 8 fits in a signed byte. The same holds for every size here,
     * since each stays below 128.
     */
    protected static final byte HELLO_TO_EINSTEIN_MSG_SIZE        = (5 + MSG_HEADER_SIZE);

    protected static final byte BLACKBOX_NAME_MAX_SIZE             = 16;

    /**
     * The rename payload is one byte plus the 16-byte name field, giving 17, and MSG_HEADER_SIZE
     * is not added.
     */
    protected static final byte RENAME_BLACKBOX_TO_EINSTEIN_MSG_SIZE        = (1 + BLACKBOX_NAME_MAX_SIZE);
    protected static final byte RUN_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD        = 2;//each channel uses two bytes in logger configuration
    /**
     * Fixed part of a run message: 13 + 3 = 16 bytes. The per-channel bytes from the constant
     * above are separate from this total.
     */
    protected static final byte RUN_TO_EINSTEIN_MSG_STATIC_SIZE            = (13+MSG_HEADER_SIZE);
    protected static final byte TIMING_BY_TRIGGER_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD        = 4;//each channel uses four bytes in logger configuration
    /**
     * Fixed part of a timing-by-trigger message: 3 + 3 = 6 bytes, with four bytes per channel kept
     * separately.
     */
    protected static final byte TIMING_BY_TRIGGER_TO_EINSTEIN_MSG_STATIC_SIZE            = (3+MSG_HEADER_SIZE);
    protected static final byte SNAPSHOT_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD        = 2;//each channel uses two bytes in logger configuration
    protected static final byte SNAPSHOT_TO_EINSTEIN_MSG_STATIC_SIZE            = (13+MSG_HEADER_SIZE);

    /**
     * These messages carry no payload, so their size is just the 3-byte header.
     */
    protected static final byte OPEN_DIGITAL_OUT_TO_EINSTEIN_MSG_SIZE        = (0 + MSG_HEADER_SIZE);
    protected static final byte RANGE_TO_EINSTEIN_MSG_SIZE                     = (0 + MSG_HEADER_SIZE);
    protected static final byte BOOTLOADER_INFO_TO_EINSTEIN_MSG_SIZE        = (4 + MSG_HEADER_SIZE);
    protected static final byte BOOTLOADER_END_TO_EINSTEIN_MSG_SIZE        = (0 + MSG_HEADER_SIZE);
    protected static final byte FW_DATA_PACKET_TO_EINSTEIN_STATIC_SIZE        = (2 + MSG_HEADER_SIZE);
    protected static final byte BUZZER_TO_MATE_MSG_SIZE                     = (1 + MSG_HEADER_SIZE);
    /**
     * The LED message is the largest fixed message here at 23 + 3 = 26 bytes.
     */
    protected static final byte LED_TO_MATE_MSG_SIZE                        = (23 + MSG_HEADER_SIZE);
    
    
    /**
     * Each direction uses its own sync pair: one pair for frames from the app and a different pair
     * for frames from the device. The casts are needed because 0xBC, 0x9E and 0xB7 exceed 127 and
     * become negative Java bytes.
     */
    protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_1 			= (byte)0xBC;
    protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_2 			= (byte)0x9E;
    protected static final byte EINSTEIN_TO_APP_SYNC_BYTE_1 			= 0x3D;
    protected static final byte EINSTEIN_TO_APP_SYNC_BYTE_2 			= (byte)0xB7;
    
    protected static final byte BLACKBOX_OPCODE_RUN 				=1;
    protected static final byte BLACKBOX_OPCODE_STOP 				=2;
    protected static final byte BLACKBOX_OPCODE_JUMP_FROM_BOOT_TO_APP			=3;
    protected static final byte BLACKBOX_OPCODE_STATUS 				=4;
    protected static final byte BLACKBOX_OPCODE_OPEN_DIGITAL_OUT				=5;
    protected static final byte BLACKBOX_OPCODE_SET_SENSOR_RANGE 				=6;
    protected static final byte BLACKBOX_OPCODE_SNAPSHOT 				=7;
    protected static final byte BLACKBOX_OPCODE_HELLO 				=8;
    /**
     * Declared as int rather than byte, but 9 fits in a byte, so comparing it with a received
     * signed byte still matches.
     */
    protected static final int BLACKBOX_OPCODE_STREAMING_DATA_PACKET_HEADER 				=9;
    protected static final byte BLACKBOX_OPCODE_GOODBYE 				=11;
    protected static final byte BLACKBOX_OPCODE_TIMING_BY_TRIGGER 				=12;
    protected static final byte BLACK_BOX_OPCODE_TIMING_DATA_PACKET_ARRIVED 				=13;
    
    /**
     * Also an int, and 22 is small enough to compare directly with a signed opcode byte.
     */
    protected static final int BLACK_BOX_OPCODE_RUN_ENDED 				=22;
    


    protected static final byte BLACKBOX_OPCODE_DOWNLOAD 				=18;
	protected static final byte BLACKBOX_OPCODE_TEST_LOGGER_II = 96;


    /**
     * Negative values are Java's signed view of high opcode bytes; for example -11 is the unsigned
     * byte 245 on the wire.
     */
    protected static final byte BLACKBOX_OPCODE_ENTER_DFU_MODE 				=-11;
    protected static final byte BLACKBOX_OPCODE_RENAME 				=17;
	protected static final byte BLACKBOX_OPCODE_SHUTTING_DOWN = 20;
	protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_OPEN = 34;
	protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_CLOSE =	35;
	protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_SEND = 36;
	protected static final byte BLACKBOX_OPCODE_KEEP_ALIVE = 21;


    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_END 				=-12;
    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_FW_DATA_PACKET 				=-13;
    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_INFO 				=-14;
    protected static final byte BLACKBOX_OPCODE_ENTER_BOOTLOADER 				=-16;
    protected static final byte BLACK_BOX_OPCODE_SEND_LOG    = 39;
    /**
     * 0x50 to 0x52 are 80 to 82, so the (byte) casts do not change these values.
     */
    protected static final byte BLACK_BOX_OPCODE_LED                    = (byte)0x50;
    protected static final byte BLACK_BOX_OPCODE_BUZZER                 = (byte)0x51;
    protected static final byte BLACK_BOX_OPCODE_MATE_BUTTON                 = (byte)0x52;

    /**
     * Parser state codes live in their own range, 100 and 110 to 135, so they never collide with
     * opcode values. They are not numbered in declaration order; for example STATUS is 112 and RUN
     * is 113. Each value is distinct.
     */
    protected static final int BLACK_BOX_STATE_SYNC_BYTES              =100;

    protected static final int BLACK_BOX_STATE_OP_CODE                  =110;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_HELLO				= 111;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_RUN					= 113;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_STATUS				= 112;
    protected static final int BLACK_BOX_STATE_STREAMING_DATA_PACKET_HEADER			= 114;
    protected static final int BLACK_BOX_STATE_STREAMING_DATA_PACKET_DATA			= 115;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_STOP			= 116;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_RUN_ENDED			= 121;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_KEEP_ALIVE			= 117;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_BLACKBOX_SHUTTING_DOWN			= 118;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_GOOD_BYE	    	= 119;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_DOWNLOAD 		= 120;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_SET_SENSOR_RANGE 		= 122;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_ENTER_BOOTLOADER 		= 123;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_INFO 		= 124;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_END 		= 126;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_FW_DATA_PACKET 		= 125;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_ENTER_DFU_MODE 		= 127;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_JUMP_FROM_BOOT_TO_APP 		= 128;
            
    
    protected static final int BLACK_BOX_STATE_RESPOND_TO_SNAPSHOT 		= 129;
    protected static final int BLACK_BOX_STATE_TIMING_TRIGGER_DATA			= 130;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_TIMING_RUN		= 131;
    protected static final int BLACK_BOX_STATE_MATE_BUTTON_PRESSED		= 132;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_LED		= 133;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_TEST_LOGGER_II		= 134;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_LOCK_LOGGER		    = 135;
	/**
	 * An opcode placed among the state codes; 112 is a byte value and also equals
	 * BLACK_BOX_STATE_RESPOND_TO_STATUS numerically, so the two kinds must not be compared against
	 * each other.
	 */
	protected static final byte BLACKBOX_OPCODE_LOCK_LOGGER = 112;
    
    /**
     * Trigger edge codes: 0 for none, 1 for rising, 2 for falling.
     */
    static final int TRIGGER_MODE_NONE		= 0x0;
    static final int TRIGGER_MODE_RISING		= 0x1;
    static final int TRIGGER_MODE_FALLING		= 0x2;	

    /**
     * Unit codes for the sampling-rate value: 0 for seconds, 1 for minutes, 2 for hours.
     */
    static final int SAMPLING_RATE_UNIT_SECONDS   =0;
    static final int SAMPLING_RATE_UNIT_MINUTES   =1;
    static final int SAMPLING_RATE_UNIT_HOURS   =2;
}
