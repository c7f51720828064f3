package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * Parameters of the timing trigger run command: for each channel, the sensor type and the level
 * whose crossings the logger reports as timing edges.
 */
public class CommandParameters_timingTrigger extends CLabMateManager.CommandParameters {

	/**
	 * One channel of the timing run.
	 */
	static class ChannelTypeTrigger {
		int m_sensorChannel;
		/**
		 * The EnumSensorType value (getVal()), as sent to the logger.
		 */
		int m_sensorType;
		int m_triggerSubChannel;
		int m_triggerValue;

		ChannelTypeTrigger(int i_sensorChannel, EnumSensorType i_sensorType, int i_triggerValue, int i_triggerSubChannel) {
			m_sensorChannel = i_sensorChannel;
			m_sensorType = i_sensorType.getVal();
			m_triggerValue = i_triggerValue;
			m_triggerSubChannel = i_triggerSubChannel;
		}

		ChannelTypeTrigger(ChannelTypeTrigger i_param) {
			m_sensorChannel = i_param.m_sensorChannel;
			m_sensorType = i_param.m_sensorType;
			m_triggerValue = i_param.m_triggerValue;
			m_triggerSubChannel = i_param.m_triggerSubChannel;
		}
	}

	ArrayList<ChannelTypeTrigger> m_list_channelsToSample = new ArrayList<ChannelTypeTrigger>();

	protected CommandParameters_timingTrigger(ArrayList<ChannelTypeTrigger> i_channels) {
		super(EnumCommandCodes.COMMAND_CODE_TIMING_TRIGGER);

		// The channels are copied, so later builder changes do not alter this command.
		for (ChannelTypeTrigger channel : i_channels)
			m_list_channelsToSample.add(new ChannelTypeTrigger(channel));
	}

	public static class CommandParameters_timingTrigger_builder {
		private final ArrayList<ChannelTypeTrigger> m_channels_builder = new ArrayList<ChannelTypeTrigger>();

		public CommandParameters_timingTrigger_builder() {
		}

		public CommandParameters_timingTrigger_builder addChannel(short i_channelNumber, EnumSensorType i_sensorType,
				int i_triggerValue, int i_triggerSubChannel) {
			m_channels_builder.add(new ChannelTypeTrigger(i_channelNumber, i_sensorType, i_triggerValue, i_triggerSubChannel));
			return this;
		}

		/**
		 * Each call builds an independent copy, so the builder can be changed and reused
		 * afterwards.
		 */
		public CommandParameters_timingTrigger createCmd() {
			return new CommandParameters_timingTrigger(m_channels_builder);
		}
	}
}
