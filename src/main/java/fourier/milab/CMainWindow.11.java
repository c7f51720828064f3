package fourier.milab;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {

	FrameLayout mainViewFramelayout;

	public CLogic m_logic;

	private CMeterView m_meterView1;

	private CMeterView m_meterView2;

	private CMeterView m_meterView3;

	private CMeterView m_meterView4;
 
	public boolean b_internalMicroPhoneAmplitudeIsOn = true;
	public boolean b_internalHeartRateMeasurmentIsOn = true;
	public boolean b_internalHeartRateVoltageMeasurmentIsOn = false;
	public boolean b_internalCPUTempMeasurmentIsOn = true;
	boolean b_internalAccelerometerXisOn = true;
	boolean b_internalAccelerometerYisOn = false;
	boolean b_internalAccelerometerZisOn = false;
	boolean b_internalGpsLatitudeGraphIsOn = true;
	boolean b_internalGpsLatitudeTableIsOn = true;
	boolean b_internalGpsLongitudeGraphIsOn = true;
	boolean b_internalGpsLongitudeTableIsOn = true;
	boolean b_internalGpsAltitudeGraphIsOn = false;
	boolean b_internalGpsAltitudeTableIsOn = false;
	boolean b_internalGpsSpeedGraphIsOn = false;
	boolean b_internalGpsSpeedTableIsOn = false;
	boolean b_internalGpsBearingGraphIsOn = false;
	boolean b_internalGpsBearingTableIsOn = false;
	boolean b_internalGpsTimeGraphIsOn = false;
	boolean b_internalGpsTimeTableIsOn = false;


	public CHomeWindow homeWin;

	Dialog FunctionCalcDialog;
	ProgressBar FunctionCalcDialog_ProgressBar;
	TextView FunctionCalcDialog_ProgressText;
	int currentFunctionCalcProgressMax;

	Dialog exportToCsvDialog;
	ProgressBar exportToCsvDialog_ProgressBar;
	TextView exportToCsvDialog_ProgressText;
	int currentCsvProgressMax;

	TextView m_tvRateVal;
	TextView m_tvDurationVal;
	TextView m_tvSamplesVal;

	// used to update rate, samples and duration textviews of the setup menu,
	// for continuous and manual sampling
	void setRateDurationSamplesOfSetup()
	{
		// The views are looked up once and then cached in the fields.
		if (m_tvRateVal == null)
			m_tvRateVal = (TextView)findViewById(R.id.setup_rate_value);
		if (m_tvDurationVal == null)
			m_tvDurationVal = (TextView)findViewById(R.id.setup_duration_value);
		if (m_tvSamplesVal == null)
			m_tvSamplesVal = (TextView)findViewById(R.id.setup_samples_value);

		if (homeWin != null)
		{
			String strRate = homeWin.m_expSetupDialog.getRateString();
			m_tvRateVal.setText(strRate);
			// Manual sampling has no fixed duration or sample count to display.
			if (homeWin.getLastConfigurationMode() == CHomeWindow.enConfigurationMode.e_manualSampling)
			{
				m_tvDurationVal.setText("-");
				m_tvSamplesVal.setText("-");
			}
			else
			{
				int duration = homeWin.m_expSetupDialog.getExpDurationInSeconds();
				Resources res = getResources();
				String sec = res.getString(R.string.sec);
				m_tvDurationVal.setText(duration + " " + sec);
				int samples = numOfSamplesOfCurrentSetup();
				m_tvSamplesVal.setText(Integer.toString(samples));
			}

			// Only the first logger receives the rate and sample count. With no loggers the logger
			// settings are left untouched.
			if (m_logic.m_loggers.size() > 0)
			{
				EnumExperimentRate enExperimentRate = homeWin.getExperimentRate();
				m_logic.m_loggers.get(0).GetLoggerInfo().setSampleRateCode(enExperimentRate);
				m_logic.m_loggers.get(0).GetLoggerInfo().setNumberOfSamples(numOfSamplesOfCurrentSetup());
			}
		}
	}

	void setRateDurationSamplesOfLegend(CDataFolder dataFolder)
	{
		TextView tv_rate = (TextView)findViewById(R.id.legend_rate_value);
		TextView tv_duration = (TextView)findViewById(R.id.legend_duration_value);
		TextView tv_samples = (TextView)findViewById(R.id.legend_samples_value);
		// With no folder, or no branch at index 0, all three legend values are blanked.
		if (dataFolder != null)
		{
			CDataBranch db_screen0 = dataFolder.getDataBranch_byIndex(0);
			if (db_screen0 != null)
			{

				EnumExperimentRate enRate = db_screen0.m_enRate;

				tv_rate.setText(homeWin.getRateStr(db_screen0.m_enRate));

				// Function branches are not sampled at a rate, so the rate set just above is
				// overwritten with "-". Only the sample count is shown.
				if (db_screen0.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
				{
					tv_rate.setText("-");
					tv_duration.setText("-");
					tv_samples.setText(Integer.toString(db_screen0.getNumOfSamples()));
				}
				else if (enRate == EnumExperimentRate.RATE_CODE_MANUAL)
				{
					tv_duration.setText("-");
					tv_samples.setText("-");
				}
				else
				{
					tv_samples.setText(Integer.toString(db_screen0.getNumOfSamples()));

					Resources res = getResources();
					String sec = res.getString(R.string.archive_submenu_duration_time_unit);

					// duration in seconds: size of data array / rate in SAMPLES per second
					int duration = (int)(db_screen0.XArray.getSize() / CHomeWindow.RateInSamplesPerSecond(enRate));

					tv_duration.setText(duration + " " + sec);
				}
			}
			else
			{
				tv_rate.setText("");
				tv_duration.setText("");
				tv_samples.setText("");
			}
		}
		else
		{
			tv_rate.setText("");
			tv_duration.setText("");
			tv_samples.setText("");
		}
	}

	// View layout --------------------------------------------------------

	int[] getMarginArrayOfView(View view)
	{
		// The cast requires the view's layout params to be MarginLayoutParams. Values are returned
		// in the order left, top, right, bottom.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		int[] margins = { lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin };
		return margins;
	}

	int[] getPaddingArrayOfView(View view)
	{
		int[] paddings = { view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() };
		return paddings;
	}

	// View layout --------------------------------------------------------_END

	public void attachOpenArchiveBranchToAllMeters()
	{
		// Every meter is pointed at index 0.
		m_meterView1.setMeterView((short)0);
		m_meterView2.setMeterView((short)0);
		m_meterView3.setMeterView((short)0);
		m_meterView4.setMeterView((short)0);
	}

	void keepTheScreenAlwaysOn(boolean bKeepOn)
	{
		if (bKeepOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public boolean isBlackBoxGenericSensor(int iSensorId)
	{
		// Ids at or past the end of the list count as not generic rather than throwing.
		if (iSensorId >= homeWin.m_sensorsList.size())
			return false;
		return (homeWin.m_sensorsList.get(iSensorId).m_genericType != EnumSensorAdapterType.e_noAdapter);
	}

	int getNumberOfActiveMeasurmentsOnInternalSensor(EnumSensors enSensor)
	{
		int res;

		// Returns how many measurements an internal sensor contributes with the current flags. For
		// example, the defaults give 1 for the accelerometer, 1 for heart rate and 2 for location.
		switch (enSensor)
		{

		case DEVICE_INTERNAL_CPU_TEMPERATURE:
			res = (b_internalCPUTempMeasurmentIsOn ? 1 : 0);
			break;

		case DEVICE_INTERNAL_HEART_RATE:
			res = (b_internalHeartRateMeasurmentIsOn ? 1 : 0);
			res += (b_internalHeartRateVoltageMeasurmentIsOn ? 1 : 0);
			break;

		// Microphone and sound share the amplitude flag.
		case DEVICE_INTERNAL_MICROPHONE:
		case DEVICE_INTERNAL_SOUND:
			res = (b_internalMicroPhoneAmplitudeIsOn ? 1 : 0);
			break;

		case DEVICE_INTERNAL_ACCELEROMETER:
			res = (b_internalAccelerometerXisOn ? 1 : 0);
			res += (b_internalAccelerometerYisOn ? 1 : 0);
			res += (b_internalAccelerometerZisOn ? 1 : 0);
			break;

		case DEVICE_INTERNAL_LOCATION:
			// A location quantity counts once when either its graph or its table is on, never
			// twice.
			res = ( (b_internalGpsLatitudeGraphIsOn || b_internalGpsLatitudeTableIsOn) ? 1 : 0 );
			res+= ( (b_internalGpsLongitudeGraphIsOn || b_internalGpsLongitudeTableIsOn) ? 1 : 0 );
			res+= ( (b_internalGpsAltitudeGraphIsOn || b_internalGpsAltitudeTableIsOn) ? 1 : 0 );
			res+= ( (b_internalGpsSpeedGraphIsOn || b_internalGpsSpeedTableIsOn) ? 1 : 0 );
			res+= ( (b_internalGpsBearingGraphIsOn || b_internalGpsBearingTableIsOn) ? 1 : 0 );
			res+= ( (b_internalGpsTimeGraphIsOn || b_internalGpsTimeTableIsOn) ? 1 : 0 );
			break;

		default:
			res = 0;
		}
		return res;
	}

	// Clock------------------------------------------------------//

	DecimalFormat progressDialogDecimalFormat;

	Dialog dialog_help;

	AlertDialog mStatisticsDialog;

	// determines how long the app should wait for clock to update. set once
	// to the time left until the next minute mark
	int clockUpdateInterval;
	// used to determine if clock should sync to real time or not
	boolean b_firstTimeClockUpdateUntilSync;
	// used to determine that the update interval is synced to the real time
	boolean clockSynced;

	private void updateTimeOnClockLabel()
	{
		TextView tv_timeClock = (TextView)findViewById(R.id.tv_clock);
		if (tv_timeClock == null)
			return;

		Date date = new Date();
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// Two-stage sync. The first call shortens the interval to reach the next minute mark. The
		// call after that switches to a fixed 60000 ms and clears the flag, so this block never
		// runs again.
		if (b_firstTimeClockUpdateUntilSync)
		{
			if (!clockSynced)
			{
				int seconds = cal.get(Calendar.SECOND);
				int NUMS_OF_SECONDS_IN_MINUTE = 60;
				int MILLIS = 1000;
				// Waits only the seconds left in the current minute, so the next update lands on
				// the minute mark. At 14:07:45 this gives (60 - 45) * 1000 = 15000 ms.
				clockUpdateInterval = ((NUMS_OF_SECONDS_IN_MINUTE - seconds) * MILLIS);
				clockSynced = true;
			}
			else
			{
				clockUpdateInterval = 60000;
				b_firstTimeClockUpdateUntilSync = false;
			}
		}

		String fullTime;
		// Only the minute is zero-padded. 9:05 shows as "9:05", not "09:05".
		if (minute < 10)
			fullTime = hourOfDay + ":0" + minute;
		else
			fullTime = hourOfDay + ":" + minute;

		tv_timeClock.setText(fullTime);
	}

	// CLOCK---------------------------------------------_______END______//
	public Intent getIntentToOpenCsvFile(File file)
	{
		// A null file yields a null intent, so callers must check the result before starting it.
		if (file == null)
			return null;

		Uri uri = Uri.fromFile(file);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String extension = "csv";
		String mimeType = mime.getMimeTypeFromExtension(extension);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}
	private Intent getIntentToShareFile(File file)
	{
		String media_share = "image/*";
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(media_share);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
		return intent;
	}

	AlertDialog createOutOfMemoryDialog(String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(R.string.dialog_outOfMemory_body)
			   .setPositiveButton(R.string.dialog_Ok_btn, null);

		return builder.create();
	}

	private void showFunctionCalcProgressDialog(int max)
	{
		// Stored so that progress updates can turn a count into a percentage.
		currentFunctionCalcProgressMax = max;

		// The dialog is built once and reused. The button and a back-press cancel both stop the
		// calculation task before dismissing.
		if (FunctionCalcDialog == null)
		{
			FunctionCalcDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			FunctionCalcDialog.setContentView(R.layout.dialog_progress);

			FunctionCalcDialog.findViewById(R.id.dialog_progress_btn).setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					m_logic.cancelFunctionCalcAsyncTask();
					FunctionCalcDialog.dismiss();
				}
			});
			FunctionCalcDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				public void onCancel(DialogInterface dialogInterface)
				{
					m_logic.cancelFunctionCalcAsyncTask();
					FunctionCalcDialog.dismiss();
				}
			});
		}

		// Views are looked up on first show only. Max and text are reset on every show, so a
		// reused dialog starts again from 0%.
		if (FunctionCalcDialog_ProgressBar == null)
		{
			FunctionCalcDialog_ProgressBar = (ProgressBar)FunctionCalcDialog.findViewById(R.id.dialog_progressBar);
		}
		if (FunctionCalcDialog_ProgressText == null)
		{
			FunctionCalcDialog_ProgressText = (TextView)FunctionCalcDialog.findViewById(R.id.tv_progressBarText);
		}

		FunctionCalcDialog_ProgressBar.setMax(max);
		FunctionCalcDialog_ProgressText.setText("0%");
		FunctionCalcDialog.show();
	}

	void updateProgressOnFunctionCalcDialog(int i)
	{
		FunctionCalcDialog_ProgressBar.setProgress(i);
		// i * 100 is computed in int before the float division, so it wraps for i above 21474836.
		// With i = 37 and max = 200 the text is 18.5%. A max of zero gives Infinity, or NaN when i
		// is also zero.
		float p = i * 100;
		p /= currentFunctionCalcProgressMax;
		FunctionCalcDialog_ProgressText.setText(progressDialogDecimalFormat.format(p) + "%");
	}

	private void showExportToCsvProgressDialog(int max)
	{
		currentCsvProgressMax = max;

		// Built once and reused. The button and a cancel both stop the CSV task before dismissing.
		if (exportToCsvDialog == null)
		{
			exportToCsvDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			exportToCsvDialog.setContentView(R.layout.dialog_progress);

			exportToCsvDialog.findViewById(R.id.dialog_progress_btn).setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					m_logic.cancelCSVAsyncTask();
					exportToCsvDialog.dismiss();
				}
			});

			exportToCsvDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				public void onCancel(DialogInterface dialogInterface)
				{
					m_logic.cancelCSVAsyncTask();
					exportToCsvDialog.dismiss();
				}
			});
		}

		if (exportToCsvDialog_ProgressBar == null)
		{
			exportToCsvDialog_ProgressBar = (ProgressBar)exportToCsvDialog.findViewById(R.id.dialog_progressBar);
		}
		if (exportToCsvDialog_ProgressText == null)
		{
			exportToCsvDialog_ProgressText = (TextView)exportToCsvDialog.findViewById(R.id.tv_progressBarText);
		}

		exportToCsvDialog_ProgressBar.setMax(max);
		exportToCsvDialog_ProgressText.setText("0%");
		exportToCsvDialog.show();
	}

	void updateProgressOnCsvDialog(int i)
	{
		exportToCsvDialog_ProgressBar.setProgress(i);
		// Same calculation as the function dialog. For example, i = 3 of max = 8 gives 37.5%.
		float p = i * 100;
		p /= currentCsvProgressMax;
		exportToCsvDialog_ProgressText.setText(progressDialogDecimalFormat.format(p) + "%");
	}

	private void showMilabHelpDialog()
	{
		if (dialog_help == null)
		{
			dialog_help = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog_help.setContentView(R.layout.dialog_milab_help);
		}

		CHelpDialogLayout help_view = (CHelpDialogLayout)dialog_help.findViewById(R.id.dialog_help_background);
		// The help overlay is positioned against the first child of the main frame, which is the
		// view currently shown.
		View viewOfUseCase = mainViewFramelayout.getChildAt(0);
		help_view.init_locationOfViews(viewOfUseCase);
		dialog_help.show();
	}

	private void showStatisticsDialog(CFunctionsSetupDialog.FunctionSetup setup)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.dialog_statistics, null);
		builder.setView(view);

		TextView title = (TextView)view.findViewById(R.id.statistics_title);
		title.setText(getResources().getString(R.string.statistics) + ":");
		title = (TextView)view.findViewById(R.id.average_title);
		title.setText(getResources().getString(R.string.average) + ":");
		title = (TextView)view.findViewById(R.id.median_title);
		title.setText(getResources().getString(R.string.median) + ":");
		title = (TextView)view.findViewById(R.id.standard_deviation_title);
		title.setText(getResources().getString(R.string.standard_deviation) + ":");
		title = (TextView)view.findViewById(R.id.minimum_title);
		title.setText(getResources().getString(R.string.minimum) + ":");
		title = (TextView)view.findViewById(R.id.maximum_title);
		title.setText(getResources().getString(R.string.maximum) + ":");
		title = (TextView)view.findViewById(R.id.sum_title);
		title.setText(getResources().getString(R.string.sum) + ":");
		title = (TextView)view.findViewById(R.id.area_title);
		title.setText(getResources().getString(R.string.area) + ":");
		title = (TextView)view.findViewById(R.id.samples_title);
		title.setText(getResources().getString(R.string.samples) + ":");
		title = (TextView)view.findViewById(R.id.rate_title);
		title.setText(getResources().getString(R.string.rate) + ":");

		// Statistics cover the startIndex to endIndex range of the branch chosen by G1Index in the
		// current data folder.
		CDataBranch db = m_logic.getCurrentDataFolder().getDataBranch_byIndex(setup.G1Index);
		CMathFunctions.Statistics s = new CMathFunctions.Statistics(db.XArray.m_dataArray, db.YArray.m_dataArray,
				setup.startIndex, setup.endIndex, db.getRate());

		TextView value = (TextView)view.findViewById(R.id.average_value);
		value.setText(CMiLabDef.Double2String_simple(s.mAverage, 3));
		value = (TextView)view.findViewById(R.id.median_value);
		value.setText(CMiLabDef.Double2String_simple(s.mMedian, 3));
		value = (TextView)view.findViewById(R.id.standard_deviation_value);
		value.setText(CMiLabDef.Double2String_simple(s.mStandardDeviation, 3));
		value = (TextView)view.findViewById(R.id.minimum_value);
		value.setText(CMiLabDef.Double2String_simple(s.mMin, 3));
		value = (TextView)view.findViewById(R.id.maximum_value);
		value.setText(CMiLabDef.Double2String_simple(s.mMax, 3));
		value = (TextView)view.findViewById(R.id.sum_value);
		value.setText(CMiLabDef.Double2String_simple(s.mSum, 3));
		value = (TextView)view.findViewById(R.id.area_value);
		value.setText(CMiLabDef.Double2String_simple(s.mArea, 3));
		value = (TextView)view.findViewById(R.id.samples_value);
		value.setText(String.valueOf(s.mSamples));
		value = (TextView)view.findViewById(R.id.rate_value);
		value.setText(s.mRate.toString());

		mStatisticsDialog = builder.create();
		// Sets the view again with zero spacing around it.
		mStatisticsDialog.setView(view, 0, 0, 0, 0);
		mStatisticsDialog.show();
		// Window attributes are changed after show(): height wraps the content and width comes
		// from a dimension resource.
		WindowManager.LayoutParams layoutParams = mStatisticsDialog.getWindow().getAttributes();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = (int)getResources().getDimension(R.dimen.statistics_dialog_width);
		mStatisticsDialog.getWindow().setAttributes(layoutParams);
	}

}
