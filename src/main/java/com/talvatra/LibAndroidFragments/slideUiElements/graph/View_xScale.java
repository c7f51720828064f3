/*
 * A horizontal axis view that sets its own height to what its tick marks, labels and optional
 * title need, then draws labels at rounded steps between the scale's minimum and maximum. The step
 * starts from the order of magnitude of the span. It doubles until the number of steps fits the
 * count of label slots, where each slot is sized from the formatted maximum value. When the stored
 * tick offset or the tick spacing changes, the new values go out through sendMsg_ParamsChanged.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.albeBex.Utils;

@SuppressLint("Instantiatable")
public class View_xScale extends View_Scale {

    public View_xScale(Context context) {
        super(context);
        init();
    }
    public View_xScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void setScaleHeight(int height)
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }

    /**
     * The height is a 1 px base, plus 8 px when tick lines are drawn, plus one label font height,
     * plus one title font height only when the title is not empty.
     */
    private int GetExpectedHeight() {
        int ticks = 0;
        if (isDrawTicksLine) {
            ticks = 8;
        }

        int title = 0;
        if (!getScaleTitleText().isEmpty()) {
            title = (int)Utils.getFontHeight(paint_TitleText);
        }
        return 1 + ticks + (int) (Utils.getFontHeight(paint_ScaleText)) + title;
    }

    @Override 
    protected void onDraw(Canvas canvas) {
    	
    	// The height is corrected inside onDraw, so a change appears only after the layout pass
    	// that setLayoutParams requests.
    	int expected = GetExpectedHeight();
    	if (expected != getHeight())
    	{
    		setScaleHeight(expected);
    	}
        
        super.onDraw(canvas);
        drawXScale(canvas, paint_ScaleText, (float) getScaleMinVal(), (float) getScaleMaxVal(), 1, 1);

        String scaleTitleText = getScaleTitleText();
        if (!scaleTitleText.isEmpty())    {
            drawBottomScaleHeader(canvas, scaleTitleText);
        }
    }

       public void drawXScale(Canvas canvas,
                   Paint paintForScale,
                   float scaleXmin,
                   float scaleXmax,
                   float ExpTimeInterval,
                   int timeMultiplayer)  {

        drawScaleBgColor(canvas, getScaleBgColor());

        // At least two decimal places are used, whatever CalcDecimalPlaces returns.
        short nDecimalPlaces = (short) Math.max(2, View_LineGraph.CalcDecimalPlaces(ExpTimeInterval, scaleXmin, scaleXmax));

           String str = Utils.Double2String(timeMultiplayer*scaleXmax, nDecimalPlaces, false, false);
           String format = String.format("%s", str);

           // The maximum value, formatted and widened by a 10 px margin, sets the width of one
           // label slot.
           int fmtWidthPx = Utils.getStringWidth(paintForScale, format) + 10;
           float xScaleMinVal = scaleXmin;
           float xScaleMaxVal = scaleXmax;
           float xGridPixels = fmtWidthPx;
           // Converting that slot width from pixels at the left edge into scale units gives how
           // much value one label width covers.
           float xGridUnits = View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(), (int) (getInternalRectLeft() + xGridPixels), scaleXmin, scaleXmax) - View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(), getInternalRectLeft(), scaleXmin, scaleXmax);

           double xGridUnitsmin;
           double xGridUnitsmax;
           float labelmin = xScaleMinVal; // these will hold the min and max scale values on our graph
           float labelmax = xScaleMaxVal;

           // The starting step is a power of ten one below the span's rounded magnitude; for a
           // span of 40, log10 is 1.60, its floor is 1 and the fraction 0.60 is above 0.5, so the
           // exponent becomes 2 and the step is 10.
           double  exp10 = Math.log10(labelmax - labelmin);
           int  beforecomma = (int) Math.floor(exp10);
           double valcomma = exp10 - (int) exp10;
           if (valcomma > 0.5)
           {
               beforecomma++;
           }

           double GridUnitroundinterval = 10;

           GridUnitroundinterval = Math.pow(GridUnitroundinterval,(beforecomma-1));
           xGridUnitsmin = Utils.GetRoundVal(labelmin, xGridUnits); // These will be the actual values of
           xGridUnitsmax = Utils.GetRoundVal(labelmax, xGridUnits); // the first and last displayed labels

           // When rounding gives the same value at both ends, scaling by 0.9 and 1.1 pulls them
           // apart, unless both are zero.
           if (xGridUnitsmin == xGridUnitsmax)   {
               xGridUnitsmin *= 0.9f;
               xGridUnitsmax *= 1.1f;
           }

           // Each slot is the label width plus another 10 px gap; for example, a 300 px inner
           // width and 40 px labels give 300 / 50 + 1 = 7 ticks.
           int numberOfTicks = (getInternalRectRight() - getInternalRectLeft()) / (fmtWidthPx+10) + 1;

           // The step keeps doubling while the span holds more steps than there are slots; for
           // example, a span of 100 with a step of 10 and 7 slots doubles once to 20, which gives
           // 5 steps.
           while (((xGridUnitsmax-xGridUnitsmin)/GridUnitroundinterval) > numberOfTicks)  {
               xGridUnitsmin = Utils.GetRoundVal(labelmin, GridUnitroundinterval); // These will be the actual values of
               xGridUnitsmax = Utils.GetRoundVal(labelmax, GridUnitroundinterval); // the first and last displayed labels
               GridUnitroundinterval *= 2;
           }

           // Now drawing from the value of the rounded minimum, in interval steps
           // up to the rounded maximum

        double value = xGridUnitsmin;
        // One extra repeat, together with the <= in the loop, lets the ticks run past the rounded
        // maximum; the bounds check below skips the ones that fall outside.
        int numberOfRepeats = (int) (((xGridUnitsmax - xGridUnitsmin) / GridUnitroundinterval) + 1.0);

           for (int ii = 0; ii <= numberOfRepeats; ii++)  {
               long nOffsetPx = (long) View_LineGraph.RealXToPtX(value, (double) scaleXmin, (double) scaleXmax, getInternalRectLeft(), getInternalRectRight()); // Offset from graph boundary in pixels

               long nOffsetPxNewVal = (long) View_LineGraph.RealXToPtX(value + GridUnitroundinterval, (double) scaleXmin, (double) scaleXmax, getInternalRectLeft(), getInternalRectRight()); // Offset from graph boundary in pixels
               long nSpaceBetweenTicks = nOffsetPxNewVal - nOffsetPx;

               // The comparison runs only on the first pass; the stored offset is the pixel
               // position of the value one step above the rounded minimum, and a message goes out
               // only when it or the spacing has changed.
               if (ii == 0) {
                   if ((firstTickOffset != nOffsetPxNewVal) || (spaceBetweenTicks != nSpaceBetweenTicks))      {
                       firstTickOffset = nOffsetPxNewVal;
                       spaceBetweenTicks = nSpaceBetweenTicks;
                       sendMsg_ParamsChanged(MSG_SCALE_TICK_PARAMS_CHANGED, (int)firstTickOffset, PADDING_LEFT, spaceBetweenTicks);
                   }
               }

               if ((nOffsetPx >= getInternalRectLeft()) && (nOffsetPx <= getInternalRectRight()))
                    {
                        // Tick labels use the same decimal places as the measured label.
                        DrawXOneTick(canvas, paintForScale, (short) nOffsetPx, (float)value, nDecimalPlaces);
                    }

                   if (isDrawTicksLine) {
                       // Minor marks sit half a step before each labelled tick and are drawn only
                       // when strictly inside the inner rectangle.
                       if ((nOffsetPx - nSpaceBetweenTicks / 2 > getInternalRectLeft()) && (nOffsetPx - nSpaceBetweenTicks / 2 < getInternalRectRight())) {
                           int xLocation = (int) (nOffsetPx - nSpaceBetweenTicks / 2);
                           canvas.drawLine(xLocation, 2, xLocation, 2 + 2, paintForScale);
                       }
                   }

               value = value + GridUnitroundinterval;
           }  // for ii = 0
   } // function

    
    /**
     * Each label is centred on its tick by shifting it left by half its width; with tick lines,
     * the baseline sits below the 6 px mark at 2 + 6 + 1 + font height, and without them it sits
     * one font height from the top.
     */
    void DrawXOneTick(Canvas canvas, Paint paintForScale, short nOffsetPx, float fTickVal, short nDecimalPlaces)   {

        if (nOffsetPx > getInternalRectRight())
            return;

        String aStr = Utils.Double2String(fTickVal, nDecimalPlaces, false, false);

        int nWidth = Utils.getStringWidth(paintForScale, aStr);
        if (isDrawTicksLine)    {
            canvas.drawLine(nOffsetPx, 2, nOffsetPx, 2 + 6, paintForScale);
            canvas.drawText(aStr, nOffsetPx - nWidth/2, 2 + 6 + 1 + Utils.getFontHeight(paintForScale), paintForScale);
        }   else    {
            canvas.drawText(aStr, nOffsetPx - nWidth/2, 2 - 1 + Utils.getFontHeight(paintForScale), paintForScale);
        }
    }

    private void drawBottomScaleHeader(Canvas canvas, String scaleText) {

        String str = scaleText;
        int strWidth = Utils.getStringWidth(paint_TitleText, str);

        int x = (canvas.getWidth()/2) - strWidth/2;
        int x1 = x + strWidth;

        // The title is centred across the canvas, with its baseline half a font height above the
        // bottom of the scale.
        int y = (int) (getScaleHeight() - Utils.getFontHeight(paint_TitleText)/2);

        drawTextOnPath(canvas, paint_TitleText, str, x, y, x1, y);
    }
}
