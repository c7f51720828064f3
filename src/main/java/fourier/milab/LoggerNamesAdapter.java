/*
 * Lists logger names as rows, each with a connect or disconnect action, from a name list passed in
 * rather than from the adapter's own items. getView builds a new row per call. It highlights the
 * row whose name matches the connected device, ignoring case, and wires clicks. A connected
 * Bluetooth or BLE row disconnects, another connected row only shows a label, and an unconnected
 * row connects. While an experiment runs, connect and disconnect ask for confirmation first. They
 * then close connecting dialogs and open Bluetooth or BLE links before any new link is chosen by
 * name.
 */
package fourier.milab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvatra.lab_mate.LabmatesHandler;

import java.util.ArrayList;

class LoggerNamesAdapter extends ArrayAdapter<CMainWindow.MateDeviceName>
{
	private final String TAG = getClass().getSimpleName();
	private CMainWindow m_MainWindow;
	/**
	 * The only row source: getCount and getView read this list, while the base adapter's item list
	 * stays empty.
	 */
	private ArrayList<String> m_PairedBluetoothAndBleDevicesNames = null;
	/**
	 * Name of the device in use; null means no row is shown as connected.
	 */
	private String m_ConnectedDevice = null;// bluetooth string, ble string or USB loggers

	LoggerNamesAdapter(Context context, int textViewResourceId, ArrayList<String> pairedBluetoothAndBleDevicesNames, String connectedDevice)
	{
		super(context, textViewResourceId);
		// The context must be a CMainWindow, or the cast throws; it supplies inflating, resources
		// and every connection call.
		this.m_MainWindow = (CMainWindow) context;
		this.m_ConnectedDevice = connectedDevice;
		this.m_PairedBluetoothAndBleDevicesNames = pairedBluetoothAndBleDevicesNames;

	}

	@Override
	public int getCount()
	{
		// A null list passed to the constructor makes this throw NullPointerException.
		return m_PairedBluetoothAndBleDevicesNames.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A fresh row on every call, so listeners and colors set for one position never carry over
		// to another.
		View rowView = m_MainWindow.getLayoutInflater().inflate(R.layout.mate_device_item, null);
		final TextView deviceNameText = (TextView) rowView.findViewById(R.id.tv_text);
		final TextView connectText = (TextView) rowView.findViewById(R.id.tv_connect);

		// A position past the list end returns the row with the layout's default texts and no
		// listeners.
		if (position < m_PairedBluetoothAndBleDevicesNames.size())
		{
			final String deviceName = m_PairedBluetoothAndBleDevicesNames.get(position);
			deviceNameText.setText(deviceName);

			if (m_ConnectedDevice != null && deviceName.equalsIgnoreCase(m_ConnectedDevice))
			{
				connectText.setBackgroundColor(m_MainWindow.getResources().getColor(R.color.ble_sensor_connected_background));
				connectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_MainWindow.getResources().getDimension(R.dimen.ble_sensor_connected_text_size));
				connectText.setTypeface(null, Typeface.BOLD);
				deviceNameText.setBackgroundColor(m_MainWindow.getResources().getColor(R.color.ble_sensor_connected_background));

				// Only Bluetooth and BLE links get a disconnect action; any other connected name
				// shows a connected label and has no click listener.
				if (deviceName.startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER) || deviceName.startsWith(LabmatesHandler.REGULAR_BLUETOOTH_DEVICE_IDENTIFIER))
				{
					connectText.setText(m_MainWindow.getResources().getString(R.string.disconnect));
					View.OnClickListener listener = new View.OnClickListener(){
						public void onClick(View v)
						{
							disconnect(connectText);
						}
					};
					deviceNameText.setOnClickListener(listener);
					connectText.setOnClickListener(listener);
				}
				else
				{
					connectText.setText(m_MainWindow.getResources().getString(R.string.connected_to_device));
				}
			}
			else
			{
				// An unconnected row connects on a click of either text, and its styles are reset
				// to a white background and normal weight.
				connectText.setText(m_MainWindow.getResources().getString(R.string.connect_to_device));
				View.OnClickListener listener = new View.OnClickListener(){
					public void onClick(View v)
					{
						connect(deviceName);
					}
				};
				deviceNameText.setOnClickListener(listener);
				connectText.setOnClickListener(listener);
				deviceNameText.setBackgroundColor(Color.WHITE);
				connectText.setBackgroundColor(Color.WHITE);
				connectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_MainWindow.getResources().getDimension(R.dimen.ble_sensor_connected_text_size));
				connectText.setTypeface(null, Typeface.NORMAL);
			}
		}

		return rowView;
	}

	/**
	 * Order matters: connecting dialogs and any open Bluetooth or BLE link are closed before the
	 * new link starts. The fixed tablet names and the internal logger name go to USB. Otherwise
	 * the Bluetooth prefix is tested before the BLE prefix, and a name matching neither only
	 * closes the old links.
	 */
	private void connectLogic(String deviceName)
	{

		m_MainWindow.closeConnectingDialogs();

		// close bluetooth and ble connection if any is still exist
		m_MainWindow.closeBluetoothAndBleConnections();

		if (deviceName.equalsIgnoreCase("einstein\u2122Tablet+2") || deviceName.equalsIgnoreCase("einstein\u2122Tablet")
				|| deviceName.equalsIgnoreCase("einstein\u2122Tablet+3") || deviceName.equalsIgnoreCase(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER))
		{
			m_MainWindow.connectToUsb();
		}
		else if (deviceName.startsWith(LabmatesHandler.REGULAR_BLUETOOTH_DEVICE_IDENTIFIER))
		{
			m_MainWindow.connectToBluetoothDevice(deviceName);
		}
		else if (deviceName.startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER))
		{
			m_MainWindow.connectToBleDevice(deviceName);
		}
	}

	/**
	 * While an experiment runs, a dialog asks first: cancel only closes connecting dialogs, and
	 * continue runs connectLogic. Otherwise connectLogic runs at once.
	 */
	private void connect(final String deviceName)
	{
		if (LabmatesHandler.isExperimentRunning())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(m_MainWindow);
			builder.setTitle(m_MainWindow.getResources().getString(R.string.dialog_close_connection_while_running_title))
					.setMessage(m_MainWindow.getResources().getString(R.string.dialog_close_connection_while_running_text))
					.setNegativeButton(m_MainWindow.getResources().getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id)
						{
							m_MainWindow.closeConnectingDialogs();
						}
					})
					.setPositiveButton(m_MainWindow.getResources().getString(R.string.dialog_close_connection_while_running_continue_btn), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id)
						{
							connectLogic(deviceName);
						}
					});
			builder.show();
		}
		else
		{
			connectLogic(deviceName);
		}
	}

	/**
	 * The same first two steps as connectLogic, without opening a new link.
	 */
	private void disconnectLogic()
	{
		m_MainWindow.closeConnectingDialogs();
		m_MainWindow.closeBluetoothAndBleConnections();
	}

	/**
	 * Same confirmation rule as connect, ending in disconnectLogic.
	 */
	private void disconnect(TextView connectText)
	{
		if (LabmatesHandler.isExperimentRunning())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(m_MainWindow);
			builder.setTitle(m_MainWindow.getResources().getString(R.string.dialog_close_connection_while_running_title))
					.setMessage(m_MainWindow.getResources().getString(R.string.dialog_close_connection_while_running_text))
					.setNegativeButton(m_MainWindow.getResources().getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id)
						{
							m_MainWindow.closeConnectingDialogs();
						}
					})
					.setPositiveButton(m_MainWindow.getResources().getString(R.string.dialog_close_connection_while_running_continue_btn), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id)
						{
							disconnectLogic();
						}
					});
			builder.show();
		}
		else
		{
			disconnectLogic();
		}
	}

	@Override
	public int getViewTypeCount()
	{
		// One view type, since every row inflates the same layout.
		return 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

}
