/*
 * A vertical axis view that sets its own width to fit its widest label, tick marks and title, then
 * draws value labels at rounded steps between the scale's minimum and maximum, on its left or
 * right side. DrawYScale does both jobs. With calcWidth true and a null canvas it only measures
 * and returns the width it needs. With calcWidth false it draws, and it calls GetExpectedWidth,
 * which runs DrawYScale again in measuring mode, to size the label rectangle. Changes to the top
 * tick position or to the tick spacing are passed on through sendMsg_ParamsChanged.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.albeBex.Utils;

@SuppressLint("Instantiatable")
public class View_yScale extends View_Scale {

    public static enum EN_ScaleDirection { left, right }

    private EN_ScaleDirection scaleDirection = EN_ScaleDirection.left;

    public View_yScale(Context context) {
        super(context);
        init();
    }
    public View_yScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * The new direction takes effect at the next draw; no redraw is requested here.
     */
    void setScaleDirection(EN_ScaleDirection scaleDirection)    {
        this.scaleDirection = scaleDirection;
    }
    private void setScaleWidth(int width)
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	   	
    	int expected = GetExpectedWidth();
    	if (expected != getWidth())
    	{
    		setScaleWidth(expected);
    	}
    	   
        super.onDraw(canvas);
        // Any direction other than right, including the default left, draws a left-hand scale
        // whose labels are right-aligned against the right edge.
        boolean bLeftScale = scaleDirection != EN_ScaleDirection.right;

        DrawYScale(canvas, paint_ScaleText, bLeftScale, false, getScaleMinVal(), getScaleMaxVal());

        String scaleTitleText = getScaleTitleText();
        if (!scaleTitleText.isEmpty())    {
            drawLeftScaleHeader(canvas, scaleTitleText);
        }
    }

    int GetExpectedWidth() {
        // measuring pass: nothing is drawn, only the needed width is returned
        float adjust_nWidth = DrawYScale(null, paint_ScaleText, true, true, getScaleMinVal(), getScaleMaxVal());
        // A fixed 6 px margin is added to the measured label, tick and title width.
        return (short) (int) (6.0f + adjust_nWidth);
    }

    private float DrawYScale(Canvas scaleCanvas,
                            Paint paintForScale,
                            boolean aLeftScale,
                            boolean calcWidth,
                             double aMinValue,
                             double aMaxValue)   {
        Rect leftOrRightScaleRect = null;
        if (!calcWidth) {
            int nHeight = getScaleHeight() - getScaleBottomPadding();
            // The rectangle spans the expected width and the scale height minus the bottom
            // padding; DrawYLongTick skips labels above its top.
            leftOrRightScaleRect = new Rect(0, 0, GetExpectedWidth(), nHeight);
        }

        int myGridTwoDir_Top = getInternalRectTop();
        int myGridTwoDir_Ht = getInternalRectBottom();

        // The number of ticks that fit comes from the inner rectangle's top and bottom and the
        // font height.
        int numberofvalues = View_LineGraph.CalcNumTicks(myGridTwoDir_Top, myGridTwoDir_Ht, Utils.getFontHeight(paintForScale));

        // The starting step is a power of ten one below the range's rounded magnitude; for 0 to
        // 250, log10 is 2.40, the fraction 0.40 is not above 0.5, so actual is 2 and the step is
        // 10.
        float  exp10 = (float) Math.log10(aMaxValue-aMinValue);
        float  beforecomma = exp10 % 1;
        int  actual = (int) (Math.floor(exp10) + (beforecomma > 0.5 ? 1 : 0));

        float interval = (float) Math.pow(10, (actual-1));

        float labelmin = (float) Utils.GetRoundVal(aMinValue, interval);
        float labelmax = (float) Utils.GetRoundVal(aMaxValue, interval);
        // The step doubles while the rounded range holds more steps than there are ticks; for
        // example, a range of 250 with room for 8 ticks goes from 10 to 20 to 40 and stops at
        // about 6 steps.
        while (((labelmax-labelmin)/interval) > numberofvalues)     {
            interval *= 2;
            labelmin = (float) Utils.GetRoundVal(aMinValue, interval);
            labelmax = (float) Utils.GetRoundVal(aMaxValue, interval);
        }

        int num_digits = 2;
        float trunc_val = 1.0f;

        // Decimal places start at 2 and grow while the step is below 10 to the power of minus that
        // count, up to a cap of 6; for example, a step of 0.0005 gives 4.
        while (( interval * trunc_val) < Math.pow(10.0,-num_digits))   {
            num_digits++;
            if (num_digits > 5) {
                break;
            }
        }

        if (!calcWidth) {
            drawScaleBgColor(scaleCanvas, getScaleBgColor());

            // The spacing is measured between the top label and the one below it, with a floor of
            // 1 px; firstTickOffset holds the pixel position of the top label.
            double nextYValue = labelmax - interval;
            double yValue = labelmax;
            double ssPos1 = View_LineGraph.RealYToPtY(nextYValue, aMinValue, aMaxValue, myGridTwoDir_Top, myGridTwoDir_Ht);
            double ssPos2 = View_LineGraph.RealYToPtY(yValue, aMinValue, aMaxValue, myGridTwoDir_Top, myGridTwoDir_Ht); // y offset from top in pixels of top of graph labels
            double nSpaceBetweenTicks = Math.max(1, ssPos1 - ssPos2);
            if ((firstTickOffset != ssPos2) || (spaceBetweenTicks != nSpaceBetweenTicks))      {
                firstTickOffset = ssPos2;
                spaceBetweenTicks = nSpaceBetweenTicks;

                sendMsg_ParamsChanged(MSG_SCALE_TICK_PARAMS_CHANGED, (int)firstTickOffset, PADDING_TOP, spaceBetweenTicks);
            }

            // Steps accumulate in floating point, so the bound allows half an interval of slack.
            for (double nValue = labelmin; nValue <= labelmax + interval / 2; nValue += interval) {
                ssPos1 = View_LineGraph.RealYToPtY(nValue, aMinValue, aMaxValue, myGridTwoDir_Top, myGridTwoDir_Ht); // y offset from top in pixels of top of graph labels

                boolean bUseSigFigs = false;

               // Positions inside the inner rectangle get a long tick with a label.
               if ((ssPos1 >= myGridTwoDir_Top) && (ssPos1 <= myGridTwoDir_Ht))
               {
                   DrawYLongTick(scaleCanvas, (short) ssPos1, trunc_val * nValue, aLeftScale, (short) num_digits, bUseSigFigs, leftOrRightScaleRect, paintForScale);
               }
               else if (((ssPos1 + nSpaceBetweenTicks / 2) > myGridTwoDir_Top) && ((ssPos1 + nSpaceBetweenTicks / 2) < myGridTwoDir_Ht)) {
                    // A position just outside gets only a 2 px minor mark at the halfway point,
                    // and only if that point falls inside.
                    if (isDrawTicksLine) {
                        if (aLeftScale) {
                            scaleCanvas.drawLine(leftOrRightScaleRect.right, (float) (ssPos1 + nSpaceBetweenTicks / 2), leftOrRightScaleRect.right - 2, (float) (ssPos1 + nSpaceBetweenTicks / 2), paintForScale);
                        } else {
                            scaleCanvas.drawLine(leftOrRightScaleRect.left, (float) (ssPos1 + nSpaceBetweenTicks / 2), leftOrRightScaleRect.left + 2, (float) (ssPos1 + nSpaceBetweenTicks / 2), paintForScale);
                        }
                    }
                }
            }

            // Drawing mode returns 0; only the measuring pass returns a width.
            return 0.0f;
        }

        // The measured width is the tick length (8 px when tick lines are drawn), plus 1 px, plus
        // the title height when a title is set, plus the widest label from widthOfLongestWord.
        boolean hasTitle = !getScaleTitleText().isEmpty();
        float titleHeight = hasTitle ? getTitleHeight() : 0.0f;

        float tickMarkLength = 0;
        if (isDrawTicksLine) {
            tickMarkLength = 8;
        }
        int yPixels = myGridTwoDir_Top;
        int myMaxPxlsYInfo = myGridTwoDir_Ht;
        float maxValue = labelmax;

        float flWordW = View_LineGraph.widthOfLongestWord(paintForScale, yPixels, myMaxPxlsYInfo, maxValue, labelmin, interval, num_digits, false, trunc_val);

        float myGridTwo_ML = tickMarkLength + 1 + titleHeight + flWordW;

        return myGridTwo_ML;
    }

    /**
     * Returns the formatted label, or an empty string with nothing drawn when y lies above the
     * rectangle's top; values within 1e-6 of zero are printed as 0.
     */
    String DrawYLongTick(Canvas canvas, short y_px, double value, boolean LeftScale, short datadigits, boolean SigFig, Rect leftOrRightScaleRect, Paint paint_text)
    {
        String pString = new String();

        if (y_px < leftOrRightScaleRect.top)
            return pString;

        if (Math.abs(value) < 0.000001)
            value = 0.0;

        pString = Utils.Double2String(value, datadigits, false, SigFig);

        if (LeftScale)
        {
            int nTickLen = 0;
            int nTickMargin = 0;
            if (isDrawTicksLine)    {
                nTickLen = 6;
                nTickMargin = 2;
                canvas.drawLine(leftOrRightScaleRect.right - nTickMargin, y_px, (leftOrRightScaleRect.right - nTickLen) - nTickMargin, y_px, paint_text);
            }

            int width = Utils.getStringWidth(paint_text, pString);

            // On a left scale the text ends 1 px before the tick, and y moves a quarter of a font
            // height down from the tick line.
            canvas.drawText(pString, (leftOrRightScaleRect.right - nTickMargin - nTickLen - 1 - width), y_px + Utils.getFontHeight(paint_text) / 4, paint_text);
        }
        else
        {
            int nTickLen = 0;
            int nTickMargin = 0;
            if (isDrawTicksLine)    {
                nTickLen = 6;
                nTickMargin = 2;
                canvas.drawLine(leftOrRightScaleRect.left + nTickMargin, y_px, (leftOrRightScaleRect.left + nTickMargin) + nTickLen, y_px, paint_text);
            }

            canvas.drawText(pString, (leftOrRightScaleRect.left + nTickMargin + nTickLen + 1), y_px + Utils.getFontHeight(paint_text) / 4, paint_text);
        }
        return pString;
    }

    private void drawLeftScaleHeader(Canvas canvas, String scaleText) {

        String str = scaleText;

        int fontHeight = (int) Utils.getFontHeight(paint_TitleText);
        // The title runs from (x, scale height) up to (x, 0) along a line half a font height from
        // the left edge, so it reads from bottom to top.
        int x = fontHeight/2;
        int x1 = x;

        drawTextOnPath(canvas, paint_TitleText, str, x, getScaleHeight(), x1, 0);
    }
}
