/*
 * Builds and drives one reusable dialog where the user picks the input plots, coefficients, name
 * and unit for a math function applied to graph data. Init creates the dialog and must run before
 * showFunctionsSetupDialog. Each show then fills the spinners, resets the arguments, shows or
 * hides controls for the chosen function and writes a default name, unit and description. Argument
 * edits and spinner selections rebuild those defaults through
 * updateFunctionNameUnitAndDescription, which reads the shared fields m_currentFunctionId,
 * m_G1Spinner and m_G2Spinner. OK packs everything into a FunctionSetup and posts it to
 * CMainWindow's handler as message 71.
 */
package fourier.milab;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

class CFunctionsSetupDialog implements AdapterView.OnItemSelectedListener
{
	/**
	 * Function ids compared against m_currentFunctionId in every switch below. The two header ids,
	 * 0 and 5, get no layout or name of their own.
	 */
	static final int	CURVE_FIT_HEADER				= 0;
	static final int	CURVE_FIT_EXPONENTIAL_INDEX		= 0x01;
	static final int	CURVE_FIT_LINEAR_INDEX			= 0x02;
	static final int	CURVE_FIT_POLYNOMIAL_INDEX		= 0x03;
	static final int	CURVE_FIT_POWER_INDEX			= 0x04;

	static final int	EXPONENTIAL_FUNCTIONS_HEADER	= 0x05;
	static final int	EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX		= 0x06;
	static final int	EXPONENTIAL_FUNCTIONS_ADD_INDEX				= 0x07;
	static final int	EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX		= 0x08;
	static final int	EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX			= 0x09;
	static final int	EXPONENTIAL_FUNCTIONS_EXP_INDEX				= 0x0A;
	static final int	EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX		= 0x0B;
	static final int	EXPONENTIAL_FUNCTIONS_LINEAR_INDEX			= 0x0C;
	static final int	EXPONENTIAL_FUNCTIONS_LN_INDEX				= 0x0D;
	static final int	EXPONENTIAL_FUNCTIONS_LOG10_INDEX			= 0x0E;
	static final int	EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX		= 0x0F;
	static final int	EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX		= 0x10;
	static final int	EXPONENTIAL_FUNCTIONS_SQUARE_INDEX			= 0x11;
	static final int	EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX		= 0x12;
	static final int	EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX		= 0x13;
	static final int	EXPONENTIAL_FUNCTIONS_TANGENT_INDEX			= 0x14;
	static final int	FOURIER_TRANSFORM_INDEX						= 0x15;
	static final int	STATISTICS_INDEX							= 0x16;
	static final int	PH_EQUIVALENCE_POINT_INDEX					= 0x17;
	static final int	BLOOD_PRESSURE_INDEX						= 0x18;

	/**
	 * Formatting modes for GetArgumentString, each deciding how one coefficient is spliced into
	 * the generated function name.
	 */
	private static final byte ACTION_NONE = 0x00;
	private static final byte ACTION_ADD_BEFORE = 0x01;
	private static final byte ACTION_ADD_AFTER = 0x02;
	private static final byte ACTION_MUL_AFTER = 0x06;

	/**
	 * The one cached dialog controller. getInstance replaces it whenever a different Context
	 * object is passed in.
	 */
	private static CFunctionsSetupDialog m_instance = null;
	
	/**
	 * Stays null until Init runs, so showFunctionsSetupDialog and the OK path need Init first.
	 */
	private Dialog dialog_functionsSetup = null;
	/**
	 * Assigned on each show. updateFunctionNameUnitAndDescription reads both spinners, so it must
	 * not run before the first show.
	 */
	private Spinner	m_G1Spinner;
	private Spinner m_G2Spinner;	
	/**
	 * Function id of the current show, set by showFunctionsSetupDialog. The text watchers and the
	 * OK handler read it. It is -1 before any show.
	 */
	private int m_currentFunctionId = -1;

	/**
	 * True once the argument text watchers are attached to the current dialog.
	 */
	private boolean m_argumentWatchersAdded = false;

	/**
	 * Static and shared by every instance. updateFunctionNameUnitAndDescription casts it to
	 * CMainWindow, so it must be that activity.
	 */
	static Context context = null;

	/**
	 * Compares Context references, not equality. A new instance starts with no dialog, so the
	 * caller must call Init on it before showing.
	 */
	public static CFunctionsSetupDialog getInstance(Context pcontext)
	{
		if (m_instance == null || context != pcontext)
		{
			m_instance = new CFunctionsSetupDialog(pcontext);
		}

		return m_instance;
		
	}
	
	/**
	 * Overwrites the shared static context, which the new instance then uses for resources and
	 * adapters.
	 */
	private CFunctionsSetupDialog(Context c)
	{
		context = c;
	}

	/**
	 * Builds a brand-new dialog on every call. This also clears the watcher flag, so the next show
	 * attaches watchers to the new text boxes.
	 */
	void Init()
	{
		createFunctionsSetupDialog(context);
	}
	
	Dialog getDialog()
	{
		return dialog_functionsSetup;
	}

	/**
	 * The parameter shadows the static context, but both hold the same object when called from
	 * Init.
	 */
	private void createFunctionsSetupDialog(Context context)
	{
		dialog_functionsSetup = new Dialog(context);
		m_argumentWatchersAdded = false;
        dialog_functionsSetup.setCancelable(true);
        dialog_functionsSetup.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog_functionsSetup.setContentView(R.layout.dialog_function_setup);

        dialog_functionsSetup.findViewById(R.id.dialog_math_functions_btn_cancel).setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				dialog_functionsSetup.dismiss();
			}
        });
        
        dialog_functionsSetup.findViewById(R.id.dialog_math_functions_btn_ok).setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// The FunctionSetup is built before dismiss and travels as the message object. The
				// receiver dispatches on what == 71 and must check isOk, because this handler
				// posts even when validation failed.
				Message msg = Message.obtain();
				msg.what = 71;
				msg.obj = collectFunctionSetup();
				CMainWindow.mHandler.sendMessage(msg);
				dialog_functionsSetup.dismiss();
			}
		});
       
	}
		
	/**
	 * Reads every control into a fresh FunctionSetup. isOk starts true and each failed check
	 * clears it. Bad input never throws here for the name, plots or arguments; it only yields isOk
	 * false.
	 */
	private FunctionSetup collectFunctionSetup()
	{
		FunctionSetup functionSetup = new FunctionSetup();

		functionSetup.functionIndex = m_currentFunctionId;
		
		EditText nameBox = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_name);
		functionSetup.functionName = nameBox.getText().toString();
		// An empty name marks the setup invalid. An empty unit is accepted.
		if (functionSetup.functionName.isEmpty())
		{
			functionSetup.isOk = false;
		}
		
		EditText unitBox = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_unit);		
		functionSetup.functionUnit = unitBox.getText().toString();
		
		Spinner orderSpinner = (Spinner) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_spinner_choose_order);		
		// The selected label text must parse as an integer, and the stored order is one more than
		// that. For example, a selected label "2" gives order 3.
		functionSetup.order = Integer.valueOf(orderSpinner.getSelectedItem().toString()) + 1;
		
		Spinner g1Spinner = (Spinner) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_spinner_plots1);		
		// -1 means the spinner has no selection.
		functionSetup.G1Index = g1Spinner.getSelectedItemPosition();
		if (functionSetup.G1Index == -1)
		{
			functionSetup.isOk = false;
		}
		
		// A missing second plot is tolerated only for the single-input ids listed. Every other id,
		// including add, subtract, multiply, divide and square, becomes invalid without one.
		functionSetup.G2Index = m_G2Spinner.getSelectedItemPosition();
		if (functionSetup.G2Index == -1)
		{
			if (m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LN_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_EXP_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LOG10_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.CURVE_FIT_POLYNOMIAL_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_TANGENT_INDEX &&
					m_currentFunctionId != CFunctionsSetupDialog.FOURIER_TRANSFORM_INDEX)
			{
				functionSetup.isOk = false;
			}
		}

		CMainWindow mainWindow = CLogic.getInstance().getMainWindow();
		CGraphWindow graphWindow = mainWindow.GetGraphWindow();
		// The spinners list the graph's plots in mGraphPlotsInUse order, and every reader takes
		// G1Index and G2Index as indexes into the current data folder's branches.
		functionSetup.G1Index = folderIndexOfPlot(graphWindow, functionSetup.G1Index);
		functionSetup.G2Index = folderIndexOfPlot(graphWindow, functionSetup.G2Index);
		
		// The sample range is copied only when both cursors are placed. Otherwise startIndex and
		// endIndex keep 0. The two indexes are not put in order here.
		if (graphWindow.m_Cursor1Data.m_CursorBranch != null && graphWindow.m_Cursor2Data.m_CursorBranch != null)
		{
			functionSetup.startIndex = graphWindow.m_Cursor1Data.m_SampleIndex;
			functionSetup.endIndex = graphWindow.m_Cursor2Data.m_SampleIndex;
		}
		
		// All three boxes are parsed even when hidden, so hidden boxes contribute the "1" set by
		// functionsDialogInitArguments. Parsing stops at the first bad text. For example, "abc" in
		// argument 2 keeps A, leaves B and C at 0.0 and sets isOk false.
		try
		{
			EditText argument1Box = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument1);
			EditText argument2Box = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument2);
			EditText argument3Box = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument3);

			functionSetup.argument_A = Double.valueOf(argument1Box.getText().toString());
			functionSetup.argument_B = Double.valueOf(argument2Box.getText().toString());
			functionSetup.argument_C = Double.valueOf(argument3Box.getText().toString());
		}
		catch (NumberFormatException e)
		{
			functionSetup.isOk = false;
		}
		
		return functionSetup;
	}
	
	/**
	 * The current data folder's index of the branch that the graph's plot at this position (a
	 * spinner position or the X axis plot index) draws, or -1 when there is none.
	 */
	static int folderIndexOfPlot(CGraphWindow graphWindow, int position)
	{
		if (position == -1)
		{
			return -1;
		}
		// The position must be within mGraphPlotsInUse. The plot's branch key, not its position,
		// is what ties the graph's list to the folder's branch order.
		return CLogic.getInstance().getCurrentDataFolder().getDataBranchIndex_byKey(graphWindow.mGraphPlotsInUse.get(position).dataBranch.m_key);
	}
	
	/**
	 * Value object carried in the message. It is an inner class, so each instance holds a
	 * reference to this dialog controller.
	 */
	class FunctionSetup
	{
		int functionIndex;
		String functionName;
		String functionUnit;
		int order;
		int G1Index;
		int G2Index;
		/**
		 * Not assigned by collectFunctionSetup, so it reaches the receiver as -1.
		 */
		int xAxisIndex;
		double argument_A;
		double argument_B;
		double argument_C;
		int startIndex;
		int endIndex;
		boolean isOk;
		
		/**
		 * These defaults stand for anything collectFunctionSetup does not overwrite. For example,
		 * without both cursors placed, startIndex and endIndex stay 0.
		 */
		FunctionSetup()
		{
			functionIndex = -1;
			order = 3;
			G1Index = -1;
			G2Index = -1;
			xAxisIndex = -1;
			argument_A = 0.0;
			argument_B = 0.0;
			argument_C = 0.0;
			startIndex = 0;
			endIndex = 0;
			isOk = true;
		}
	}
	
	/**
	 * plotNames must list the graph's plots in mGraphPlotsInUse order, because the name builder
	 * and folderIndexOfPlot turn spinner positions into indexes of that list. firstPlotIndex and
	 * secondPlotIndex are positions in the same list, or -1.
	 */
	void showFunctionsSetupDialog(int index, List<String> plotNames, int firstPlotIndex, int secondPlotIndex)
	{
		m_currentFunctionId = index;

		// Read the controls (objects)
		m_G1Spinner = (Spinner) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_spinner_plots1);
		m_G2Spinner = (Spinner) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_spinner_plots2);

		// Fresh adapters replace any previous ones, so selections from an earlier show do not
		// carry over.
		fillPlotSpinners(plotNames);
		
		// Set listeners
		m_G1Spinner.setOnItemSelectedListener(this);
		m_G2Spinner.setOnItemSelectedListener(this);

		// Init
		if (firstPlotIndex != -1)
		{
			m_G1Spinner.setSelection(firstPlotIndex);
		}
		// When no second plot is given, the second spinner mirrors the first. For example, (2, -1)
		// puts both spinners on position 2.
		if (secondPlotIndex != -1)
		{
			m_G2Spinner.setSelection(secondPlotIndex);
		}
		else
		{
			m_G2Spinner.setSelection(firstPlotIndex);
		}
		// Refilled each show, so the polynomial order goes back to the first label.
		fillOrderSpinner();
		// On the first show the argument reset happens before the text watchers are attached. On
		// later shows it triggers them, and the explicit refresh below follows either way.
		functionsDialogInitArguments();
		// Run after the spinners are set, so the layout for this function is in place before the
		// dialog appears.
		functionsDialogUpdateCoefficients(index);
		
		EditText argument1Box = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument1);		
		// Every argument edit regenerates the default name, unit and description. The watchers
		// are attached once per dialog, since the dialog is reused across shows.
		if (!m_argumentWatchersAdded)
		{
		m_argumentWatchersAdded = true;
		argument1Box.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
				updateFunctionNameUnitAndDescription(m_currentFunctionId);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
		});
		
		EditText argument2Box = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument2);		
		argument2Box.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
				updateFunctionNameUnitAndDescription(m_currentFunctionId);				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
		});
		
		EditText argument3Box = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument3);		
		argument3Box.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
				updateFunctionNameUnitAndDescription(m_currentFunctionId);				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
		});
		
		}

		// Final rebuild so the name, unit and description match this function's id, spinners and
		// argument text before display.
		updateFunctionNameUnitAndDescription(index);
		dialog_functionsSetup.show();

	}
	
	/**
	 * Formats one coefficient for the default name. ACTION_NONE: -2.0 gives "(-2.0)" and 3.0 gives
	 * "3.0". ACTION_ADD_BEFORE: 0 gives "", 2.5 gives " + 2.5" and -2.5 gives " - 2.5".
	 * ACTION_ADD_AFTER: 0 gives "", 4.0 gives "4.0 + " and -1.0 gives "(-1.0) + ".
	 * ACTION_MUL_AFTER: 1 gives "", 2.0 gives "2.0 * " and -3.0 gives "(-3.0) * ". Any other
	 * action code gives "".
	 */
	private String GetArgumentString(double argument, byte action) 
	{
		switch (action)
		{
		case ACTION_NONE:
			if (argument < 0)
			{
				return "(" + String.valueOf(argument) + ")";
			}
			else
			{
				return String.valueOf(argument);
			}

		case ACTION_ADD_BEFORE:
			if (argument == 0)
			{
				return "";
			}
			else if (argument > 0)
			{
				return " + " + String.valueOf(argument);
			}
			else
			{
				return " - " + String.valueOf(-argument);
			}
		
		case ACTION_ADD_AFTER:
			if (argument == 0)
			{
				return "";
			}
			else if (argument < 0)
			{
				return "(" + String.valueOf(argument) + ") + ";
			}
			else
			{
				return String.valueOf(argument) + " + ";
			}
				
		case ACTION_MUL_AFTER:
			if (argument == 1)
			{
				return "";
			}
			else if (argument < 0)
			{
				return "(" + String.valueOf(argument) + ") * ";
			}
			else
			{
				return String.valueOf(argument) + " * ";
			}
		}
		
		return "";
	}
	
	/**
	 * Regenerates the name, unit and description boxes from the current spinners and argument
	 * text. The name and unit the user typed are overwritten each time an argument or spinner
	 * changes. Only the argument boxes carry watchers, so writing the name and unit here does not
	 * re-trigger this method.
	 */
	private void updateFunctionNameUnitAndDescription(int index)
	{
		DefaultFunctionProps defaultFunctionProps;
		
		EditText nameBox = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_name);
		EditText unitBox = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_unit);
		TextView descriptionText = (TextView) dialog_functionsSetup.findViewById(R.id.dialog_function_setup_tv_function_description);
				
		// Spinner positions index mGraphPlotsInUse directly, which requires at least one plot in
		// use.
		int g1SelectedID = m_G1Spinner.getSelectedItemPosition();
		if (g1SelectedID == -1)
		{
			// Nothing selected -> force to fill the name with at least something for default
			g1SelectedID = 0;
		}
		
		int G2SelectedId = m_G2Spinner.getSelectedItemPosition();
		if (G2SelectedId == -1)
		{
			// Nothing selected -> force to fill the name with at least something for default
			G2SelectedId = 0;
		}
		
		// Relies on the static context being the main activity; the other lookups go through
		// CLogic instead.
		CMainWindow mainWindow = (CMainWindow) context;
		CDataBranch g1SelectedBranch = mainWindow.GetGraphWindow().mGraphPlotsInUse.get(g1SelectedID).dataBranch;
		String g1Name = "", g1Unit = "";
		// A plot with no data branch contributes an empty name and unit.
		if (g1SelectedBranch != null)
		{
			g1Name = g1SelectedBranch.getBranchName();
			g1Unit = g1SelectedBranch.getUnit();
		}
		
		CDataBranch g2SelectedBranch = mainWindow.GetGraphWindow().mGraphPlotsInUse.get(G2SelectedId).dataBranch;
		String g2Name = "", g2Unit = "";
		if (g2SelectedBranch != null)
		{
			g2Name = g2SelectedBranch.getBranchName();
			g2Unit = g2SelectedBranch.getUnit();
		}

		// Retrieve arguments eventually
		EditText argumentCtrl;
		// 1.0 is the neutral default, since ACTION_MUL_AFTER drops a factor of 1 from the name.
		double argument_A = 1.0, argument_B = 1.0, argument_C = 1.0;

		argumentCtrl = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument1);
		// Only isEnabled is checked, not visibility, so hidden but enabled boxes still feed their
		// text. Disabled boxes and unparsable text both count as 1.0.
		if (argumentCtrl.isEnabled())
		{
			try
			{
				argument_A = Double.valueOf(argumentCtrl.getText().toString());
			}
			catch(NumberFormatException ex)
			{
				argument_A = 1.0;
			}
		}
		
		argumentCtrl = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument2);
		if (argumentCtrl.isEnabled())
		{
			try
			{
				argument_B = Double.valueOf(argumentCtrl.getText().toString());
			}
			catch(NumberFormatException ex)
			{
				argument_B = 1.0;
			}
		}
		
		argumentCtrl = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument3);
		if (argumentCtrl.isEnabled())
		{
			try
			{
				argument_C = Double.valueOf(argumentCtrl.getText().toString());
			}
			catch(NumberFormatException ex)
			{
				argument_C = 1.0;
			}
		}

		defaultFunctionProps = getDefaultFunctionProperties(index, g1Name, g1Unit, g2Name, g2Unit, argument_A, argument_B, argument_C);
		
		nameBox.setText(defaultFunctionProps.name);
		unitBox.setText(defaultFunctionProps.unit);		
		descriptionText.setText(defaultFunctionProps.description);
	}
	
	/**
	 * Fields a case does not set stay null. Curve fits, tangent, Fourier and equivalence leave
	 * description null, and statistics, blood pressure and the header ids leave all three null.
	 */
	class DefaultFunctionProps 
	{
		String name;
		String unit;
		String description;
	}
	
	/**
	 * Builds the display strings for one function from the plot names, units and coefficients.
	 * Function labels come from string resources, so the examples below write F for the label. Ids
	 * without a case return an object whose fields are all null.
	 */
	DefaultFunctionProps getDefaultFunctionProperties(int functionId, String g1Name, String g1Unit, String g2Name, String g2Unit, double argument_A, double argument_B, double argument_C)
	{
		DefaultFunctionProps defaultFunctionProps = new DefaultFunctionProps();
		String functionName, variableName, multiplicationSign;
		
		switch (functionId)
		{
		// The four curve fits share one pattern: the label followed by the first plot's name in
		// parentheses, with an empty unit.
		case CFunctionsSetupDialog.CURVE_FIT_EXPONENTIAL_INDEX:
			functionName = context.getResources().getString(R.string.curve_fit_name_exp);
			variableName = g1Name;
			
			defaultFunctionProps.name = functionName + "(" + variableName + ")";
			defaultFunctionProps.unit = "";
			break;
			
		case CFunctionsSetupDialog.CURVE_FIT_LINEAR_INDEX:
			functionName = context.getResources().getString(R.string.curve_fit_name_linear);
			variableName = g1Name;
			
			defaultFunctionProps.name = functionName + "(" + variableName + ")";
			defaultFunctionProps.unit = "";					
			break;
			
		case CFunctionsSetupDialog.CURVE_FIT_POLYNOMIAL_INDEX:
			functionName = context.getResources().getString(R.string.curve_fit_name_polynomial);
			variableName = g1Name;
			
			defaultFunctionProps.name = functionName + "(" + variableName + ")";
			defaultFunctionProps.unit = "";					
			break;
			
		case CFunctionsSetupDialog.CURVE_FIT_POWER_INDEX:
			functionName = context.getResources().getString(R.string.curve_fit_name_power);
			variableName = g1Name;
			
			defaultFunctionProps.name = functionName + "(" + variableName + ")";
			defaultFunctionProps.unit = "";					
			break;
			
		// Yields A * F(B * x). For example, A=1 and B=-2 on a plot "Temp" give "F((-2.0) * Temp)",
		// keeping the first plot's unit.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX:
			functionName = context.getResources().getString(R.string.function_name_absolute);
			variableName = g1Name;
			
			String functionNameP1 = "";
			
			functionNameP1 += GetArgumentString(argument_A, ACTION_MUL_AFTER);
			defaultFunctionProps.name = functionNameP1 + functionName + "(" + GetArgumentString(argument_B, ACTION_MUL_AFTER) +  variableName + ")";
			defaultFunctionProps.unit = g1Unit;
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_absolute);
			break;
			
		// The unit survives only when both plots share it. For example, "V" and "V" give "V",
		// while "V" and "A" give "".
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_ADD_INDEX:
			functionName = context.getResources().getString(R.string.function_name_add);
			String variableNameP1, variableNameP2;
			String additionSign = " + ";
			
			variableNameP1 = GetArgumentString(argument_A, ACTION_MUL_AFTER) + g1Name;
			variableNameP2 = GetArgumentString(argument_B, ACTION_MUL_AFTER) + g2Name;
			
			defaultFunctionProps.name = functionName + "(" + variableNameP1 + additionSign + variableNameP2 + ")";
			if (g1Unit.equals(g2Unit))
			{
				defaultFunctionProps.unit = g1Unit;
			}
			else
			{
				defaultFunctionProps.unit = "";
			}
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_add);
			break;
			
		// An X axis index of -1 means a time axis. Then the graph's X label and the seconds string
		// are used; otherwise the name and unit come from the X plot's branch.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX:
			CMainWindow mainWindow = CLogic.getInstance().getMainWindow();
			CGraphWindow graphWindow = mainWindow.GetGraphWindow();

			String derivativeSign = context.getResources().getString(R.string.function_name_derivative);

			if (graphWindow.getXAxisPlotIndex() == -1)
			{
				defaultFunctionProps.name = derivativeSign + "(" + g1Name + ") / " + derivativeSign + "(" + graphWindow.getXAxisPlotLabel() + ")";
				defaultFunctionProps.unit = g1Unit + "/" + context.getResources().getString(R.string.s);
				defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_derivative) + "t";
			}
			else
			{
				String xAxis = graphWindow.mGraphPlotsInUse.get(graphWindow.getXAxisPlotIndex()).dataBranch.getBranchName();
				
				defaultFunctionProps.name = derivativeSign + "(" + g1Name + ") / " + derivativeSign + "(" + xAxis + ")";
				defaultFunctionProps.unit = g1Unit + "/" + graphWindow.mGraphPlotsInUse.get(graphWindow.getXAxisPlotIndex()).dataBranch.getUnit();
				defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_derivative) + "(" + xAxis + ")";
			}
			break;
			
		// Equal units cancel to "". An empty first unit also gives "". Otherwise, for example, "V"
		// over "A" gives "(V)/(A)".
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
			functionName = context.getResources().getString(R.string.function_name_divide);
			String divideSign = " / ";
			
			variableNameP1 = GetArgumentString(argument_A, ACTION_MUL_AFTER) + g1Name;
			variableNameP2 = GetArgumentString(argument_B, ACTION_MUL_AFTER) + g2Name;
			
			defaultFunctionProps.name = functionName + "(" + variableNameP1 + divideSign + variableNameP2 + ")";
			if (g1Unit.isEmpty())
			{
				defaultFunctionProps.unit = "";
			}
			else if (g1Unit.equals(g2Unit))
			{
				defaultFunctionProps.unit = "";
			}
			else
			{
				defaultFunctionProps.unit = "(" + g1Unit + ")/(" + g2Unit + ")";
			}
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_divide);
			break;
			
		// With A=2, B=1 and C=-3 on "Temp", the name is "2.0 * F(Temp) - 3.0". With the reset
		// values of 1 it reads "F(Temp) + 1.0".
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_EXP_INDEX:
			functionName = context.getResources().getString(R.string.function_name_exp);
			variableName = g1Name;

			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_MUL_AFTER) + functionName + "(" + GetArgumentString(argument_B, ACTION_MUL_AFTER) + variableName + ")" + GetArgumentString(argument_C, ACTION_ADD_BEFORE);
			defaultFunctionProps.unit = "";
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_exp);
			break;
			
		// A is an additive constant placed in front of the label. A=5 and B=1 give "5.0 +
		// F(Temp)", and A=0 gives "F(Temp)". The unit multiplies by seconds or by the X plot's
		// unit.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX:
			functionName = context.getResources().getString(R.string.function_name_integral);
			variableName = g1Name;

			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_ADD_AFTER) + functionName + "(" + GetArgumentString(argument_B, ACTION_MUL_AFTER) + variableName + ")";

			CMainWindow mainWindow2 = CLogic.getInstance().getMainWindow();
			CGraphWindow graphWindow2 = mainWindow2.GetGraphWindow();
			if (graphWindow2.getXAxisPlotIndex() == -1)
			{
				defaultFunctionProps.unit = g1Unit + "*" + context.getResources().getString(R.string.s);
				defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_integral) + "t";
			}
			else
			{
				defaultFunctionProps.unit = g1Unit + "*" + graphWindow2.mGraphPlotsInUse.get(graphWindow2.getXAxisPlotIndex()).dataBranch.getUnit();
				defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_integral) + "(" + graphWindow2.mGraphPlotsInUse.get(graphWindow2.getXAxisPlotIndex()).dataBranch.getBranchName() + ")";
			}
			break;
			
		// Reads as A * x + B. For example, A=2 and B=-1 on "Temp" give "2.0 * Temp - 1.0", and the
		// reset values give "Temp + 1.0".
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX:
			variableName = g1Name;

			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_MUL_AFTER) + variableName + GetArgumentString(argument_B, ACTION_ADD_BEFORE);
			defaultFunctionProps.unit = g1Unit;
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_linear);
			break;
			
		// Same A * F(B * x) pattern as absolute, with an empty unit. Log10 below follows it too.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LN_INDEX:
			functionName = context.getResources().getString(R.string.function_name_ln);
			variableName = g1Name;

			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_MUL_AFTER) + functionName + "(" + GetArgumentString(argument_B, ACTION_MUL_AFTER) + variableName + ")";
			defaultFunctionProps.unit = "";
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_ln);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LOG10_INDEX:
			functionName = context.getResources().getString(R.string.function_name_log10);
			variableName = g1Name;

			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_MUL_AFTER) + functionName + "(" + GetArgumentString(argument_B, ACTION_MUL_AFTER) + variableName + ")";
			defaultFunctionProps.unit = "";
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_log10);
			break;
			
		// Equal units become the squared form, for example "(V)" followed by the square string. An
		// empty first unit gives "".
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
			functionName = context.getResources().getString(R.string.function_name_multiply);
			multiplicationSign = " * ";
			
			variableNameP1 = GetArgumentString(argument_A, ACTION_MUL_AFTER) + g1Name;
			variableNameP2 = GetArgumentString(argument_B, ACTION_MUL_AFTER) + g2Name;
			
			defaultFunctionProps.name = functionName + "(" + variableNameP1 + multiplicationSign + variableNameP2 + ")";
			if (g1Unit.isEmpty())
			{
				defaultFunctionProps.unit = "";
			}
			else if (g1Unit.equals(g2Unit))
			{
				defaultFunctionProps.unit = "(" + g1Unit + ")" + context.getResources().getString(R.string.square);
			}
			else
			{
				defaultFunctionProps.unit = "(" + g1Unit + ")*(" + g2Unit + ")";
			}
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_multiply);
			break;
			
		// additionSign was declared in the add case. It shares the switch block's scope, so it is
		// assigned here before use.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
			functionName = context.getResources().getString(R.string.function_name_sub);
			additionSign = " - ";
			
			variableNameP1 = GetArgumentString(argument_A, ACTION_MUL_AFTER) + g1Name;
			variableNameP2 = GetArgumentString(argument_B, ACTION_MUL_AFTER) + g2Name;
			
			defaultFunctionProps.name = functionName + "(" + variableNameP1 + additionSign + variableNameP2 + ")";
			if (g1Unit.equals(g2Unit))
			{
				defaultFunctionProps.unit = g1Unit;
			}
			else
			{
				defaultFunctionProps.unit = "";
			}
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_subtract);
			
			break;
			
		// The square layout hides argument 2, but its enabled box still holds the reset "1", so B
		// normally drops out of the name.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SQUARE_INDEX:
			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_MUL_AFTER) + "(" + GetArgumentString(argument_B, ACTION_MUL_AFTER) + g1Name + ")" + context.getResources().getString(R.string.square);
			defaultFunctionProps.unit = "(" + g1Unit + ")" + context.getResources().getString(R.string.square);
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_square);
			break;
			
		// Reads as A * F(B * x + C). The reset values give "F(Temp + 1.0)".
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX:
			functionName = context.getResources().getString(R.string.function_name_sqrt);

			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_MUL_AFTER) + functionName + "(" + GetArgumentString(argument_B, ACTION_MUL_AFTER) + g1Name + GetArgumentString(argument_C, ACTION_ADD_BEFORE) + ")";
			defaultFunctionProps.unit = "";
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_square_root);
			break;
			
		// A is printed even when it equals 1. For example, A=-2, B=3 and C=0 give "(-2.0) / (Temp
		// + 3.0)".
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX:
			defaultFunctionProps.name = GetArgumentString(argument_A, ACTION_NONE) + " / (" + g1Name + GetArgumentString(argument_B, ACTION_ADD_BEFORE) + ")" + GetArgumentString(argument_C, ACTION_ADD_BEFORE);
			defaultFunctionProps.unit = "1/(" + g1Unit + ")";
			defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_reciprocal);
			break;
			
		// Tangent and Fourier below only wrap the first plot's name in their list label, with no
		// description.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_TANGENT_INDEX:
			defaultFunctionProps.name = context.getResources().getString(R.string.functionsList_TangentLine) + "(" + g1Name + ")";
			defaultFunctionProps.unit = "";
			break;
			
		case CFunctionsSetupDialog.FOURIER_TRANSFORM_INDEX:
			defaultFunctionProps.name = context.getResources().getString(R.string.functionsList_FourierTransform) + "(" + g1Name + ")";
			defaultFunctionProps.unit = "";
			break;
			
		// Returns all fields null, so the name, unit and description boxes are set to null text.
		case CFunctionsSetupDialog.STATISTICS_INDEX:
			break;
			
		case CFunctionsSetupDialog.PH_EQUIVALENCE_POINT_INDEX:
			defaultFunctionProps.name = context.getResources().getString(R.string.functionsList_EquivalencePoint) + "(" + g1Name + ")";
			defaultFunctionProps.unit = "";					
			break;
		}
		
		return defaultFunctionProps;
	}
	
	/**
	 * Both spinners get the same items, so a position means the same plot in either spinner and in
	 * mGraphPlotsInUse.
	 */
	private void fillPlotSpinners(List<String> plots)
	{
		ArrayAdapter<String> adapter;

		adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_plot_name, plots);
		m_G1Spinner.setAdapter(adapter);
		
		adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_plot_name, plots);
		m_G2Spinner.setAdapter(adapter);
	}
	
	/**
	 * Nine order labels. collectFunctionSetup parses the chosen one and adds 1.
	 */
	private void fillOrderSpinner()
	{
		Resources resources = context.getResources();

		String polynomialOrder[] = 
				new String[]{resources.getString(R.string.polynomialOrders_1), resources.getString(R.string.polynomialOrders_2), resources.getString(R.string.polynomialOrders_3),
					resources.getString(R.string.polynomialOrders_4), resources.getString(R.string.polynomialOrders_5), resources.getString(R.string.polynomialOrders_6),
					resources.getString(R.string.polynomialOrders_7), resources.getString(R.string.polynomialOrders_8), resources.getString(R.string.polynomialOrders_9)};		
		
		ArrayAdapter<String> adapter;
		
		adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_plot_name, polynomialOrder);
		Spinner spinner = (Spinner) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_spinner_choose_order);
		spinner.setAdapter(adapter);
	}
			
	/**
	 * Shows or hides the order row, description row, second plot and argument boxes for one
	 * function id. Visibility is never reset first, so the headers, statistics, blood pressure,
	 * the other curve fits and equivalence keep whatever layout the previous show left.
	 */
	private void functionsDialogUpdateCoefficients(int functionId)
	{
		LinearLayout orderLinearLayout = (LinearLayout) dialog_functionsSetup.findViewById(R.id.ll_chooseOrder);
		LinearLayout descriptionLinearLayout = (LinearLayout) dialog_functionsSetup.findViewById(R.id.llh_description);
		TextView plots2TextView = (TextView) dialog_functionsSetup.findViewById(R.id.tv_plots2);
		TextView arg1TextView = (TextView) dialog_functionsSetup.findViewById(R.id.tv_arg1);
		TextView arg2TextView = (TextView) dialog_functionsSetup.findViewById(R.id.tv_arg2);
		TextView arg3TextView = (TextView) dialog_functionsSetup.findViewById(R.id.tv_arg3);
		Spinner plots2Spinner = m_G2Spinner;
		EditText argument1EditText = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument1);
		EditText argument2EditText = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument2);
		EditText argument3EditText = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument3);

		switch (functionId)
		{
		case CFunctionsSetupDialog.CURVE_FIT_HEADER:
			break;
			
		// The only case that shows the order row. It also hides the description and every argument
		// box.
		case CFunctionsSetupDialog.CURVE_FIT_POLYNOMIAL_INDEX:
			orderLinearLayout.setVisibility(View.VISIBLE);
			descriptionLinearLayout.setVisibility(View.GONE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.GONE);
			arg2TextView.setVisibility(View.GONE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.GONE);
			argument2EditText.setVisibility(View.GONE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_HEADER:
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_ADD_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.VISIBLE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.VISIBLE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		// Derivative, tangent and Fourier hide all arguments, yet the hidden boxes still hold "1"
		// and are parsed on OK.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.GONE);
			arg2TextView.setVisibility(View.GONE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.GONE);
			argument2EditText.setVisibility(View.GONE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.VISIBLE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.VISIBLE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_EXP_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.VISIBLE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.VISIBLE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LN_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_LOG10_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.VISIBLE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.VISIBLE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.VISIBLE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.VISIBLE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.GONE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.VISIBLE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.VISIBLE);
			break;
			
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.VISIBLE);
			arg3TextView.setVisibility(View.VISIBLE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.VISIBLE);
			argument3EditText.setVisibility(View.VISIBLE);
			break;

		// Only argument 1 is shown, although the name builder also reads argument 2.
		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SQUARE_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.VISIBLE);
			arg2TextView.setVisibility(View.GONE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.VISIBLE);
			argument2EditText.setVisibility(View.GONE);
			argument3EditText.setVisibility(View.GONE);
			break;

		case CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_TANGENT_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.GONE);
			arg2TextView.setVisibility(View.GONE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.GONE);
			argument2EditText.setVisibility(View.GONE);
			argument3EditText.setVisibility(View.GONE);
			break;

		case CFunctionsSetupDialog.FOURIER_TRANSFORM_INDEX:
			orderLinearLayout.setVisibility(View.GONE);
			descriptionLinearLayout.setVisibility(View.VISIBLE);
			plots2TextView.setVisibility(View.GONE);
			arg1TextView.setVisibility(View.GONE);
			arg2TextView.setVisibility(View.GONE);
			arg3TextView.setVisibility(View.GONE);
			plots2Spinner.setVisibility(View.GONE);
			argument1EditText.setVisibility(View.GONE);
			argument2EditText.setVisibility(View.GONE);
			argument3EditText.setVisibility(View.GONE);
			break;

		case CFunctionsSetupDialog.STATISTICS_INDEX:
			break;
			
		case CFunctionsSetupDialog.BLOOD_PRESSURE_INDEX:
			break;
		}
				
	}

	/**
	 * Resets all three boxes to "1". This is neutral for ACTION_MUL_AFTER but shows up as " + 1.0"
	 * or "1.0 + " wherever an argument is formatted additively.
	 */
	private void functionsDialogInitArguments()
	{
		EditText argument1EditText = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument1);
		EditText argument2EditText = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument2);
		EditText argument3EditText = (EditText) dialog_functionsSetup.findViewById(R.id.dialog_math_functions_et_argument3);		

		argument1EditText.setText("1");
		argument2EditText.setText("1");
		argument3EditText.setText("1");
	}
	
	/**
	 * A change in either spinner rebuilds the defaults, replacing any name the user typed.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		updateFunctionNameUnitAndDescription(m_currentFunctionId);
	}

	/**
	 * Nothing to do, since the name builder already treats -1 as position 0.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
}
