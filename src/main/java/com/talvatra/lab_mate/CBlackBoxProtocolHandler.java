/*
 * Parses the framed byte stream a data logger sends back, turns each packet into callbacks on an
 * I_LabMateLogger, and hands out the command buffers to send to the logger. dataRecievedHandler
 * runs a resumable state machine over a CCyclicBuffer: it finds the preamble, reads the length and
 * opcode, then reads and parses one payload per state. Parsers release the command-ack semaphore
 * and post ThreadCallbackerMessage objects onto the bounded queue of a Thread_callBacker, which
 * calls the logger interface on its own thread. Sample packets become calibrated float records
 * that wait in an ExperimentDataHolder queue until that thread drains them. A delayed handler
 * message, restarted after each data packet, ends a run whose data stop arriving.
 * startCallBackerThreads must run before any callback can be delivered, and getCommandBuffer sets
 * the run mode that later decides how data packets and run completion are handled.
 */
package com.talvatra.lab_mate;

import android.os.Message;
import android.util.Log;

import com.talvatra.lab_mate.ThreadCallbackerMessage.en_CallBackState;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Extends CBlackBoxProtocol, which supplies the command buffers and current-run fields used here.
 * Implements IStaticHandler so the data-timeout message posted through mHandler comes back to
 * handleMessage.
 */
class CBlackBoxProtocolHandler extends CBlackBoxProtocol implements StaticHandlerFactory.IStaticHandler
{
	private static final String TAG = "ProtocolHandler";
	private Thread_callBacker m_Thread_CallBacker;								//thread_callBacker is responsible for messages from the Message queue to the caller activity

	/**
	 * Capacity of the callback queue; once 100 messages are waiting, addMessage blocks the parsing
	 * thread in put until the callbacker takes one.
	 */
	private static final int THREAD_CALLBACKER_MAX_MESSAGES_QUEUE = 100;
	/**
	 * The only message code this class posts to mHandler, used for the data-packet timeout.
	 */
	private static final int MSG_DATA_PACKET_TIMEOUT = 256;
	/**
	 * Samples per packet assumed for offline and download runs that are not over USB; it drives
	 * the expected packet count and the samplesPerPacket passed on for those modes.
	 */
	private static final int SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT = 100;

	
	/**
	 * Timeout messages are posted to and removed from this handler; passing this makes them arrive
	 * at handleMessage.
	 */
	private StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

	@Override
    public void handleMessage(Message msg)
	{
	    // Every other message code is ignored.
	    switch (msg.what)
		{
			case MSG_DATA_PACKET_TIMEOUT:
				Log.d("_SNAPSHOT_", "handleMessage(MSG_DATA_PACKET_TIMEOUT)");
				handleExperimentTimedOut();
	    }
    }
	/**
	 * Marks the experiment as failed so the next HandleExperimentDataArrival ends the run once the
	 * queue is handled. For download and semi-offline runs it reports the transfer as ended, posts
	 * onDataArrived (those modes ignore the message data and drain the queue) and ends the
	 * download at once. Other modes get onRunEnded. onComFailed is queued last, so the logger sees
	 * the end of the run before the failure.
	 */
	private void handleExperimentTimedOut()
	{
		m_ExperimentDataHolder.setExperimentOk(false);
		switch (m_runMode)
		{
			case en_download:
			case en_runSemiOffline:
				mLoggerInterface.onExperimentTransferEnded();
				addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onDataArrived, null));
				onDownloadEnded();
				break;

			default:
				addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onRunEnded, null));
				break;
		}
		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onComFailed, EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT));
	}
	private boolean b_allowProtocolStateLogging = false;

	Boolean isUpdatingFirmware = false;
	
	/**
	 * Released by notifyAckRecieved whenever a reply that counts as an acknowledgement is parsed.
	 */
	private Semaphore semaphore_cmdAck;
	/**
	 * Cleared by resetStateAndCyclicBuffer; dataRecievedHandler reads from the buffer passed to
	 * it, not from this field.
	 */
	private final CCyclicBuffer cyclicBuffer;
    /**
     * Milliseconds before a run with no new data packet is treated as timed out; stays 2000 until
     * a non-trigger run ack recomputes it.
     */
    private int m_runPacketTimeOutDelay = 2000;
	/**
	 * Written by getCommandBuffer on the command side and read by the parser and the callbacker
	 * thread.
	 */
	private EnumRunMode m_runMode = EnumRunMode.en_runNormal;
	protected I_LabMateLogger mLoggerInterface;
	/**
	 * Current parser state, one of the case codes in dataRecievedHandler; 100 means waiting for a
	 * preamble.
	 */
	private int m_CommState;
	private boolean isNextDataPacketIsSnapShotData;
	/**
	 * Holds parsed sample records between the parsing thread and the callbacker thread.
	 */
	private ExperimentDataHolder m_ExperimentDataHolder = new ExperimentDataHolder();
	
	
	/***********             During Packet Sending Variables    *******************************************/	
	private boolean m_Received1stPReamble = false;
	
	/**
	 * Latest parsed handshake; getFirmwareVersion reads it to choose how opcode 13 lengths are
	 * taken.
	 */
	CDeviceHandShake mLastDeviceHandShake;
	CDeviceStatus mDeviceStatus;
	/**
	 * One header object, overwritten by each download header and posted again as the same
	 * instance.
	 */
	private ExperimentDownloadHeader mDeviceDownloadHeader;
	/**
	 * Bytes the next readData call of the current state must take.
	 */
	private int m_NextReadDataLength = 0;
	/**
	 * Packet index from the last firmware data acknowledgement, set in state 125.
	 */
	int acked_FW_PacketIndex = 0;
	/**
	 * Number of data records that completes the run; 0 means no end is known, and the completion
	 * checks then never report the run as done.
	 */
	private int m_experimentExpectedTotalPacketsAmount;
	/**
	 * Bytes of sample data converted since the last run ack, download header or state 129;
	 * rawDataToValue uses it to keep sample positions across packets, and 0 marks the first
	 * packet.
	 */
	private int dataArrivedCounter = 0;
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * The callbacker thread is not started here; until startCallBackerThreads runs, posted
	 * callbacks are dropped.
	 */
	CBlackBoxProtocolHandler(Semaphore semaphore_ack, I_LabMateLogger loggerInterface, CCyclicBuffer cb)
	{
		restartProtocolStateMachine();
		semaphore_cmdAck = semaphore_ack;
		mDeviceDownloadHeader =  new ExperimentDownloadHeader();
		mLoggerInterface = loggerInterface;
		cyclicBuffer = cb;
	}

	int getNextReadDataLength() { return m_NextReadDataLength; }
	
	/**
	 * Puts the parser back to preamble search and drops every unread byte, so parsing restarts on
	 * a fresh packet.
	 */
	void resetStateAndCyclicBuffer()
	{
		restartProtocolStateMachine();
		cyclicBuffer.clearCyclicCBuffer();
	}

	/**
	 * Creates and starts a new callbacker thread and stores it as the target of
	 * addMessageToCallbackerThread.
	 */
	void startCallBackerThreads()
	{
		m_Thread_CallBacker = new Thread_callBacker();
        m_Thread_CallBacker.start();
	}

	/**
	 * Consumer thread that takes queued messages in FIFO order and calls the logger interface, so
	 * listeners never run on the thread that parses bytes.
	 */
	class Thread_callBacker extends Thread
	{
		private LinkedBlockingQueue<ThreadCallbackerMessage> m_MessagesQueue;
		private boolean m_isThreadAlive;

		Thread_callBacker()
		{
			this.m_MessagesQueue = new LinkedBlockingQueue<>(THREAD_CALLBACKER_MAX_MESSAGES_QUEUE);
			this.m_isThreadAlive = true;
		}

		/**
		 * Blocks while the queue is full; returns false only when interrupted during that wait, in
		 * which case the message is lost.
		 */
		boolean addMessage(ThreadCallbackerMessage msg)
		{
			int queueSize = m_MessagesQueue.size();
			try
			{
				m_MessagesQueue.put(msg);

				return true;
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
				return false;
			}
		}

		/**
		 * Clears the running flag, stops CPU temperature monitoring and the internal sensors
		 * timer, then tells the logger the run ended.
		 */
		private void handleExperimentEnded()
		{
			setExpRunning(false);
            LabmatesHandler.stopCpuTemperatureMonitoring();
			CInternalSensors.stopInternalSensorsTimer();

			mLoggerInterface.onRunEnded();
		}
		/**
		 * The flag is cleared before the interrupt so the InterruptedException in run returns
		 * without printing a stack trace.
		 */
		void closeThread()
		{
			m_isThreadAlive = false;
			interrupt();
		}

		@Override
		public void run()
		{
			setName("Thraed_callBacker");

			while(m_isThreadAlive == true)
			{
				ThreadCallbackerMessage currentMsg = null;

				try
				{
					// Blocks until a message arrives; closeThread interrupts this wait to end the
					// thread.
					currentMsg = m_MessagesQueue.take();
					if(currentMsg == null)
						continue;
				}
				catch (InterruptedException e1)
				{
					if(m_isThreadAlive == true)
						e1.printStackTrace();
					return;
				}

				// While the updater's static flag is set, only firmware and bootloader progress
				// messages and onComFailed are acted on; every other message is taken off the
				// queue and dropped.
				if (CBlackBoxFirmwareUpdater.isUpdatingFirmware == true)
				{
					switch(currentMsg.getMessageType())
					{
						case onFirmwareUpdateStarted:
                            Log.d("__UPGRADE__","__MILAB__  --- [ CBlackBoxProtocolHandler ] <<<<<<<<<<<<<<<<<<<< >>>>>>>>>>>>>>>>>>>> onDfuProgramLoaded()");
							mLoggerInterface.OnFirmwareUpdateStarted((Integer)currentMsg.getMessageData());
							break;

						case onFirmwareUpdateProgress:
							mLoggerInterface.OnFirmwareUpdateProgress((Integer)currentMsg.getMessageData());
							break;

						case onFirmwareUpdateFinished:
							CBlackBoxFirmwareUpdater.onFirmwareUpdateEnded();
							mLoggerInterface.OnFirmwareUpdateFinished((Boolean)currentMsg.getMessageData());
							break;

						case onBooladerUpdateStarted:
							mLoggerInterface.OnBootUpdateStarted((Integer)currentMsg.getMessageData());
							break;

						case onBooladerUpdateProgress:
							mLoggerInterface.OnBootUpdateProgress((Integer)currentMsg.getMessageData());
							break;

						case onBooladerUpdateFinished:
							mLoggerInterface.OnBootUpdateFinished((Boolean)currentMsg.getMessageData());
							break;

						// A communication failure during an update marks no experiment as running,
						// ends the update and reports it as unsuccessful.
						case onComFailed:
							LabmatesHandler.setIsExperimentRunning(false);
							CBlackBoxFirmwareUpdater.onFirmwareUpdateEnded();

							mLoggerInterface.OnFirmwareUpdateFinished(false);
							break;

						default:
							break;
					}

					continue;
				}

				switch (currentMsg.getMessageType())
				{
					case onStatusArrived:
						mLoggerInterface.onStatusArrived((CDeviceStatus)currentMsg.getMessageData());
						break;

					case onDataArrived:
						// Offline, download and semi-offline runs take the packet size from the
						// run settings over USB, or 100 otherwise, not from the message data; this
						// lets handleExperimentTimedOut post this message with null data.
						if(m_runMode == EnumRunMode.en_runOffline || m_runMode == EnumRunMode.en_download || m_runMode == EnumRunMode.en_runSemiOffline)
						{
							if (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb)
								HandleExperimentDataArrival(m_CurrentRunSamplesPerPacketPerSensor);
							else
								HandleExperimentDataArrival(SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT);
						}
						else
							HandleExperimentDataArrival(((Integer)currentMsg.getMessageData()).intValue());
						break;

					case onHandShakeArrived:
						mLoggerInterface.onHandShakeArrived((CDeviceHandShake)currentMsg.getMessageData());
						break;

					case onRunEnded:
						// The global running flag is cleared before the logger's onRunEnded
						// callback runs.
						LabmatesHandler.setIsExperimentRunning(false);
						handleExperimentEnded();
						break;

					case onGoodByeSent:
						mLoggerInterface.onGoodByeSent();
						break;

					case onsetSensorRangeArrived:
						mLoggerInterface.onSetSensorRangeArrived();
						break;

					case onLoggerLockAck:
						mLoggerInterface.onLoggerLockArrived();
						break;

					case onDownloadHeaderArrived:
						mLoggerInterface.onDownloadHeaderArrived((ExperimentDownloadHeader)currentMsg.getMessageData());
						break;

					case onDownloadEnded:
						LabmatesHandler.setIsExperimentRunning(false);
						onDownloadEnded();
						break;

					case onEnterDfuAck:
						mLoggerInterface.onEnterDfuModeAcked();
						break;

					case onJumpFromBootToAppAck:
						mLoggerInterface.onJumpFromBootToAppAck();
						break;

					case onStopAck:
						// In slow-run trigger mode the stop ack is not forwarded to the logger.
						if (!LabmatesHandler.isSlowRunTriggerMode())
							mLoggerInterface.onStopAck();
						break;

					// The received-record counter and ok flag were reset with the run ack.
					case onRunStarted:
						LabmatesHandler.setIsExperimentRunning(true);
						mLoggerInterface.onRunStarted();
						break;

					case onSnapShotStarted:
						// Resets only the record counter and ok flag; records still queued stay in
						// the queue.
						m_ExperimentDataHolder.clear();
						break;

					case onShuttingDownArrived:
						mLoggerInterface.onShuttingDown();
						break;

					case onComFailed:
						mLoggerInterface.onComFailed((EnumCommFailedReason)currentMsg.getMessageData());
						break;

					case onTimingRunAck:
						mLoggerInterface.onTimingRunAcked();
						break;

					case onTimingPacketArrived:
						mLoggerInterface.onTimingPacketArrived((CTimingInfo)currentMsg.getMessageData());
						break;

					case onSensorDataReady:
						SensorDataReady isDataReady = (SensorDataReady) currentMsg.getMessageData();
						mLoggerInterface.onSensorDataReady(isDataReady.getSensorId(), isDataReady.getSensorChannel(), isDataReady.isOkay());
						break;

					case onMateButtonPressed:
						mLoggerInterface.onMateButtonPressed();
						break;

					case onMateButtonReleased:
						mLoggerInterface.onMateButtonReleased();
						break;

					case onTestLoggerIIEnded:
						TestLoggerIIResult result = (TestLoggerIIResult)currentMsg.getMessageData();
						mLoggerInterface.onTestLoggerIIEnded(result);
						break;

					default:
						break;
				}

			}

			// Thread.run does nothing here because this thread was built without a Runnable.
			super.run();
		}


		/**
		 * Delivers queued records to the logger and ends the run when it is complete or has
		 * failed. It returns at once if the queue is empty, so an end can only be detected when at
		 * least one record is polled.
		 */
		private void HandleExperimentDataArrival(int samplesPerPacket)
		{
			// Live modes deliver one record per onDataArrived message; because each message
			// matches one queued record, this keeps pace with the parser.
			ArrayList<float[]> latestRecord = m_ExperimentDataHolder.pollFirstRecord();
			if(latestRecord == null)
				return;

            switch (m_runMode)
            {
                case en_runNormal:
                case en_snapshot:
                case en_runOnlyInternal:
                    mLoggerInterface.onDataPacketArrived(latestRecord, samplesPerPacket);
                    break;

				case en_runSemiOffline:
                case en_download:
                    // Download and semi-offline modes drain every queued record in one go, since
                    // their onDataArrived is posted only once the whole run has arrived or failed.
                    do
					{
						mLoggerInterface.onDataPacketArrived(latestRecord, samplesPerPacket);
						latestRecord = m_ExperimentDataHolder.pollFirstRecord();
					}while (latestRecord != null);
                    break;

                default:
                    break;
            }

			// The run ends when a timeout marked it failed, or when every expected record has been
			// added and delivered; a download ends through onDownloadEnded, the other modes
			// through the run-ended path.
			if (!m_ExperimentDataHolder.isExperimentOk() || m_ExperimentDataHolder.isAllExpDataArrivedAndSent())
			{
			    if (m_runMode == EnumRunMode.en_download)
			    {
			        // ends a download experiment
					onDownloadEnded();
				}
			    else
				{
                    LabmatesHandler.setIsExperimentRunning(false);
                    handleExperimentEnded();
				}

			}

		}
	}
	/**
	 * Interrupts and forgets the callbacker thread, so messages still queued are never delivered.
	 * Then it empties the record queue and cancels the data timeout.
	 */
	void stopCallBackerThreads()
	{
		if(m_Thread_CallBacker != null)
		{
			m_Thread_CallBacker.closeThread();
			m_Thread_CallBacker = null;
		}
		m_ExperimentDataHolder.stopSendingDataAndClearDataQ();
	}
	/**
	 * Maps a command to the bytes to send. Run, snapshot and download commands also set m_runMode,
	 * which later decides how data packets and run completion are handled. Returns null for
	 * command codes with no case.
	 */
	byte[] getCommandBuffer(CLabMateManager.CommandParameters commandParameters)
	{
		switch (commandParameters.commandCode)
		{
			case COMMAND_CODE_HAND_SHAKE:
			{
				setParams_Hello_CmdToEinstein();
				return m_Hello_CmdToEinstein;
			}

			case COMMAND_CODE_LOCK_LOGGER:
			{
				m_LockUnlock_CmdToEinstein = build_Lock_CmdToEinstein();
				return m_LockUnlock_CmdToEinstein;
			}

			case COMMAND_CODE_SNAPSHOT:
			case COMMAND_CODE_RUN:
			{
				// Both RUN and SNAPSHOT codes are expected to carry a CommandParameters_run; any
				// other type throws ClassCastException here.
				CommandParameters_run.RunParams params = ((CommandParameters_run) commandParameters).getRunParams();
				// Snapshot wins over the internal-sensors check, and the requested running mode is
				// used only when neither applies.
				if (params.isSnapshot)
					m_runMode = EnumRunMode.en_snapshot;
				else if (LabmatesHandler.isRunningOnlyWithInternalSensors(params))
					m_runMode = EnumRunMode.en_runOnlyInternal;
				else
					m_runMode = params.m_runningMode;
				return build_Run_CmdToEinstein(params);
			}

			// These cases return the stored buffer field as it is, with nothing rebuilt.
			case COMMAND_CODE_STATUS:
				return m_Status_CmdToEinstein;

			case COMMAND_CODE_SHUTDOWN:
				return m_Shutdown_CmdToEinstein;

			case COMMAND_CODE_STOP:
				return m_Stop_CmdToEinstein;
			case COMMAND_CODE_DOWNLOAD:
			{	
				m_runMode = EnumRunMode.en_download;
				return m_DownloadData_CmdToEinstein;
			}

			case COMMAND_CODE_KEEP_ALIVE:
				return m_KeepAlive_CmdToEinstein;

			case COMMAND_CODE_GOOD_BYE:
				return m_Goodbye_CmdToEinstein;

			case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
				return m_EnterBootloaderMode_CmdToEinstein;

			case COMMAND_CODE_BOOTLOADER_INFO:
				return setParams_BootloaderInfo_CmdToEinstein((CLabMateManager.CommandParameters_bootloader_info)commandParameters);
			
			case COMMAND_CODE_SET_SENSOR_RANGE:
				return setParams_Range_CmdToEinstein((CLabMateManager.CommandParameters_setSensorRange)commandParameters);

			case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
				return build_BootLoaderFwDataPacket_CmdToEinstein((CLabMateManager.CommandParameters_bootloader_dataPacket)commandParameters);

			case COMMAND_CODE_BOOTLOADER_END:
				return m_BootloaderEnd_CmdToEinstein;

			case COMMAND_CODE_ENTER_DFU_MODE:
				return m_EnterDfuMode_CmdToEinstein;

			case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
				return m_JumpFromBootToApp_CmdToEinstein;

			case COMMAND_CODE_BUZZER:
				return setParams_Buzzer_CmdToMate((CLabMateManager.CommandParameters_Buzzer) commandParameters);

			case COMMAND_CODE_TIMING_TRIGGER:
				return build_TimingByTrigger_CmdToEinstein((CommandParameters_timingTrigger) commandParameters);

			case COMMAND_CODE_LED_SEQUENCE:
				return setParams_LED_CmdToMate((CLabMateManager.CommandParameters_LedSequence) commandParameters);

			case COMMAND_CODE_TEST_LOGGER_II:
				return m_TestLoggerII_CmdToEinstein;

			default:
				break;
		}
			
		return null;
	}

	/**
	 * Null-safe; false for null parameters.
	 */
	static boolean isCmd_GoodBye(CLabMateManager.CommandParameters commandParameters)
	{
		return (commandParameters != null && commandParameters.commandCode == EnumCommandCodes.COMMAND_CODE_GOOD_BYE);
	}

	static boolean isCmd_Run(CLabMateManager.CommandParameters commandParameters)
	{
		return (commandParameters != null && commandParameters.commandCode == EnumCommandCodes.COMMAND_CODE_RUN);
	}

	static boolean isCmd_Hello(CLabMateManager.CommandParameters commandParameters)
	{
		return (commandParameters != null && commandParameters.commandCode == EnumCommandCodes.COMMAND_CODE_HAND_SHAKE);
	}

	static boolean isCmdBootloaderRelated(CLabMateManager.CommandParameters commandParameters)
	{
		if (commandParameters == null)
			return false;

		// bootloader related command codes, by their position in EnumCommandCodes
		switch (commandParameters.commandCode.ordinal())
		{
			// The result depends on the declaration order of EnumCommandCodes, so adding or
			// reordering constants before these positions changes which commands count as
			// bootloader related.
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				return true;	
		}
		return false;
	}

	/*************************************************** protocol handling of incoming data *****************************************************/
	
	boolean dataRecievedHandler(CCyclicBuffer inCyclicBuff)
	{
		// Advances the parser by at most one payload per call. A null from readData returns false
		// and leaves the state and byte count as they are, so the same read is retried when more
		// bytes arrive. A return of true means a step consumed data and the caller can call again.
		byte dataBuffer[];

		switch(m_CommState)
		{
        	// searching for the preamble of the next packet
        	case 100:
        	{
        		// Case 100 has no break, so once the preamble is found control falls into case 110
        		// and reads the header in the same call.
        		boolean packetFound = false;

        		packetFound = findNextMessagePreamble(inCyclicBuff);
        		if(packetFound == false)
        			return false;

        		else
        		{
        			setProtocolState(110);
        			m_NextReadDataLength = 1;
        		}
        	}

        	// preamble found - reading the packet length and the opcode
        	case 110:
        	{
        		// Two header bytes: the length, then the opcode. The preamble is already consumed,
        		// so a retry here continues from the header.
        		dataBuffer = inCyclicBuff.readData(2);
        		if(dataBuffer == null)
        			return false;

        		byte opcode = dataBuffer[1];
        		// Einstein 1 with firmware older than 2.5: the length of opcode 13 packets is used as is
        		if (opcode == 13)
    			{
    				// Before any handshake getFirmwareVersion returns 0, so an Einstein 1 tablet
    				// with no handshake yet takes the raw length byte.
    				if ((LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1) && (getFirmwareVersion() < 2.5))
    					m_NextReadDataLength = dataBuffer[0];
    				else
    				{
    					
    					// The length byte also counts the opcode byte, so the payload is one byte
    					// shorter; for example, a length byte of 5 leaves 4 payload bytes.
    					m_NextReadDataLength = (int)dataBuffer[0] - 1;
    				}
    			}
    			else
    				m_NextReadDataLength = (int)dataBuffer[0] - 1;

        		// Chooses the next state from the opcode and, for some opcodes, acks and resets
        		// right away.
        		handleOpCodeState(opcode);
        		break;
        	}
        	
        	// hello response
        	case 111:
        	{
        		dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
        		if(dataBuffer == null)
        			return false;

        		notifyAckRecieved();
        		// A hello payload under 16 bytes is still acknowledged but produces no handshake
        		// callback.
        		if(dataBuffer.length >= 16)
        			helloResHandler(dataBuffer);
        		restartProtocolStateMachine();        		
        		return true;
        	}
        	
        	// entered DFU mode
        	case 127:
        	{
        		// Entering DFU mode has no payload to read; the state resets before the callback
        		// is posted.
        		restartProtocolStateMachine();
				notifyAckRecieved();

				sendCallBack_enterDfuModeAcked();
				return true;
        	}

			// jump from boot to app acknowledge
			case 128:
			{
				notifyAckRecieved();
				restartProtocolStateMachine();
				sendCallBack_jumpFromBootToAppAcked();

				return true;
			}

        	// No payload is read; the ack is released and message 0 is sent to the firmware
        	// updater's handler.
        	case 123:
        	{        		
        		notifyAckRecieved();
        		CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(0);
        		restartProtocolStateMachine();
        		return true;	
        	}

        	// Same as state 123 but sends message 4.
        	case 124:
        	{
        		notifyAckRecieved();
        		CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(4);
        		restartProtocolStateMachine();
        		return true;
        	}
        	
        	// firmware data packet acknowledge
        	case 125:
        	{
        		dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
        		if(dataBuffer == null)
        			return false;
        		
        		notifyAckRecieved();
        		if(dataBuffer.length >= 2)
        			acked_FW_PacketIndex = sampleToValue12bit(dataBuffer[0], dataBuffer[1]);
        		restartProtocolStateMachine();
        		return true;
        	}
        	
        	
        	// program verification after burn
        	case 126:
        	{
        		dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
        		if(dataBuffer == null)
        			return false;
        		
        		notifyAckRecieved();

        		boolean isFwBurnedCorrectly = false;
        		// Only a first payload byte of exactly 1 counts as a correct burn; an empty
        		// payload counts as a failure.
        		if(dataBuffer.length > 0 && dataBuffer[0] == 1)
        			isFwBurnedCorrectly = true;
        		
        		if(isFwBurnedCorrectly == false)
        			Log.e("ProtocolState", "firmware was not burned correctly");

        		// This also clears isUpdatingFirmware before the finished callback is queued.
        		sendCallBack_firmwareUpdateFinished(isFwBurnedCorrectly);

				restartProtocolStateMachine();

        		return true;
        	}
        	
        	// sensor range acknowledge
        	case 122:
        	{
        		notifyAckRecieved();
        		setSensorRangeResHandler();
        		restartProtocolStateMachine();        		
        		return true;
        	}
        	
        	// logger lock acknowledge
        	case 135:
        	{
        		notifyAckRecieved();
        		setLockResHandler();
        		restartProtocolStateMachine();
        		return true;
        	}

        	// status response
        	case 112:
        	{
        		dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
        		if(dataBuffer == null)
        			return false;

        		notifyAckRecieved();
        		statusResHandler(dataBuffer, m_NextReadDataLength);
        		restartProtocolStateMachine();
        		return true;
        	}
        	
        	// download header
        	case 120:
        	{ 
        		// Set before the read so the counter is already zero when the download header is
        		// parsed; repeating it on a retry changes nothing.
        		dataArrivedCounter = 0;
        		dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
        		if(dataBuffer == null)
        			return false;
        		
        		notifyAckRecieved();
        		downloadResHandler(dataBuffer, m_NextReadDataLength);
        		restartProtocolStateMachine();
        		return true;
        	}
        	
        	// stop acknowledge
        	case 116:
        	{ 
        		// The stop ack cancels the data timeout, clears the running flags, drops queued
        		// records not yet delivered and posts onStopAck.
        		notifyAckRecieved();
        		clear_readTimeOutWhileRunning();
        		setExpRunning(false);

        		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onStopAck, null));
        		m_ExperimentDataHolder.stopSendingDataAndClearDataQ();
        		restartProtocolStateMachine();

        		LabmatesHandler.setIsExperimentRunning(false);
				// If a logger disconnect is waiting on this stop, the Bluetooth and BLE
				// connections are closed now.
				if (LabmatesHandler.mIsDisconnectLoggerInProgress)
					LabmatesHandler.getInstance().closeBluetoothAndBleConnections(LabmatesHandler.mIsDisconnectLoggerCallbackRequired);
        		return true;
        	}
        	
        	// run acknowledge
        	case 113:
        	{
				notifyAckRecieved();
        		// Trigger runs get no data timeout and do not set the running flag here.
        		if(isTriggerRun() == false)
        		{
        			// Allows 2.2 times the time one packet should take. For example, 1 second
        			// between samples and 10 samples per packet gives ceil(1 × 2.2 × 10 × 1000) =
        			// 22000 ms.
        			m_runPacketTimeOutDelay = (int)Math.ceil(currentExp_TimeUntilNextSampleInSec*2.2f*m_samplesPerViewInPacket*1000.0f);

					// Never below 10 seconds; 0.1 seconds between samples with 10 samples per
					// packet gives 2200 ms, raised to 10000.
					m_runPacketTimeOutDelay = Math.max(m_runPacketTimeOutDelay, 10000);
					setExpRunning(true);
        			start_readTimeOutWhileRunning();
        		}

        		dataArrivedCounter = 0;

				// Offline and download runs not over USB send 100 samples per packet, so 250
				// samples per sensor gives ceil(2.5) = 3 packets; otherwise the run's samples per
				// packet is used. A total of 0 gives 0, an open-ended run.
				if((m_runMode == EnumRunMode.en_download || m_runMode == EnumRunMode.en_runOffline) && LabmatesHandler.getInstance().getConnectionType() != EnumConnectionType.eConnectedWithUsb)
					m_experimentExpectedTotalPacketsAmount = (int) Math.ceil((double)m_CurrentRunTotalNumberOfSamplesPerSensor / SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT);
				else
					m_experimentExpectedTotalPacketsAmount =  (int)Math.ceil((double)m_CurrentRunTotalNumberOfSamplesPerSensor/m_CurrentRunSamplesPerPacketPerSensor);
				// Completion checks start over here, before this thread parses the run's first
				// packet. Records still queued are not removed.
				m_ExperimentDataHolder.clear();

        		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onRunStarted, null));
        		restartProtocolStateMachine();
        		return true;
        	}
        	
        	// data packet header - holds the amount of samples in the packet
        	case 114:
        	{
            	// Data packet header; the sample count is a big-endian 16-bit value in bytes 4 and
            	// 5.
            	dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
            	if(dataBuffer == null)
            		return false;
            	
            	// A header under 6 bytes is dropped and the parser looks for the next preamble,
            	// without an ack.
            	if(dataBuffer.length < 6)
            	{
            		restartProtocolStateMachine();
            		break;
            	}

        		// Turns the sample count into a byte count: 20 samples with 3 sub-channels at 2
        		// bytes each gives 120 bytes for state 115.
        		m_NextReadDataLength = ((dataBuffer[4] & 0xFF) << 8) + (dataBuffer[5] & 0xFF);
        		int newDataLength = m_CurrentRunTotalNumberOfSubChannels*m_NumberOfBytesPerSample*m_NextReadDataLength;
        		
    			if(newDataLength > 0)
    			{
    	    		setProtocolState(115);
            		m_NextReadDataLength = newDataLength;
            		break;
    			}
    				
        		else
        		{
        			// A zero byte count, from no samples or no sub-channels in the current run, is
        			// reported as data left over from an older experiment and the packet is
        			// abandoned.
        			onComFailed(EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT);
        			restartProtocolStateMachine();
        			break;
        		}
        		
        	}
        	
        	// data packet samples
        	case 115:
        	{
            	dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
            	if(dataBuffer == null)
            		return false;
            	
            	// Data packets release no ack; the semaphore is left untouched.
            	dataPacketHandler(dataBuffer, m_NextReadDataLength);
            	restartProtocolStateMachine();
            	break;
        	}
        	
        	/****************  States without any action - the payload is skipped and notifyAckRecieved() is called *******************************************/

        	case 117:
        	case 119:
        	case 133:
        	{
        		// These opcodes carry nothing used here; their payload is read to keep the stream
        		// aligned and then discarded.
        		int payloadLength = m_NextReadDataLength;

				if(payloadLength > 0)
					inCyclicBuff.readData(payloadLength);
				
        		notifyAckRecieved();
        		restartProtocolStateMachine();
        		break;
        	}
        	
			// logger is shutting down
			case 118:
			{
				// The shutdown notice releases no ack and reads no payload.
				restartProtocolStateMachine();

				addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onShuttingDownArrived, null));

				break;
			}
			
			// test logger II response
			case 134:
			{
				dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
				if(dataBuffer == null)
					return false;

				notifyAckRecieved();
				// Payloads under 66 bytes, the span testLoggerIIResHandler reads, are acknowledged
				// but ignored.
				if (dataBuffer.length >= 66)
					testLoggerIIResHandler(dataBuffer);
				restartProtocolStateMachine();
				break;
			}

			// timing trigger run acknowledge
			case 131:
			{
				notifyAckRecieved();

				ThreadCallbackerMessage timingRunMessage = new ThreadCallbackerMessage(en_CallBackState.onTimingRunAck, null);
				addMessageToCallbackerThread(timingRunMessage);
				restartProtocolStateMachine();
				break;
			}

			// timing trigger timing packet
			case 130:
			{
				dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
				if (dataBuffer == null)
					return false;

				// Timing packets need 7 bytes: sensor ID, edge flag and a 5-byte timestamp;
				// shorter ones are dropped.
				if (dataBuffer.length < 7)
				{
					restartProtocolStateMachine();
					break;
				}

				byte sensorID = dataBuffer[0];
				// An edge byte of 0 means the start edge; any other value is the other edge.
				boolean isStartEdge = (dataBuffer[1] == 0);
				// The 40-bit big-endian timestamp is built in a long; for example, bytes 01 00 00
				// 00 02 give 2^32 + 2 = 4294967298.
				long timestamp = ((long)(dataBuffer[2] & 0xFF) << 32) + ((long)(dataBuffer[3] & 0xFF) << 24) + ((dataBuffer[4] & 0xFF) << 16) + ((dataBuffer[5] & 0xFF) << 8) + (dataBuffer[6] & 0xFF);
				ThreadCallbackerMessage timingMessage = new ThreadCallbackerMessage(en_CallBackState.onTimingPacketArrived, new CTimingInfo(sensorID, isStartEdge, timestamp));
				addMessageToCallbackerThread(timingMessage);
				restartProtocolStateMachine();
				break;
			}

			// experiment ended
			case 121:
			{
				// The device reports the end of the run, so the data timeout is cancelled before
				// onRunEnded is queued.
				clear_readTimeOutWhileRunning();
				ThreadCallbackerMessage currentMsg = new ThreadCallbackerMessage(en_CallBackState.onRunEnded, null);
				addMessageToCallbackerThread(currentMsg);

				restartProtocolStateMachine();
				break;
			}

        	case 129:
			{
				// Reached only when opcode 7 carried a payload; that payload is read to keep the
				// stream aligned and then discarded.
				if (m_NextReadDataLength > 0)
				{
					dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
					if (dataBuffer == null)
						return false;
				}

				// Resets the byte counter and recomputes the expected packet count the same way
				// the run ack does, but leaves the record counter and queue as they are.
				dataArrivedCounter = 0;

				if((m_runMode == EnumRunMode.en_download || m_runMode == EnumRunMode.en_runOffline) && LabmatesHandler.getInstance().getConnectionType() != EnumConnectionType.eConnectedWithUsb)
				{
					m_experimentExpectedTotalPacketsAmount = (int) Math.ceil((double)m_CurrentRunTotalNumberOfSamplesPerSensor / SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT);
				}
				else
					m_experimentExpectedTotalPacketsAmount =  (int)Math.ceil((double)m_CurrentRunTotalNumberOfSamplesPerSensor/m_CurrentRunSamplesPerPacketPerSensor);

				notifyAckRecieved();
				restartProtocolStateMachine();
				break;
			}

			// mate button pressed or released
			case 132:
			{
				dataBuffer = inCyclicBuff.readData(m_NextReadDataLength);
				if (dataBuffer == null)
					return false;

				if (dataBuffer.length < 1)
				{
					restartProtocolStateMachine();
					break;
				}

				// A first byte of 1 means the button was pressed; any other value means it was
				// released.
				en_CallBackState buttonState = (dataBuffer[0] == 1) ? en_CallBackState.onMateButtonPressed : en_CallBackState.onMateButtonReleased;
				addMessageToCallbackerThread(new ThreadCallbackerMessage(buttonState, null));
				restartProtocolStateMachine();
				break;
			}
        	
        	default:
        		// Logs the unexpected state and restarts from preamble search, so parsing never
        		// stays stuck in an unknown state.
        		Log.e("ProtocolState", "LabMate protocol handler unhandled state recived - " + m_CommState);
        		restartProtocolStateMachine();
        		return true;
		}
		
		// Reached by the cases that end in break; data was consumed, so the caller may call again.
		return true;
	}
	
	/**
	 * Fills a TestLoggerIIResult from a fixed payload layout of 66 bytes that the caller has
	 * already checked. Multi-byte fields are big-endian: a 4-byte serial at 7, eight 16-bit port
	 * readings from 12, three 16-bit internal readings from 28, 32-bit values at 34 and 38, then
	 * two 12-byte blocks.
	 */
	private void testLoggerIIResHandler(byte[] dataPacket) 
	{
		TestLoggerIIResult result = new TestLoggerIIResult();

		boolean isInBootloader = dataPacket[0] == 0 ? false : true;
		result.setIsInBootloader(isInBootloader);

		byte firmwareMajorVersion = dataPacket[1];
		byte firmwareMinorVersion = dataPacket[2];
		result.setAppFwVersion(firmwareMajorVersion, firmwareMinorVersion);

		byte bootFirmwareMajorVersion = dataPacket[3];
		byte bootFirmwareMinorVersion = dataPacket[4];
		result.setBootFwVersion(bootFirmwareMajorVersion, bootFirmwareMinorVersion);

		byte HardwareMajorVersion = dataPacket[5];
		byte HardwareMinorVersion = dataPacket[6];
		result.setHwVersion(HardwareMajorVersion, HardwareMinorVersion);

		long dataBufferLong1 = dataPacket[7];
		long dataBufferLong2 = dataPacket[8];
		long dataBufferLong3 = dataPacket[9];
		long dataBufferLong4 = dataPacket[10];
		int serialNumber = (int)(((dataBufferLong1 & 0xFF) << 24) + ((dataBufferLong2 & 0xFF) << 16) + ((dataBufferLong3 & 0xFF) << 8) + (dataBufferLong4 & 0xFF));
		result.setSerialNumber(serialNumber);

		// Byte 11 is a bit mask: bits 0 to 3 give COM ports 4 down to 1, and bits 4 to 7 give
		// digital ports 4 down to 1.
		boolean isComPort_4_Ok = (((dataPacket[11]>>0) & 0x01) == 1 ) ? true : false;
		result.setIsComPort_4_Ok(isComPort_4_Ok);
		boolean isComPort_3_Ok = (((dataPacket[11]>>1) & 0x01) == 1) ? true : false;
		result.setIsComPort_3_Ok(isComPort_3_Ok);
		boolean isComPort_2_Ok = (((dataPacket[11]>>2) & 0x01) == 1) ? true : false;
		result.setIsComPort_2_Ok(isComPort_2_Ok);
		boolean isComPort_1_Ok = (((dataPacket[11]>>3) & 0x01) == 1) ? true : false;
		result.setIsComPort_1_Ok(isComPort_1_Ok);

		boolean isDigital_4_Ok = (((dataPacket[11]>>4) & 0x01) == 1) ? true : false;
		result.setIsDigital_4_Ok(isDigital_4_Ok);
		boolean isDigital_3_Ok = (((dataPacket[11]>>5) & 0x01) == 1) ? true : false;
		result.setIsDigital_3_Ok(isDigital_3_Ok);
		boolean isDigital_2_Ok = (((dataPacket[11]>>6) & 0x01) == 1) ? true : false;
		result.setIsDigital_2_Ok(isDigital_2_Ok);
		boolean isDigital_1_Ok = (((dataPacket[11]>>7) & 0x01) == 1) ? true : false;
		result.setIsDigital_1_Ok(isDigital_1_Ok);

		// Each ADC reading is a big-endian pair; bytes 0x01 0x2C give 300.
		int port_4_adcValue = ((int)(dataPacket[12] & 0xFF) << 8) + ((int)(dataPacket[13] & 0xFF));
		result.setPort_4_Analog_1_ADC(port_4_adcValue);
		port_4_adcValue = ((int)(dataPacket[14] & 0xFF) << 8) + ((int)(dataPacket[15] & 0xFF));
		result.setPort_4_Analog_2_ADC(port_4_adcValue);

		port_4_adcValue = ((int)(dataPacket[16] & 0xFF) << 8) + ((int)(dataPacket[17] & 0xFF));
		result.setPort_3_Analog_1_ADC(port_4_adcValue);
		port_4_adcValue = ((int)(dataPacket[18] & 0xFF) << 8) + ((int)(dataPacket[19] & 0xFF));
		result.setPort_3_Analog_2_ADC(port_4_adcValue);

		port_4_adcValue = ((int)(dataPacket[20] & 0xFF) << 8) + ((int)(dataPacket[21] & 0xFF));
		result.setPort_2_Analog_1_ADC(port_4_adcValue);
		port_4_adcValue = ((int)(dataPacket[22] & 0xFF) << 8) + ((int)(dataPacket[23] & 0xFF));
		result.setPort_2_Analog_2_ADC(port_4_adcValue);

		port_4_adcValue = ((int)(dataPacket[24] & 0xFF) << 8) + ((int)(dataPacket[25] & 0xFF));
		result.setPort_1_Analog_1_ADC(port_4_adcValue);
		port_4_adcValue = ((int)(dataPacket[26] & 0xFF) << 8) + ((int)(dataPacket[27] & 0xFF));
		result.setPort_1_Analog_2_ADC(port_4_adcValue);


		// internal sensors
		int temperatureValue = ((int)(dataPacket[28] & 0xFF) << 8) + ((int)(dataPacket[29] & 0xFF));
		result.setTemperature(temperatureValue);

		temperatureValue = ((int)(dataPacket[30] & 0xFF) << 8) + ((int)(dataPacket[31] & 0xFF));
		result.setHumidity(temperatureValue);

		temperatureValue = ((int)(dataPacket[32] & 0xFF) << 8) + ((int)(dataPacket[33] & 0xFF));
		result.setLight(temperatureValue);

		int pressureValue = ((int)(dataPacket[34] & 0xFF) << 24) + ((int)(dataPacket[35] & 0xFF) << 16) + ((int)(dataPacket[36] & 0xFF) << 8) + ((int)(dataPacket[37] & 0xFF));
		result.setPressure(pressureValue);

		int flashWriteRead = ((int)(dataPacket[38] & 0xFF) << 24) + ((int)(dataPacket[39] & 0xFF) << 16) + ((int)(dataPacket[40] & 0xFF) << 8) + ((int)(dataPacket[41] & 0xFF));
		result.setResult(flashWriteRead);

		// logger uid
		byte[] uid = result.getUID();
		// The 12-byte UID and the 12 spare bytes are copied into the arrays the result object
		// returns.
		System.arraycopy(dataPacket, 42, uid, 0, 12);
		byte[] spare = result.getSpare();
		System.arraycopy(dataPacket, 54, spare , 0, 12);

		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onTestLoggerIIEnded, result ));
	}

	/**
	 * Maps an opcode to the state that reads its payload. Negative cases are opcodes at or above
	 * 0x80 read as signed bytes, so -16 is 0xF0. m_NextReadDataLength already holds the payload
	 * length when this runs.
	 */
	private void handleOpCodeState(byte opCode)
	{
		switch(opCode)
		{
			case 4:		// status response
				setProtocolState(112);
				break;

			case 8:		// hello response
				setProtocolState(111);
				break;
			
			case -16:
				setProtocolState(123);
				break;

			case -14:
				setProtocolState(124);
				break;
				
        	case -13:	// firmware data packet acknowledge
        		setProtocolState(125);
        		break;
        		
        	case -12:	// program verification after burn
        		setProtocolState(126);
        		break;
        		
        	case 6:		// sensor range acknowledge
				setProtocolState(122);
				break;
			
			case 112:	// logger lock acknowledge
				setProtocolState(135);
				break;
				
			case 7:
                // Opcode 7 with no payload is a plain acknowledgement handled here; with a
                // payload, state 129 reads it.
                if (m_NextReadDataLength == 0)
                {
                	notifyAckRecieved();
    				restartProtocolStateMachine();					
                }
                	
                else
                {
    				setProtocolState(129);
                }
				break;
			
			/*************   Run ACkS    ********************/				
			case 1:
				setProtocolState(113);
				break;
				
			/*************   Stop ACkS    ********************/
			case 2:
				setProtocolState(116);
				break;

			case 21:
				setProtocolState(117);
				break;

			case 18:	// download header
				setProtocolState(120);
				break;	
			
			case 20:	// logger is shutting down
				setProtocolState(118);
				break;
				
			case 9:		// data packet
				setProtocolState(114);
				break;
				
			case 22:	// experiment ended
				setProtocolState(121);
				break;

			case 11:
				setProtocolState(119);
				break;

			case 80:
				setProtocolState(133);
				break;

			case -11:	// entered DFU mode
				setProtocolState(127);
				break;

			case 3:		// jump from boot to app acknowledge
				setProtocolState(128);
				break;

			case 12:	// timing trigger run acknowledge
				setProtocolState(131);
				break;

			case 13:	// timing trigger timing packet
	    		setProtocolState(130);
				break;

			case 82:	// mate button pressed or released
				setProtocolState(132);
				break;

			case 96:	// test logger II response
				setProtocolState(134);
				break;

			// An unknown opcode is acknowledged and its payload is not read, so those bytes are
			// later skipped by the preamble search.
			default:
				notifyAckRecieved();
				this.restartProtocolStateMachine();
		} 
	}
	
	/**
	 * Back to preamble search with a one-byte read.
	 */
	void restartProtocolStateMachine()
	{
		m_NextReadDataLength = 1;
	    setProtocolState(100);
	}

	private void setProtocolState(int protocolState)
	{
		m_CommState = protocolState;
		
	}
	
	/**
	 * Reads one byte at a time until 0x3D followed by 0xB7 is seen, or the buffer runs dry. A 0x3D
	 * right after a 0x3D keeps the first flag, so 3D 3D B7 is found. Returns false when bytes run
	 * out, keeping the flag for the next call.
	 */
	private boolean findNextMessagePreamble(CCyclicBuffer cyclicBuff)
	{
		byte dataBuffer[];
		boolean findNextPacket = false;
		
		while(findNextPacket == false)
        {
        	dataBuffer = cyclicBuff.readData(1);
        	if(dataBuffer == null)
            	break;
            
            else if(m_Received1stPReamble == false)
            {
            	if(dataBuffer[0] == (byte)0x3D)
                	m_Received1stPReamble = true; 
                continue;
            }
            
            else if(m_Received1stPReamble == true)
            {
            	if(dataBuffer[0] == (byte)0xB7)
                {
                	m_Received1stPReamble = false;
                	findNextPacket = true;
                }
            	
            	else if(dataBuffer[0] == (byte)0x3D)
                	m_Received1stPReamble = true;
            	
            	else
            		m_Received1stPReamble = false;
            }
        }
		return findNextPacket;
	}
	
	
	/**
	 * Returns false when no callbacker thread exists, so the message is dropped. Reading the field
	 * once into a local means a stop on another thread between the check and the call cannot cause
	 * a null dereference.
	 */
	boolean addMessageToCallbackerThread(ThreadCallbackerMessage msg)
	{
		Thread_callBacker callBacker = m_Thread_CallBacker;
		if(callBacker != null)
		{
			return callBacker.addMessage(msg);
		}

		return false;
	}

	/**
	 * Decodes a hello payload of at least 16 bytes into a handshake, stores it as the latest one,
	 * and queues it for the logger.
	 */
	private void helloResHandler(byte[] data)
	{
		final CDeviceHandShake currentHandShake = new CDeviceHandShake();

		currentHandShake.setIsInBootloaderMode((data[0] == 0) ? false : true);

		short firmwareMajorVersion = data[1];
		short firmwareMinorVersion = data[2];
		currentHandShake.setFirmWareVersion(firmwareMajorVersion, firmwareMinorVersion);

		short bootFirmwareMajorVersion = data[3];
		short bootFirmwareMinorVersion = data[4];
		currentHandShake.setBootVersion(bootFirmwareMajorVersion, bootFirmwareMinorVersion);

		short HardwareMajorVersion = data[5];
		short HardwareMinorVersion = data[6];
		currentHandShake.setHardWareVersion(HardwareMajorVersion, HardwareMinorVersion);

		long dataBufferLong1 = data[7];
		long dataBufferLong2 = data[8];
		long dataBufferLong3 = data[9];
		long dataBufferLong4 = data[10];
		int serialNumber = (int)(((dataBufferLong1 & 0xFF) << 24) + ((dataBufferLong2 & 0xFF) << 16) + ((dataBufferLong3 & 0xFF) << 8) + (dataBufferLong4 & 0xFF));
		currentHandShake.setSerialNumber(serialNumber);

		// Each error value keeps only the low 4 bits of its first byte, giving a 12-bit value;
		// 0xF1 0x02 gives 0x102 = 258.
		int errorValueI2c = ((int)(data[11] & 0xF) << 8) + ((int)(data[12] & 0xFF));
		int errorValueAdc = ((int)(data[13] & 0xF) << 8) + ((int)(data[14] & 0xFF));
		currentHandShake.setErrorValue(errorValueI2c, errorValueAdc);

		long lockInfoMaybe = ((long)(data[15] & 0xFF));
		// The logger counts as locked only when byte 15 equals 0xC9 exactly.
		boolean isLocked = (lockInfoMaybe == 0xC9) ? true : false;
		currentHandShake.setIsLocked(isLocked);

		mLastDeviceHandShake = currentHandShake;
		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onHandShakeArrived, currentHandShake));
	}

	/**
	 * Decodes a download header of at least 17 bytes; shorter payloads are ignored and no callback
	 * is posted. It also copies the sampling rate and sample totals into the current-run fields
	 * used to convert and count the data that follows.
	 */
	private void downloadResHandler(byte[] dataBuffer, int dataLength)
	{
		if (dataBuffer.length < 17)
			return;
		
		long totalNumberOfSamplePerChannel = ((int)(dataBuffer[4] & 0xFF) << 24) + ((int)(dataBuffer[5] & 0xFF) << 16) + ((int)(dataBuffer[6] & 0xFF) << 8) + ((int)(dataBuffer[7] & 0xFF));
		mDeviceDownloadHeader.mTheoreticalTotalNumOfSamplesPerChannel = (int)totalNumberOfSamplePerChannel;
		
		int rateUnit = (int)(dataBuffer[8] & 0xFF);
		mDeviceDownloadHeader.mSamplingRate.unit = EnumSamplingRateUnit.toEnum(rateUnit);
		// Samples per unit is a 24-bit big-endian value in bytes 9 to 11.
		mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit = ((int)(dataBuffer[9] & 0xFF) << 16) + ((int)(dataBuffer[10] & 0xFF) << 8) + ((int)(dataBuffer[11] & 0xFF));
		m_CurrentRunSamplesPerUnit = mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit;
		m_CurrentRunRateUnit = mDeviceDownloadHeader.mSamplingRate.unit.getVal();
		
		totalNumberOfSamplePerChannel = ((int)(dataBuffer[12] & 0xFF) << 24) + ((int)(dataBuffer[13] & 0xFF) << 16) + ((int)(dataBuffer[14] & 0xFF) << 8) + ((int)(dataBuffer[15] & 0xFF));
		mDeviceDownloadHeader.mActualTotalNumOfSamplesPerChannel = (int)totalNumberOfSamplePerChannel;

		// The actual sample count, not the theoretical one, becomes the run total used for the
		// expected packet count.
		m_CurrentRunTotalNumberOfSamplesPerSensor = (int)totalNumberOfSamplePerChannel;
		
		// The channel count in byte 16 is capped by the 2-byte sensor IDs actually present: a
		// 23-byte payload allows at most (23 - 17) / 2 = 3.
		m_CurrentRunTotalNumberOfChannels = Math.min(dataBuffer[16], (dataBuffer.length - 17) / 2);
		mDeviceDownloadHeader.removeAllConnectedSensorsFromList();
		clearSubChannelsCount();
		for(int i = 0; i < m_CurrentRunTotalNumberOfChannels; i++)
		{
			int sensorID = ((int)(dataBuffer[17+i*2] & 0xFF) << 8) + ((int)(dataBuffer[17+i*2+1] & 0xFF));
			EnumSensorType sensorType = LabmatesHandler.getSensorType(EnumSensors.toEnum(sensorID));

			if(sensorType == EnumSensorType.serial)
			{
				// Serial sensors get a virtual ID: the high byte is kept, the low 2 bits are the
				// channel index, and bits 6 and 7 shifted right by 2 give an offset scaled by 10.
				// For example, 0x1241 gives 0x1200 + 1 + 16 × 10 = 4769.
				int serialPortSensorID = sensorID & 0xFF00;
				int serialChannelIndex = sensorID & 0x3;
				int serialChannelOffset = (sensorID & 0xC0) >> 2;
				int serialPortSensorVirtualID = getSerialSensorVirtualId(serialPortSensorID, serialChannelIndex, serialChannelOffset);

				sensorID = serialPortSensorVirtualID;
			}
			// Each downloaded channel counts as exactly one sub-channel.
			m_CurrentRunTotalNumberOfSubChannels++;

			// Channels are numbered from 1 with gain 1.0 and offset 0.
			mDeviceDownloadHeader.addConnectedSensor(i+1, sensorID, sensorType.getVal(), 1.0f, 0);
		}
		
		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onDownloadHeaderArrived, mDeviceDownloadHeader));		
	}

	private void clearSubChannelsCount()
	{
		m_CurrentRunTotalNumberOfSubChannels = 0;
	}
	
	/**
	 * Parses a status payload of at least 15 bytes. The sensor list is rebuilt only when the
	 * payload's CRC32 differs from the stored status; otherwise the previous status object is
	 * published and posted again.
	 */
	private void statusResHandler(byte[] data, int dataLength)
	{
		if (data.length < 15)
			return;

		int dataBufferCRC32;
		dataBufferCRC32 = Utils.calculate_crc32(data);
		
		if( (mDeviceStatus == null) || (dataBufferCRC32 != mDeviceStatus.getStatusCrc()) )
		{
			// Byte 1 is the extra data size; bytes 2 to 4 and 6 to 8 are 24-bit big-endian setup
			// values, and byte 9 is passed to the status as it is.
			byte extraDataSize = data[1];
			int setupValueI2C = ((int)(data[2] & 0xFF) << 16) + ((int)(data[3] & 0xFF) << 8) + ((int)(data[4] & 0xFF));
			int setupValueAdc = ((int)(data[6] & 0xFF) << 16) + ((int)(data[7] & 0xFF) << 8) + ((int)(data[8] & 0xFF));

			CDeviceStatus currentDeviceStatus = new CDeviceStatus(dataBufferCRC32, data[9], extraDataSize, setupValueI2C, setupValueAdc);

			// Sensor entries are 6 bytes each after byte 15; the count in byte 14 is capped by the
			// entries present. Each entry holds the channel index, a 16-bit ID, and gain and
			// offset bytes at entry offsets 4 and 5.
			int amountOfSensors = Math.min(data[14], (data.length - 15) / 6);

			for(int i=0; i<amountOfSensors; ++i)
			{
				byte channelIndex = data[15+i*6];
				int sensorID = ((int)(data[16+i*6] & 0xFF) << 8) + ((int)(data[17+i*6] & 0xFF));

				SensorParameters sensorParameters = LabmatesHandler.getSensorInfo(sensorID);
				// A sensor ID with no known parameters is skipped.
				if(sensorParameters == null)
					continue;
				Log.d("_STATUS_", sensorParameters.getSensorName() + " ID: " + sensorParameters.getSensorID().getVal());
				float calibrationGain = getCalibrationGain(data[19+i*6]);
				int calibrationOffset = getCalibrationOffset(data[20+i*6]);
				Log.d("_STATUS_", sensorParameters.getSensorName() + " ID: " + sensorParameters.getSensorID());

				// sensor made of sub channels
				if(sensorParameters.getSensorType() == 4)
				{
					// A displayed sub-channel is added directly; a hidden one is added only if a
					// displayed pair with the same sensor ID exists.
					for(SensorSubChannelParameters subChannel : sensorParameters.getSubChannels())
					{
						if (subChannel.getIsSensorDisplayed())
						{
							Log.d("_STATUS_", sensorParameters.getSensorName() + " ID: " + subChannel.getSensorId());
							currentDeviceStatus.addConnectedSensor(mDeviceStatus, channelIndex, subChannel.getSensorId(),
									CSensorsInfo.getSensorInfo((subChannel.getSensorId())).getSensorType(),
									calibrationGain, calibrationOffset, subChannel.getSubChannelNumber());
						}
						else
						{
							for(SensorPairsParameters pair : sensorParameters.getPairs())
							{
								if((subChannel.getSensorId() == pair.getSensorId()) && pair.getIsSensorDisplayed())
								{
									currentDeviceStatus.addConnectedSensor(mDeviceStatus, channelIndex, subChannel.getSensorId(),
											CSensorsInfo.getSensorInfo((subChannel.getSensorId())).getSensorType(),
											calibrationGain, calibrationOffset, subChannel.getSubChannelNumber());

									break;
								}
							}
						}
					}
				}
				else
				{
					// The previous status is passed in with each added sensor.
					currentDeviceStatus.addConnectedSensor(mDeviceStatus, channelIndex, sensorID, sensorParameters.getSensorType(), calibrationGain, calibrationOffset, 0);
				}
			}

			mDeviceStatus = currentDeviceStatus;
		}
		// Published on every status, whether rebuilt or not, so the preferences always hold the
		// current list.
		ChannelsPreferences.getInstance().setConnectedSensorsList(mDeviceStatus.getConnectedSensorList());

		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onStatusArrived, mDeviceStatus));
	}

	private void setSensorRangeResHandler()
	{
		addMessageToCallbackerThread(new ThreadCallbackerMessage(en_CallBackState.onsetSensorRangeArrived, null));
	}
	
	private void setLockResHandler()
	{
		ThreadCallbackerMessage msg = new ThreadCallbackerMessage(en_CallBackState.onLoggerLockAck, null);
		addMessageToCallbackerThread(msg);
	}
	
	/**
	 * Handles one packet of sample bytes. It cancels the timeout, converts the bytes into one
	 * record per sample, queues the record, then either signals completion or restarts the
	 * timeout. Packets arriving after the expected count is reached trigger a stop and are
	 * discarded, except in snapshot mode.
	 */
	private void  dataPacketHandler(byte[] dataBuffer, int dataLength)
	{
		if(dataLength > 0)
		{
			clear_readTimeOutWhileRunning();
			if(m_ExperimentDataHolder.isAllExpDataArrived() && m_runMode != EnumRunMode.en_snapshot)
			{
				LabmatesHandler.getInstance().sendStop();
				return;
			}
			boolean isFirstPacket = (dataArrivedCounter == 0) ? true : false;
			ArrayList<float[]> packetData;
			packetData = rawDataToValue(dataBuffer, dataLength, m_NumberOfBytesPerSample, isFirstPacket, m_CurrentRunTotalNumberOfChannels, m_CurrentRunTotalNumberOfSubChannels);

			m_ExperimentDataHolder.addRecord(packetData);
			
			if(m_ExperimentDataHolder.isAllExpDataArrived())
			{
				//on Experiment finished
				if (m_runMode == EnumRunMode.en_runSemiOffline)
				{
					// Called on the parsing thread, before the final onDataArrived is queued.
					mLoggerInterface.onExperimentTransferEnded();
				}
				// The message data is the samples per sensor in this packet: 120 bytes with 3
				// sub-channels at 2 bytes gives 20.
				ThreadCallbackerMessage runEndedMessage = new ThreadCallbackerMessage(en_CallBackState.onDataArrived, dataLength/(m_NumberOfBytesPerSample*m_CurrentRunTotalNumberOfSubChannels));
				addMessageToCallbackerThread(runEndedMessage);
					
			}
			else
			{
				// regular data arrived packet handling
				if (m_runMode == EnumRunMode.en_runNormal || m_runMode == EnumRunMode.en_snapshot || m_runMode == EnumRunMode.en_runOnlyInternal)
				{
					ThreadCallbackerMessage runEndedMessage = new ThreadCallbackerMessage(en_CallBackState.onDataArrived, dataLength/(m_NumberOfBytesPerSample*m_CurrentRunTotalNumberOfSubChannels));
					addMessageToCallbackerThread(runEndedMessage);
				}
				start_readTimeOutWhileRunning();
			}
		}
	}
	
	/**
	 * Releases a permit only when none is available, so this method never raises the count above
	 * one.
	 */
	private void notifyAckRecieved()
	{
		if(semaphore_cmdAck.availablePermits() == 0)
			semaphore_cmdAck.release();
	}
	
	/**
	 * Returns the two bytes as an unsigned big-endian value from 0 to 65535.
	 */
	long sampleToValue16bit_UV(byte bigDigit, byte littleDigit)
    {
        int value;
        value = ((int)(bigDigit & 0xFF) << 8) + ((int)(littleDigit & 0xFF));  
        
        if (value < 0)
        	Log.d("___UVI___", "unsignedValue: " + value);
        
        return value;
    }
	
	void sendCallBack_firmwareUpdateStarted(int fwSize)
	{
		// isUpdatingFirmware is set before the started message is queued and cleared again by
		// sendCallBack_firmwareUpdateFinished.
		isUpdatingFirmware = true;
		ThreadCallbackerMessage fwUpdateStartedMessage = new ThreadCallbackerMessage(en_CallBackState.onFirmwareUpdateStarted, fwSize);
		addMessageToCallbackerThread(fwUpdateStartedMessage);
	}
	
	void sendCallBack_firmwareUpdateProgress(int progress)
	{
		ThreadCallbackerMessage fwUpdateProgressMessage = new ThreadCallbackerMessage(en_CallBackState.onFirmwareUpdateProgress, progress);
		addMessageToCallbackerThread(fwUpdateProgressMessage);
	}
	
	void sendCallBack_firmwareUpdateFinished(boolean bIsFwBurnedCorrectly)
	{
		isUpdatingFirmware = false;
		ThreadCallbackerMessage fwUpdateFinishedMessage = new ThreadCallbackerMessage(en_CallBackState.onFirmwareUpdateFinished, bIsFwBurnedCorrectly);
		addMessageToCallbackerThread(fwUpdateFinishedMessage);
	}

	void sendCallBack_enterDfuModeAcked()
	{
		ThreadCallbackerMessage fwUpdateFinishedMessage = new ThreadCallbackerMessage(en_CallBackState.onEnterDfuAck, null);
		addMessageToCallbackerThread(fwUpdateFinishedMessage);
	}

	void sendCallBack_jumpFromBootToAppAcked()
	{
		ThreadCallbackerMessage msg = new ThreadCallbackerMessage(en_CallBackState.onJumpFromBootToAppAck, null);
		addMessageToCallbackerThread(msg);
	}

	
	/*******************************************************************************************************/
	
	void onComFailed(EnumCommFailedReason msg)
	{
		// Cancels the data timeout so a failure reported here is not followed by a timeout
		// failure.
		clear_readTimeOutWhileRunning();
		addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, msg));
	}

	/**
	 * Converts packet bytes into one float per result per sample. Each sample passes through raw
	 * decoding, factory calibration and user calibration, then is written into the converter's
	 * view table. When a full record of all sub-channels is in, the converter computes the views
	 * and each result's value is copied to position j of its buffer.
	 */
	ArrayList<float[]> rawDataToValue(byte[] dataPacket, int dataPacketLength, int NumberOfBytesPerSensor, boolean firstPacket, int numberOfChannels, int numberOfSubChannels)
	{
		float sampledValue, sampledAndCalibrated, processedValue;
		float[] nextSubBuffer;

		CBlackBoxDataConverter converter = CBlackBoxDataConverter.getInstance();

		if (firstPacket)
		{
			// set logger color for general measure
			converter.activateGeneralMeasuringLedSequence(numberOfChannels > 1, m_ExperimentResultsOrder);
		}

		// dataArrivedCounter carries byte positions across packets: with 3 sub-channels of 2 bytes
		// a record is 6 bytes, and a counter of 14 gives packetOffset 2 and recordOffset (14 % 6)
		// / 2 = 1, so parsing resumes at the second sub-channel.
		int singleRecordLength = (numberOfSubChannels*NumberOfBytesPerSensor);
		int amountOfRecordsInPacket = dataPacketLength/singleRecordLength;
		int packetOffset = dataArrivedCounter/singleRecordLength;
		int recordOffset = (dataArrivedCounter%singleRecordLength)/NumberOfBytesPerSensor;
		
		ArrayList<float[]> convertedDataPacket = getDataBuffersForPacket(m_ExperimentResultsOrder.size(), amountOfRecordsInPacket);
		int sensorDataOffset;

		// i walks the bytes, j counts completed records in this packet, and k is the sub-channel
		// index inside the current record.
		for(int i = 0, j = 0, k = recordOffset; i < dataPacketLength; i += NumberOfBytesPerSensor)
		{
			// Getting next sensor info
			CLabMateManager.SubChannelToSample currentSubChannelInfo = m_RunningSubChannels.get(k);

			Log.d("___EN_CO2_NDIR___", "[RAW_DATA]: dataPacket[i] = " + (int)dataPacket[i] + " dataPacket[i+1] = " + (int)dataPacket[i + 1]);
			// Each sample is decoded from two bytes, so NumberOfBytesPerSensor must be at least 2.
			sampledValue = getSampledValue(k, dataPacket[i], dataPacket[i + 1]);
			Log.d("___EN_CO2_NDIR___ 1", "[SAMPLED VALUE]:  " + sampledValue);

			sampledAndCalibrated = addFactoryGainAndOffset(currentSubChannelInfo.getConnectedSensorInfo(), sampledValue);
			Log.d("___EN_CO2_NDIR___ 2", "[SAMPLED VALUE]:  " + sampledAndCalibrated);

			processedValue = addUserGainAndOffset(currentSubChannelInfo.getConnectedSensorInfo(), sampledAndCalibrated);
			Log.d("___EN_CO2_NDIR___ 3", "[SAMPLED VALUE]:  " + processedValue);

			// Slot 9 of the sub-channel's view row receives the calibrated value and slot 10 its
			// filtered value, both before the views are computed.
			sensorDataOffset = 9;
			converter.m_SensorSubChannelsConvertedDataViews[currentSubChannelInfo.getChannelNumber()][currentSubChannelInfo.getSubChannelNumber()][sensorDataOffset] = processedValue;
			converter.m_SensorSubChannelsConvertedDataViews[currentSubChannelInfo.getChannelNumber()][currentSubChannelInfo.getSubChannelNumber()][sensorDataOffset + 1] = (float)currentSubChannelInfo.filterData(processedValue);

			Log.d("___EN_CO2_NDIR___ 3", "[SAMPLED VALUE]:  " + converter.m_SensorSubChannelsConvertedDataViews[currentSubChannelInfo.getChannelNumber()][currentSubChannelInfo.getSubChannelNumber()][sensorDataOffset + 1]);

			dataArrivedCounter += NumberOfBytesPerSensor;

			// True when the counter reaches a multiple of the record length, so one full sample
			// for every sub-channel has been written.
			if((dataArrivedCounter%singleRecordLength)/NumberOfBytesPerSensor == 0)
			{
				// initiate all data views of all sensors subchannels
				converter.convertSampledValuesToViews(m_ExperimentResultsOrder, getAmountOfSamplesPerSecond(m_CurrentRunRateUnit, m_CurrentRunSamplesPerUnit), packetOffset + j, m_CheckResultBoundaries);

				for(int index = 0; index < m_ExperimentResultsOrder.size(); ++index)
				{
					if(m_ExperimentResultsOrder.get(index).isInternalSensor() == true)
					{
						// Internal sensors are handed the whole packet's record count once, at the
						// first record, instead of one value per record.
						if(j == 0)
							CInternalSensors.getInstance().addInternalSensorDataView(m_ExperimentResultsOrder.get(index).getSensorId(), amountOfRecordsInPacket, convertedDataPacket.get(index), m_ExperimentResultsOrder.get(index).getViewNumber());
					} else
					{
						nextSubBuffer = convertedDataPacket.get(index);
						nextSubBuffer[j] = converter.m_SensorSubChannelsConvertedDataViews
								[m_ExperimentResultsOrder.get(index).getChannelNumber()]
								[m_ExperimentResultsOrder.get(index).getSubChannelNumber()]
								[m_ExperimentResultsOrder.get(index).getConnectedSensorInfo().getSensorInfo().getViewByIndex(m_ExperimentResultsOrder.get(index).getViewNumber()).getViewNumber()];
					}
				}
				j++;
			}
			// Recomputes the next sub-channel from the counter, wrapping to 0 after the last one.
			k = (dataArrivedCounter%singleRecordLength)/NumberOfBytesPerSensor;
		}

		return convertedDataPacket;
	}
	
	/**
	 * Applies the sensor's factory gain and offset (value × a + b) only when its sensor info uses
	 * logger calibration values; with null parameters the value passes unchanged.
	 */
	private float addFactoryGainAndOffset(ConnectedSensorParameters connectedSensorParameters, float sampledValue)
	{
		if(connectedSensorParameters != null)
		{
			if (connectedSensorParameters.getSensorInfo().isUsingLoggerCalibrationValues())			// sensor has a factory calibration values
			{
				float a = connectedSensorParameters.getCalibrationGain();
				float b = connectedSensorParameters.getCalibrationOffset();

				return ( (sampledValue * a) + b);
			}
			else
				return sampledValue;
		}
		
		return sampledValue;
	}

	/**
	 * Chooses the decoding for a sub-channel's two bytes. The MATE_UVI sensor uses the unsigned
	 * 16-bit path; sensor types 3 and 1, or sensors flagged as 16-bit, use 16 bits; anything else
	 * uses 12 bits.
	 */
	private float getSampledValue(int subChannelIndex, byte dataPacketByteOne, byte dataPacketByteTwo)
	{
		ConnectedSensorParameters connectedSensorParameters = m_RunningSubChannels.get(subChannelIndex).getConnectedSensorInfo();
		int sensorType = m_RunningSubChannels.get(subChannelIndex).getSensorType();

		if (connectedSensorParameters == null)
		{
			// With null parameters only the sensor type decides, since the parameter check in this
			// condition is false here.
			if ((sensorType == 3) || (sensorType == 1) || ((connectedSensorParameters != null) && (EnumSensors.isSensorUsing16bitData(connectedSensorParameters.getUserSensorId()))))
			{
				return sampleToValue16bit(dataPacketByteOne, dataPacketByteTwo);
			}
			else
			{
				return sampleToValue12bit(dataPacketByteOne, dataPacketByteTwo);
			}
		}

		EnumSensors userSensorID = connectedSensorParameters.getUserSensorId();

		if (userSensorID.getVal() == EnumSensors.MATE_UVI.getVal())
			return sampleToValue16bit_UV(dataPacketByteOne, dataPacketByteTwo);

		if ((sensorType == 3) || (sensorType == 1) || ((connectedSensorParameters != null) && (EnumSensors.isSensorUsing16bitData(connectedSensorParameters.getUserSensorId()))))
		{
			return sampleToValue16bit(dataPacketByteOne, dataPacketByteTwo);
		}
		else
		{
			return sampleToValue12bit(dataPacketByteOne, dataPacketByteTwo);
		}
	}
	
	/**
	 * Applies the user calibration (value × A + B) when calibration data exists. Oxygen 25
	 * percent, drop counter, rotary motion and smart pulley sensors, and sensors on an ISE
	 * adapter, are always returned unchanged.
	 */
	private float addUserGainAndOffset(ConnectedSensorParameters connectedSensorParameters, float sampledValue)
	{
		if(connectedSensorParameters != null)
		{
		    EnumSensors userSensorID = connectedSensorParameters.getUserSensorId();

		    if ((connectedSensorParameters != null) && (userSensorID != EnumSensors.EN_OXYGEN_DO2_25_PERCENT) && (userSensorID != EnumSensors.EN_OXYGEN_DO2_25_PERCENT_NEW) && (connectedSensorParameters != null) && (userSensorID != EnumSensors.EN_OXYGEN_DO2_25_PERCENT_NEW) && (userSensorID != EnumSensors.DT_DROP_COUNTER) && (userSensorID != EnumSensors.EN_DT_DROP_COUNTER) && (userSensorID != EnumSensors.DT_ROTARY_MOTION) && (userSensorID != EnumSensors.EN_DT_ROTARY_MOTION) && (userSensorID != EnumSensors.DT_SMART_PULLEY) && (userSensorID != EnumSensors.EN_SMARTPULLY) && (userSensorID != EnumSensors.DT_SMART_PULLEY) && (userSensorID != EnumSensors.EN_DT_SMART_PULLEY) && (!connectedSensorParameters.isUsingISEAdapter()))		// user calibration
            {
		        CalibrationData calibrationData = connectedSensorParameters.getCalibrationData();
		        if (calibrationData != null)
                {
                    return (float)((sampledValue * calibrationData.getUserCalibrationPointA())+ calibrationData.getUserCalibrationPointB());
                }
            }
		}
        return sampledValue;
	}
	
	void goodByeSentCallBack()
	{
		ThreadCallbackerMessage currentMsg = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onGoodByeSent, null);
		addMessageToCallbackerThread(currentMsg);
	}
	
	
	/*************************  ExperimentDataHolder Class  ***********************************************/
	private class ExperimentDataHolder
	{
		/**
		 * Records waiting for the callbacker thread, shared by the parsing thread that adds and
		 * the callbacker that polls; LinkedBlockingQueue makes this handover thread-safe.
		 */
		private LinkedBlockingQueue<ArrayList<float[]>> m_ExperimentDataQueue;
		/**
		 * Records added since the last clear, compared with the expected packet count to decide
		 * completion.
		 */
		private int m_RecordAddedCounter;
		private boolean m_experimentOk;
		
		private ExperimentDataHolder()
		{
			m_ExperimentDataQueue = new LinkedBlockingQueue<>();
			m_RecordAddedCounter = 0;
			m_experimentOk = true;
		}
		
		/**
		 * Restarts the completion count and ok flag but leaves queued records in place.
		 */
		private void clear()
		{
			m_experimentOk = true;
			m_RecordAddedCounter = 0;
		}
		
		/**
		 * Drops every undelivered record and cancels the data timeout.
		 */
		void stopSendingDataAndClearDataQ()
		{
			m_ExperimentDataQueue.clear();
			clear_readTimeOutWhileRunning();
		}
		
		void addRecord(ArrayList<float[]> expDataSubBuffers)
		{
			m_ExperimentDataQueue.add(expDataSubBuffers);
			m_RecordAddedCounter++;
		}
		
		ArrayList<float[]> pollFirstRecord()
		{
			if(m_ExperimentDataQueue != null)
			{
				return m_ExperimentDataQueue.poll();
			}
			else
				return null;
		}
		
		int getAvailableRecordsAmount()
		{
			return m_ExperimentDataQueue.size();
		}
		
		/**
		 * Complete only when a non-zero expected count equals the records added; records still
		 * queued do not matter here.
		 */
		boolean isAllExpDataArrived()
		{			
			if(m_experimentExpectedTotalPacketsAmount == 0 || m_experimentExpectedTotalPacketsAmount != m_RecordAddedCounter)
				return false;
			else
				return true;
		}

		boolean isAllExpDataArrivedAndSent()
		{
			// As in isAllExpDataArrived, zero expected packets (a continuous run) is never
			// complete.
			if(m_experimentExpectedTotalPacketsAmount != 0 && m_experimentExpectedTotalPacketsAmount == m_RecordAddedCounter && getAvailableRecordsAmount() == 0)
				return true;
			else
				return false;
		}
		
		boolean isExperimentOk()
		{
			return m_experimentOk;
		}

		void setExperimentOk(boolean isExpOk)
		{
			m_experimentOk = isExpOk;
		}
	}

	/**
	 * Trigger runs skip the data timeout and the running flag at the run ack.
	 */
	boolean isTriggerRun()
	{
		return m_IsTriggerModeRun;
	}

	/**
	 * Set by the run ack and cleared by the stop ack and handleExperimentEnded.
	 */
	private boolean isExpRunning =false;

	private void clear_readTimeOutWhileRunning()
	{
		// Cancels a pending timeout; a timeout that has already been delivered is not undone.
		mHandler.removeMessages(MSG_DATA_PACKET_TIMEOUT);
	}


	private void start_readTimeOutWhileRunning()
	{
		// Removing first leaves at most one pending timeout, so each data packet pushes the
		// deadline back by the full delay.
		mHandler.removeMessages(MSG_DATA_PACKET_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_DATA_PACKET_TIMEOUT, m_runPacketTimeOutDelay);
	}

	boolean getIsExpRunning()
	{
		return isExpRunning;
	}

    void setExpRunning(boolean isExpRunning)
    {
        this.isExpRunning = isExpRunning;
    }

	/*********************   Utils  **************************/
	private void onDownloadEnded()
	{
		// Tells the logger the download ended, then starts the status timer with an argument of 1.
		mLoggerInterface.onDownloadEnded();
		LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
	}
	/**
	 * Returns 0 until a handshake has been stored, because reading from a null handshake throws
	 * and the catch leaves the default.
	 */
	private double getFirmwareVersion()
	{
		double fwVersion = 0;
		try
		{
			fwVersion = mLastDeviceHandShake.getFirmWareVersion_double();
		} catch (NullPointerException e)
		{
			// no handshake received yet
		}
		return fwVersion;
	}
	/**
	 * The top bit adds 1 and the low 7 bits add hundredths: 0x85 gives 1.05 and 0x32 gives 0.50.
	 */
	private float getCalibrationGain(byte s)
	{
		return (float)((((s & 0x80) == 0x80)?1:0) + (((float)((s & 0x7F))) / 100));
	}

	/**
	 * The top bit is the sign and the low 7 bits the size: 0x85 gives -5 and 0x05 gives 5.
	 */
	private int getCalibrationOffset(byte s)
	{
		return (int)((((s & 0x80) == 0x80)?-1:1) * (int)(s & 0x7F));
	}
	
	/**
	 * Adds the channel index and ten times the offset to the kept high byte; see the example in
	 * downloadResHandler.
	 */
	private int getSerialSensorVirtualId(int serialPortSensorID, int serialChannelIndex, int serialChannelOffset)
	{
		return (serialPortSensorID + serialChannelIndex + (serialChannelOffset * 10));
	}

	/**
	 * Masks with 0xFFFFFFFF, so -1 becomes 4294967295.
	 */
	public static long getUnsignedInt(int x)
	{
	    return x & (-1L >>> 32);
	}
	
	/**
	 * With the top bit clear the byte is the length (0 to 127). With it set, the low 7 bits count
	 * units of 256: 0x83 gives 3 × 256 = 768.
	 */
	int calcPacketLengthWithNewLogic(byte packetLengthFromHeader)
	{
		if((packetLengthFromHeader & 0x80) == 0) // logger is sending regular big packets
			return (int)(packetLengthFromHeader & 0xFF);

		else // logger is sending packets bigger than 255 bytes using only 7 bits for length - the result is multiplied by 256 
			return (int)((byte)(packetLengthFromHeader & 0x7F)<<8);
		
	}
	
	/**
	 * Unit 0 is taken as already per second, unit 1 is divided by 60 and unit 2 by 3600, so 120 at
	 * unit 1 gives 2.0. Any other unit gives 0.
	 */
	float getAmountOfSamplesPerSecond(int unit, int samplesPerUnit)
	{
		float samplesPerSecond;
		switch(unit)
		{
			case 0:
				samplesPerSecond = (float)samplesPerUnit;
				break;

			case 1:
				samplesPerSecond = (float)samplesPerUnit/60.0f;
				break;

			case 2:
				samplesPerSecond = (float)samplesPerUnit/3600.0f;
				break;

			default:
				return 0.0f;
		}

		return samplesPerSecond;
	}
	
	/**
	 * Keeps only the low 4 bits of the first byte: 0x1A 0x05 gives 0xA05 = 2565, always from 0 to
	 * 4095.
	 */
	int sampleToValue12bit(byte bigDigit, byte littleDigit)
    {
        int signedValue;
        
        signedValue = ((int)(bigDigit & 0x0F) << 8) + ((int)(littleDigit & 0xFF));
        return signedValue;
    }

	/**
	 * Unsigned big-endian: 0x1A 0x05 gives 0x1A05 = 6661, from 0 to 65535.
	 */
	int sampleToValue16bit(byte bigDigit, byte littleDigit)
    {
        int value;
        value = ((int)(bigDigit & 0xFF) << 8) + ((int)(littleDigit & 0xFF));
        
        return value;
    }
}
