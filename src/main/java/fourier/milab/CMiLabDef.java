package fourier.milab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.albeBex.Utils;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;

/**
 * Definitions shared by the app: rate intervals, unit prefixes, plot colours, text helpers and the
 * logger description types.
 */
public class CMiLabDef {

	public static final EnumExperimentRate DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;

	/*
	 * Time unit codes of CLogic.ExperimentInterval.DefaultUnit, as the graph (SetTimeUnits,
	 * getTimeUnitString), the table (setTimeUnitNameAndMultiplayer) and CBlackBoxHandler read them.
	 * TimeMultiplier is the sampling interval in that unit, so sample index * TimeMultiplier is the
	 * time the graph and the cursor show; TimeInterval is always the interval in seconds.
	 */
	private static final short TIME_UNIT_SECONDS = 3;
	private static final short TIME_UNIT_MINUTES = 4;
	private static final short TIME_UNIT_HOURS = 5;

	/**
	 * Manual sampling has no clock: one step per sample. The hour rate is in hours and the minute
	 * rates up to every 1 minute are in minutes, as the X scale of the graph expects. Every other
	 * rate is in seconds, including the two rates listed after RATE_CODE_MAX_RATE, which the graph
	 * labels in seconds. RATE_CODE_MAX_RATE is a ceiling only; it gets the fastest interval.
	 */
	public static CLogic.ExperimentInterval GetExperimentInterval(EnumExperimentRate rate)
	{
		switch (rate)
		{
		case RATE_CODE_EVERY_1_HOUR:
			return new CLogic.ExperimentInterval(3600f, 1, TIME_UNIT_HOURS);
		case RATE_CODE_EVERY_30_MINUTES:
			return new CLogic.ExperimentInterval(1800f, 30, TIME_UNIT_MINUTES);
		case RATE_CODE_EVERY_10_MINUTES:
			return new CLogic.ExperimentInterval(600f, 10, TIME_UNIT_MINUTES);
		case RATE_CODE_EVERY_6_MINUTES:
			return new CLogic.ExperimentInterval(360f, 360, TIME_UNIT_SECONDS);
		case RATE_CODE_EVERY_1_MINUTE:
			return new CLogic.ExperimentInterval(60f, 1, TIME_UNIT_MINUTES);
		case RATE_CODE_EVERY_10_SECONDS:
			return new CLogic.ExperimentInterval(10f, 10, TIME_UNIT_SECONDS);
		case RATE_CODE_EVERY_6_SECONDS:
			return new CLogic.ExperimentInterval(6f, 6, TIME_UNIT_SECONDS);
		case RATE_CODE_EVERY_1_SECOND:
			return new CLogic.ExperimentInterval(1f, 1, TIME_UNIT_SECONDS);
		case RATE_CODE_10_PER_SECOND:
			return new CLogic.ExperimentInterval(0.1f, 0.1, TIME_UNIT_SECONDS);
		case RATE_CODE_25_PER_SECOND:
			return new CLogic.ExperimentInterval(0.04f, 0.04, TIME_UNIT_SECONDS);
		case RATE_CODE_50_PER_SECOND:
			return new CLogic.ExperimentInterval(0.02f, 0.02, TIME_UNIT_SECONDS);
		case RATE_CODE_100_PER_SECOND:
			return new CLogic.ExperimentInterval(0.01f, 0.01, TIME_UNIT_SECONDS);
		case RATE_CODE_500_PER_SECOND:
			return new CLogic.ExperimentInterval(0.002f, 0.002, TIME_UNIT_SECONDS);
		case RATE_CODE_1000_PER_SECOND:
			return new CLogic.ExperimentInterval(0.001f, 0.001, TIME_UNIT_SECONDS);
		case RATE_CODE_10000_PER_SECOND:
			return new CLogic.ExperimentInterval(0.0001f, 0.0001, TIME_UNIT_SECONDS);
		case RATE_CODE_50000_PER_SECOND:
			return new CLogic.ExperimentInterval(0.00002f, 0.00002, TIME_UNIT_SECONDS);
		case RATE_CODE_100000_PER_SECOND:
		case RATE_CODE_MAX_RATE:
			return new CLogic.ExperimentInterval(0.00001f, 0.00001, TIME_UNIT_SECONDS);
		case RATE_CODE_MANUAL:
		default:
			return new CLogic.ExperimentInterval(1f, 1, TIME_UNIT_SECONDS);
		}
	}

	/**
	 * The interval of a logger rate given as samples per second, minute or hour. A rate that is in
	 * EnumExperimentRate gets that rate's interval; any other rate is in seconds below one minute,
	 * in minutes below one hour and in hours above.
	 */
	public static CLogic.ExperimentInterval getExperimentIntervalFromLabmateRate(int samplesPerTimeUnit, EnumSamplingRateUnit samplingRateUnit)
	{
		float timeUnitInSeconds;
		switch (samplingRateUnit)
		{
		case samplesPerMinute:
			timeUnitInSeconds = 60f;
			break;
		case samplesPerHour:
			timeUnitInSeconds = 3600f;
			break;
		case samplesPerSecond:
		default:
			timeUnitInSeconds = 1f;
			break;
		}
		float timeInterval = timeUnitInSeconds / samplesPerTimeUnit;

		for (EnumExperimentRate rate : EnumExperimentRate.values())
		{
			if (rate == EnumExperimentRate.RATE_CODE_MANUAL || rate == EnumExperimentRate.RATE_CODE_MAX_RATE)
				continue;
			CLogic.ExperimentInterval interval = GetExperimentInterval(rate);
			if (Math.abs(interval.TimeInterval - timeInterval) <= timeInterval * 0.0001f)
				return interval;
		}

		if (timeInterval < 60f)
			return new CLogic.ExperimentInterval(timeInterval, timeInterval, TIME_UNIT_SECONDS);
		if (timeInterval < 3600f)
			return new CLogic.ExperimentInterval(timeInterval, timeInterval / 60.0, TIME_UNIT_MINUTES);
		return new CLogic.ExperimentInterval(timeInterval, timeInterval / 3600.0, TIME_UNIT_HOURS);
	}

	/**
	 * The unit prefix of a data set. Experiment files store it by ordinal (IDF_DATASET_UNIT, 804:
	 * CLogic writes ordinal(), the readers take values()[i]), so this order is fixed: never insert,
	 * remove or reorder constants. BASE_UNIT_STATE is 3, the prefix code CXAxisSettings gives the
	 * time axis.
	 */
	public enum enUnitState {
		NANO_UNIT_STATE,	// 0
		MICRO_UNIT_STATE,	// 1
		MILLI_UNIT_STATE,	// 2
		BASE_UNIT_STATE,	// 3
		KILO_UNIT_STATE,	// 4
		MEGA_UNIT_STATE		// 5
	}

	/**
	 * The factor of a unit prefix, e.g. 0.001 for milli.
	 */
	public static float getenUnitStateVal(enUnitState unitState)
	{
		switch (unitState)
		{
		case NANO_UNIT_STATE:
			return 1e-9f;
		case MICRO_UNIT_STATE:
			return 1e-6f;
		case MILLI_UNIT_STATE:
			return 1e-3f;
		case KILO_UNIT_STATE:
			return 1e3f;
		case MEGA_UNIT_STATE:
			return 1e6f;
		case BASE_UNIT_STATE:
		default:
			return 1f;
		}
	}

	/**
	 * The symbol written before a unit, e.g. "m" for milli; the base unit has none.
	 */
	public static String GetUnitPrefix(enUnitState unitState)
	{
		switch (unitState)
		{
		case NANO_UNIT_STATE:
			return "n";
		case MICRO_UNIT_STATE:
			return "\u00B5";
		case MILLI_UNIT_STATE:
			return "m";
		case KILO_UNIT_STATE:
			return "k";
		case MEGA_UNIT_STATE:
			return "M";
		case BASE_UNIT_STATE:
		default:
			return "";
		}
	}

	/**
	 * The factor that turns a value in the "from" prefix into the "to" prefix, given the prefix
	 * values: 2 (base, 1) in milli (0.001) is 2 * 1 / 0.001 = 2000.
	 */
	public static float GetMultiplier(float fromUnitPrefixVal, float toUnitPrefixVal)
	{
		return fromUnitPrefixVal / toUnitPrefixVal;
	}

	public static float GetMultiplier(enUnitState fromUnitState, enUnitState toUnitState)
	{
		return GetMultiplier(getenUnitStateVal(fromUnitState), getenUnitStateVal(toUnitState));
	}

	/**
	 * Where the data of a data set comes from. Experiment files store it by ordinal
	 * (IDF_DATA_ORIGEN, 1009: CLogic writes ordinal(), the reader takes values()[i]), so this order
	 * is fixed: never insert, remove or reorder constants; add new ones at the end.
	 */
	public enum enDataOrigen {
		UNKNOWN,						// 0
		TIME,							// 1
		EXTERNAL_SENSOR,				// 2
		FUNCTION,						// 3
		PREDICTION,						// 4
		MANUAL_SAMPLE,					// 5
		MANUAL_SAMPLE_TIME,				// 6
		PHOTOGATE,						// 7
		INTERNAL_ACCELEROMETER_X,		// 8
		INTERNAL_ACCELEROMETER_Y,		// 9
		INTERNAL_ACCELEROMETER_Z,		// 10
		INTERNAL_MICROPHONE_AMPLITUDE,	// 11
		INTERNAL_SOUND_dB,				// 12
		INTERNAL_CAMERA_HEART_RATE,		// 13
		INTERNAL_CPU_TEMP,				// 14
		INTERNAL_GPS					// 15
	}

	public enum enMeterType {
		e_analog,
		e_bar,
		e_digital,
		e_square
	}

	public enum eTimingTriggerType {
		TIMING_TYPE_TIME_ONE_GATE,
		TIMING_TYPE_TIME_TWO_GATES,
		TIMING_TYPE_TIME_PENDULUM,
		TIMING_TYPE_VELOCITY_ONE_GATE,
		TIMING_TYPE_VELOCITY_TWO_GATES,
		TIMING_TYPE_VELOCITY_COLLISION,
		TIMING_TYPE_ACCELERATION_ONE_GATES,
		TIMING_TYPE_ACCELERATION_TWO_GATES
	}

	/**
	 * A command for ILogger.SendCmd; the logger switches on CommandCode.
	 */
	public static class CommandParameters {
		public short CommandCode;
		public boolean AutoDetectMode;

		public CommandParameters(short commandCode)
		{
			CommandCode = commandCode;
		}
	}

	/**
	 * Where the next arriving samples are stored.
	 */
	public static class DataSampleParams {
		public int currentSampleIndex;
	}

	/**
	 * The state of a logger and its sensors. The sensors are replaced from the logger thread while
	 * the UI reads them, so the list is only handed out as a copy.
	 */
	public static class LoggerInfo {

		public Calendar DateTime;
		public boolean Distance2M;
		public boolean EconomyMode;
		public boolean AutoDetectSensors;
		public int ExperimentNumber;
		public int NumberOfSensors;
		public int PacketNumber;
		public int LastPacketNumber;
		public int TriggerLevel;
		public int TriggerType;
		public int LoggerType;
		public byte TriggerInput;

		private int m_NumberOfSamples;
		private EnumExperimentRate m_SampleRateCode = DEFAULT_RATE;
		private final ArrayList<LoggerSensor> m_Sensors = new ArrayList<LoggerSensor>();

		public static class LoggerSensor {
			public int m_channel;
			public byte m_subChannel;
			public float m_gain;
			public float m_offset;
			public EnumSensors m_LabmateSensorId;
			public EnumSensors m_UserSensorId;
			public EnumSensorAdapterType m_GenericType;
			public boolean m_IsEnabled;

			public LoggerSensor(int channel, int subChannel, float gain, float offset, boolean isDisplayed)
			{
				m_channel = channel;
				m_subChannel = (byte) subChannel;
				m_gain = gain;
				m_offset = offset;
				m_IsEnabled = isDisplayed;
			}

			/**
			 * Takes over the sensor the user chose for an adapter on the same channel.
			 */
			public void copyLoggerSensorProperties(LoggerSensor from)
			{
				m_UserSensorId = from.m_UserSensorId;
			}
		}

		public synchronized void addSensor(LoggerSensor sensor)
		{
			m_Sensors.add(sensor);
		}

		public synchronized void clearSensorsArray()
		{
			m_Sensors.clear();
		}

		/**
		 * A new list holding the same sensor objects.
		 */
		public synchronized ArrayList<LoggerSensor> getSensorsCopy()
		{
			return new ArrayList<LoggerSensor>(m_Sensors);
		}

		public synchronized void updateSensorEnabledState(boolean isEnabled, int sensorIndex)
		{
			m_Sensors.get(sensorIndex).m_IsEnabled = isEnabled;
		}

		public synchronized void updateSensorId(Integer sensorIndex, EnumSensors userSensorId)
		{
			m_Sensors.get(sensorIndex).m_UserSensorId = userSensorId;
		}

		public int getNumberOfSamples()
		{
			return m_NumberOfSamples;
		}

		public void setNumberOfSamples(int numberOfSamples)
		{
			m_NumberOfSamples = numberOfSamples;
		}

		public EnumExperimentRate getSampleRateCode()
		{
			return m_SampleRateCode;
		}

		public void setSampleRateCode(EnumExperimentRate sampleRateCode)
		{
			m_SampleRateCode = sampleRateCode;
		}
	}

	// ---------------------------------------------------------------- text and drawing

	public static String Double2String_simple(double value, int precision)
	{
		return Utils.Double2String(value, precision, false, false);
	}

	public static String Double2String_simple(double value, int precision, boolean forceSign)
	{
		return Utils.Double2String(value, precision, forceSign, false);
	}

	public static int StringWidth(Paint paint, String text)
	{
		return Utils.getStringWidth(paint, text);
	}

	/**
	 * The height of the drawn glyphs of the text.
	 */
	public static float StringHeight(Paint paint, String text)
	{
		Rect bound = new Rect();
		paint.getTextBounds(text, 0, text.length(), bound);
		return bound.height();
	}

	/**
	 * The line height, rounded up to whole pixels.
	 */
	public static int getFontHeight(Paint paint)
	{
		return (int) Math.ceil(Utils.getFontHeight(paint));
	}

	/**
	 * Sets colour, stroke width and style on the paint and returns the same paint.
	 */
	public static Paint WinSetForeColor(Paint paint, int color, int strokeWidth, Paint.Style style)
	{
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	/**
	 * The density bucket nearest to a densityDpi value: DENSITY_LOW, _MEDIUM, _TV, _HIGH or
	 * _XHIGH; anything above xhdpi counts as DENSITY_XHIGH.
	 */
	public static int getProximateDensity(int densityDpi)
	{
		final int[] densities = { DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_TV,
				DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH };
		int proximate = densities[0];
		for (int density : densities)
		{
			if (Math.abs(density - densityDpi) < Math.abs(proximate - densityDpi))
				proximate = density;
		}
		return proximate;
	}

	public static class ImageHelper {
		/**
		 * Draws the drawable stretched over a new width x height bitmap.
		 */
		public static Bitmap drawableToBitmap(Drawable drawable, int width, int height)
		{
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
			return bitmap;
		}
	}

	// ---------------------------------------------------------------- plot colours

	/*
	 * Primary colours go to the measurements of the sensors in the home list, one per sensor and
	 * measurement, handed out in list order so that no two measurements share a colour until all
	 * are used. Each has a settings icon of its colour at the same index. Secondary colours go to
	 * the data sets of an opened experiment.
	 */
	private static final int[] PRIMARY_PLOT_COLORS = {
		Color.rgb(0xE5, 0x39, 0x35),	// red
		Color.rgb(0x1E, 0x88, 0xE5),	// blue
		Color.rgb(0x43, 0xA0, 0x47),	// green
		Color.rgb(0xFB, 0x8C, 0x00),	// orange
		Color.rgb(0x8E, 0x24, 0xAA),	// purple
		Color.rgb(0x00, 0xAC, 0xC1),	// cyan
		Color.rgb(0xD8, 0x1B, 0x60),	// pink
		Color.rgb(0x6D, 0x4C, 0x41),	// brown
		Color.rgb(0x7C, 0xB3, 0x42),	// lime
		Color.rgb(0x39, 0x49, 0xAB),	// indigo
		Color.rgb(0xFF, 0xB3, 0x00),	// amber
		Color.rgb(0x00, 0x89, 0x7B)		// teal
	};

	private static final int[] PRIMARY_PLOT_COLOR_DRAWABLES = {
		R.drawable.setup_icon_red,
		R.drawable.setup_icon_blue,
		R.drawable.setup_icon_green,
		R.drawable.setup_icon_orange,
		R.drawable.setup_icon_purple,
		R.drawable.setup_icon_cyan,
		R.drawable.setup_icon_pink,
		R.drawable.setup_icon_brown,
		R.drawable.setup_icon_lime,
		R.drawable.setup_icon_indigo,
		R.drawable.setup_icon_amber,
		R.drawable.setup_icon_teal
	};

	private static final int[] SECONDARY_PLOT_COLORS = {
		Color.rgb(0xB7, 0x1C, 0x1C),	// dark red
		Color.rgb(0x0D, 0x47, 0xA1),	// dark blue
		Color.rgb(0x1B, 0x5E, 0x20),	// dark green
		Color.rgb(0xE6, 0x51, 0x00),	// dark orange
		Color.rgb(0x4A, 0x14, 0x8C),	// dark purple
		Color.rgb(0x00, 0x60, 0x64),	// dark cyan
		Color.rgb(0x88, 0x0E, 0x4F),	// dark pink
		Color.rgb(0x3E, 0x27, 0x23),	// dark brown
		Color.rgb(0x82, 0x77, 0x17),	// olive
		Color.rgb(0x1A, 0x23, 0x7E),	// dark indigo
		Color.rgb(0xFF, 0x6F, 0x00),	// dark amber
		Color.rgb(0x00, 0x4D, 0x40)		// dark teal
	};

	// home list sensors and measurements (the measurements dialog has 8) that keep a colour
	private static final int MAX_SENSORS = 32;
	private static final int MAX_MEASUREMENTS = 8;

	// 0 = no colour given yet
	private static final int[][] m_plotColors = new int[MAX_SENSORS][MAX_MEASUREMENTS];
	private static int m_lastPrimaryColorInd = 0;

	/** The next secondary colour is at this index; reset to 0 to start over. */
	public static int m_lastSecondaryColorInd = 0;

	/**
	 * The colour of a measurement of a sensor in the home list. A measurement that was given no
	 * colour yet gets the primary colour at sensor + measurement index.
	 */
	public static int getPlotColor(int sensorIndex, int viewIndex)
	{
		if (sensorIndex < MAX_SENSORS && viewIndex < MAX_MEASUREMENTS && m_plotColors[sensorIndex][viewIndex] != 0)
			return m_plotColors[sensorIndex][viewIndex];
		return PRIMARY_PLOT_COLORS[(sensorIndex + viewIndex) % PRIMARY_PLOT_COLORS.length];
	}

	/**
	 * The secondary colours in turn, starting over after the last.
	 */
	public static int getNextSecondaryPlotColor()
	{
		int color = SECONDARY_PLOT_COLORS[m_lastSecondaryColorInd % SECONDARY_PLOT_COLORS.length];
		m_lastSecondaryColorInd++;
		return color;
	}

	/**
	 * The settings icon of a primary colour, or 0 for any other colour.
	 */
	public static int getDrawableForPrimaryPlotColor(int color)
	{
		for (int i = 0; i < PRIMARY_PLOT_COLORS.length; i++)
		{
			if (PRIMARY_PLOT_COLORS[i] == color)
				return PRIMARY_PLOT_COLOR_DRAWABLES[i];
		}
		return 0;
	}

	/**
	 * Gives a measurement of an internal sensor the next primary colour; a measurement that has a
	 * colour keeps it.
	 */
	public static void setPlotColorsForInternalSensor(int sensorIndex, int viewIndex)
	{
		if (sensorIndex >= MAX_SENSORS || viewIndex >= MAX_MEASUREMENTS)
			return;
		if (m_plotColors[sensorIndex][viewIndex] == 0)
		{
			m_plotColors[sensorIndex][viewIndex] = PRIMARY_PLOT_COLORS[m_lastPrimaryColorInd % PRIMARY_PLOT_COLORS.length];
			m_lastPrimaryColorInd++;
		}
	}

	/**
	 * Gives every measurement of the sensor a colour as above; a sensor without sensor info (an
	 * empty port) still gets one for its first measurement.
	 */
	public static void setPlotColorsForExternalSensor(int sensorIndex, EnumSensors sensorId)
	{
		SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(sensorId);
		int measurementsCount = (sensorInfo == null) ? 1 : sensorInfo.getViewsCount();
		for (int viewIndex = 0; viewIndex < measurementsCount; viewIndex++)
			setPlotColorsForInternalSensor(sensorIndex, viewIndex);
	}

	/**
	 * Hands the colours out again from the first primary colour, in the order of the home list.
	 */
	public static void initSensorsColors(CMainWindow mainWindow)
	{
		for (int[] sensorColors : m_plotColors)
			Arrays.fill(sensorColors, 0);
		m_lastPrimaryColorInd = 0;

		ArrayList<CHomeWindow.SensorNameAndStatus> sensorsList = mainWindow.homeWin.m_sensorsList;
		for (int sensorIndex = 0; sensorIndex < sensorsList.size(); sensorIndex++)
		{
			EnumSensors sensorId = sensorsList.get(sensorIndex).m_userSensorId;
			if (LabmatesHandler.isInternalSensor(sensorId))
			{
				SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(sensorId);
				for (int viewIndex = 0; viewIndex < sensorInfo.getViewsCount(); viewIndex++)
					setPlotColorsForInternalSensor(sensorIndex, viewIndex);
			}
			else
			{
				setPlotColorsForExternalSensor(sensorIndex, sensorId);
			}
		}
	}
}
