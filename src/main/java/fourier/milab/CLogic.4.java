package fourier.milab;
import android.os.AsyncTask;
import com.talvatra.lab_mate.EnumSensors;
import java.util.ArrayList;
import java.util.Iterator;

public class CLogic {

	private CMainWindow 						m_mainWindow = null;
	private ArrayList<CDataBranch>				mFunctionBranchesArray = new ArrayList<CDataBranch>();
	private CDataBranch							mFunctionBranch;

	/**
	 * Async task that calculates a function branch from the selected data branches
	 */
	class AS_FunctionCalc extends AsyncTask<Void, Integer, Integer> {
		CDataBranch 		mCurrentBranch1;
		CDataBranch 		mCurrentBranch2;
		CDataFolder			mDataFolder;
		private int 		mFunctionCode;
		private int 		startIndex;
		private int 		endIndex;
		CFunctionsSetupDialog.FunctionSetup 	m_functionSetup;
		private int							 	m_BranchXAxisPlotIndex;

		/**
		 * Returns 0 on success or an error code: 1 no data folder, 2 folder has no branches, 3 a
		 * required source branch is null, 4 the index range is empty or reversed, 5 unknown
		 * function code or a non-pH branch for the equivalence point.
		 */
		@Override
		protected Integer doInBackground(Void... similar) {
			// for graphic scaling
			CGraphPlot plot;
			// Scale Y (left) axis
			boolean ToScale = true;
			int LogOffset = 0;
			int errorCode = 0;
			
			if (mDataFolder == null) {
				errorCode = 1;
				return errorCode;
			}

			if (mDataFolder.GetNumberOfBranches() < 1) {
				errorCode = 2;
				return errorCode;
			}

			if (null == mCurrentBranch1) {
				errorCode = 3;
				return errorCode;
			}

			// Needs endIndex greater than startIndex; equal indexes (a single sample) are rejected
			// the same as a reversed range.
			if (endIndex - startIndex < 1) {
				errorCode = 4;
				return errorCode;
			}
			
			//create new branch for function (not for the equivalence point)
			if (mFunctionCode != 20) {
				// Fourier swaps in the current data folder after the branch-count check above,
				// which was made against the folder the task was given.
				if (mFunctionCode == 19) {
					//Fourier function adds its result to the current data folder
					mDataFolder = getCurrentDataFolder();
				}
				mFunctionBranch = createFunctionBranch(mCurrentBranch1, mDataFolder);		

			}
			// With another branch as the X axis, samples are spaced by index, so the step is 1.
			// Otherwise the step comes from the sampling rate of the first branch.
			float timeInterval;
			if (m_BranchXAxisPlotIndex != -1)
				timeInterval = 1;
			else {
				timeInterval = CMiLabDef.GetExperimentInterval(mCurrentBranch1.m_enRate).TimeInterval; 
			}
			// Localized text handed to the regression fits for building their result labels.
			String sSquare = m_mainWindow.getResources().getString(R.string.square);
			switch (mFunctionCode) {
			case 0: // linear regression
			{
				//put result to the mFunctionBranch
				String label = CMathFunctions.curveFitLinearRegression(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								timeInterval,
								new SectionIndexes(startIndex, endIndex), mFunctionBranch.YArray, mFunctionBranch.XArray, sSquare, false);
				mFunctionBranch.setBranchName(label, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 1: // polynomial regression
			{
				String nameLabel = CMathFunctions.CurveFitPolynomialRegression(this, mCurrentBranch1.YArray,
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
						timeInterval,
						startIndex, endIndex, mFunctionBranch.YArray, mFunctionBranch.XArray, m_functionSetup.order, sSquare);
				// An empty fit label falls back to the name chosen in the function setup dialog.
				if (nameLabel.equalsIgnoreCase( "") ) {
					mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				}
				else {
					mFunctionBranch.setBranchName(nameLabel, -1);
				}
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 2: // power regression
			{
				String nameLabel = CMathFunctions.CurveFitPowerRegression(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval,
								startIndex, endIndex, mFunctionBranch, sSquare
						);
				// Power regression is the only fit whose label is checked for null as well as
				// empty.
				if (nameLabel == null || nameLabel.equalsIgnoreCase( "")) {
					mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				}
				else {
					mFunctionBranch.setBranchName(nameLabel, -1);
				}
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 3: // exponential regression
			{
				String label = CMathFunctions.CurveFitExponentRegression(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval,
								startIndex, endIndex, mFunctionBranch.YArray, mFunctionBranch.XArray, sSquare);

				if (label.equalsIgnoreCase( "")) {
					mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				}
				else {
					mFunctionBranch.setBranchName(label, -1);
				}
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 19: // Fourier
			{
				//put result to the mFunctionBranch
				CMathFunctions.functionFourier(this, mCurrentBranch1, timeInterval, 
						startIndex, endIndex, mFunctionBranch);		

				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				// Tags the result so it can be told apart as a Fourier branch by its sensor id.
				mFunctionBranch.setUserSensorId(EnumSensors.FUNCTION_FOURIER);
				// Fourier output is not in the source's units, so it is not scaled to the source
				// plot.
				ToScale = false;
			}
			break;
			case 11: // exponent
			{
				CMathFunctions.functionExponent(this, mCurrentBranch1.YArray,
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, mFunctionBranch.YArray, mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B,
								(float)m_functionSetup.argument_C);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 12: // linear
			{
				CMathFunctions.functionLinear(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 13: // ln
			{
				CMathFunctions.functionLn(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
				// A nonzero LogOffset makes the scaling step below clamp the Y minimum to 0, for
				// ln, log10 and square root.
				LogOffset = -1;
			}
			break;
			case 14: // log10
			{
				CMathFunctions.functionLog10(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
				LogOffset = -1;
			}
			break;
			case 15: // square
			{
				CMathFunctions.functionSquare(this,	mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 16: // square root
			{
				CMathFunctions.functionSquareRoot(this,	mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray,
								mFunctionBranch.XArray,
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B,
								(float)m_functionSetup.argument_C);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
				LogOffset = -1;
			}
			break;
			case 17: // inverse
			{
				CMathFunctions.functionInverse(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 4: // integral
			{
				CMathFunctions.functionIntegral(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray,
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 5: // derivative
			{
				CMathFunctions.functionDerivative(this, mCurrentBranch1,
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval, 
								startIndex, 
								endIndex, 
								mFunctionBranch);		
				// The derivative branch records the key of the branch it was derived from.
				mFunctionBranch.setMidPointKey(mCurrentBranch1.m_key);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 20: // equivalence point, only for pH sensors
			{
				// Only these three pH sensor ids are accepted. Any other branch returns 5, the
				// same code as an unknown function.
				if (! (mCurrentBranch1.getUserSensorId() == EnumSensors.DT_PH_14_PH || 
						mCurrentBranch1.getUserSensorId() == EnumSensors.EN_PH_14_PH ||
						mCurrentBranch1.getUserSensorId() == EnumSensors.EN_DT_PH_14_PH))
				{
					errorCode = 5;
					return errorCode;
				}
				createEquivalencePoint(mCurrentBranch1, mDataFolder, timeInterval);

			}	
			break;
			case 18: // tangent at cursor 1
			{
				// The tangent is taken at the sample under cursor 1 in the graph window, read when
				// the task runs.
				int index = m_mainWindow.GetGraphWindow().m_Cursor1Data.m_SampleIndex;
				createTangentBranch(mCurrentBranch1,
						mDataFolder,
						timeInterval, 
						index,
						mFunctionBranch);		
			}
			break;
			case 7: // add
			{
				// Two-branch operations need a second branch and reuse error 3 when it is missing.
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				CMathFunctions.functionAdd(this, mCurrentBranch1.YArray,  
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								mCurrentBranch2.YArray, 
								mCurrentBranch2.XArray, 
								startIndex,
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 8: // subtract
			{
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				CMathFunctions.functionSubtract(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								mCurrentBranch2.YArray, 
								mCurrentBranch2.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		

				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;	
			}
			break;
			case 9: // multiply
			{
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				CMathFunctions.functionMultiply(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								mCurrentBranch2.YArray,
								mCurrentBranch2.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;	
			}
			break;
			case 10: // divide
			{
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				// Unlike add, subtract and multiply, divide also takes the second branch's X
				// values from the X-axis branch when one is set.
				CMathFunctions.functionDivide(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								mCurrentBranch2.YArray,
								m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch2.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 6: // absolute
			{
				CMathFunctions.functionAbsolute(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			// Codes not listed here, such as 21, end with error 5 and no scaling.
			default:
				errorCode = 5;
				return errorCode;
			}

			// Scaling follows the first source branch's plot. If it has none, the result keeps its
			// own range.
			plot = mCurrentBranch1.mCorrespondingPlot;
			if (plot != null) {
				// scale branch to fit corresponding plot
				if (ToScale) {
					// Every branch in mFunctionBranchesArray is rescaled, not only the one just
					// built.
					Iterator<CDataBranch> iterator = mFunctionBranchesArray.iterator();
					while (iterator.hasNext()) {
						CDataBranch dataBranch = iterator.next();
						dataBranch.YArray.setMinMaxValues(plot.getMinScale(), plot.getMaxScale());
					}
					if (mFunctionBranch != null)
						mFunctionBranch.YArray.setMinMaxValues(plot.getMinScale(), plot.getMaxScale());
				}
				// This runs after the ToScale step. The log and root cases set ToScale to false,
				// so only this clamp applies to them.
				if (LogOffset != 0) {
					// The minimum moves to 0 only when the maximum is positive, so the range never
					// turns empty or inverted. For example, a scale of -5..20 becomes 0..20.
					if (plot.getMaxScale() > 0) {
						Iterator<CDataBranch> iterator = mFunctionBranchesArray.iterator();
						while (iterator.hasNext()) {
							CDataBranch dataBranch = iterator.next();
							dataBranch.YArray.setMinMaxValues(0, plot.getMaxScale());
						}
						if (mFunctionBranch != null)
							mFunctionBranch.YArray.setMinMaxValues(0, plot.getMaxScale());
						// The plot's own scale is clamped too, so the axis matches the branches.
						plot.setMinMaxScales(0, plot.getMaxScale());
					}
				}
			}
			return errorCode;
		}
	}

}
