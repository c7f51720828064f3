/*
 * Supplies list rows for prediction plots. Each row shows the sensor name with its data unit, and
 * the port number drawn over a round colour swatch, and the selected row is highlighted. The row
 * count and names come from the main window's prediction list, while unit and port come from the
 * prediction graph window's plot at the same index, so the two lists must stay aligned. Clicking a
 * row highlights it, clears the last clicked view, and passes the index to both graph windows. The
 * highlighted index is kept in the adapter so rows rebuilt on scroll recover the right background.
 */
package fourier.milab.prediction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import fourier.milab.CMainWindow;
import fourier.milab.CMiLabDef;
import fourier.milab.R;

public class SimplePredictionNamesAdapter extends ArrayAdapter<PredictionRecord> implements View.OnClickListener
{
    private CMainWindow mMainWin;
    private int m_highlightedItem = -1;

    CompoundButton mLastButtonView = null;

    public SimplePredictionNamesAdapter(Context context, int resource)
    {
        super(context, resource);
        // The context must be a CMainWindow, or this cast throws ClassCastException.
        mMainWin = (CMainWindow) context;
    }

    @Override
    public int getCount()
    {
        // The count comes from the main window's list, not from items held by the ArrayAdapter
        // itself.
        return mMainWin.homeWin.predictionList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        PredictionViewHolder holder;
        // Inflation runs only when no view is recycled: the checkbox is hidden and the whole row
        // becomes the click target. The holder is stored in the tag so onClick can read the
        // position.
        if (convertView == null)
        {
            LayoutInflater inflater = mMainWin.getLayoutInflater();
            convertView = inflater.inflate(R.layout.legend_list_item, null);
            holder = new PredictionViewHolder();
            holder.tv_sensorName = (TextView) convertView.findViewById(R.id.legend_item_sensor_name);
            holder.tv_sensorName.setClickable(false);
            View cb = convertView.findViewById(R.id.legend_item_cb);
            cb.setVisibility(View.GONE);

            convertView.setClickable(true);
            convertView.setOnClickListener(this);


            holder.tv_portNumber = (TextView)convertView.findViewById(R.id.legend_item_port_number);

            convertView.setTag(holder);
        }
        else
        {
            holder = (PredictionViewHolder) convertView.getTag();
        }

        // Assumes every plot in this window is a PredictionGraphPlot at the same index as its
        // prediction record.
        PredictionGraphPlot plot = (PredictionGraphPlot) mMainWin.getPredictionGraphWindow().mGraphPlots.get(position);
        String sensorName = mMainWin.homeWin.predictionList.get(position).mSensorName + " " + plot.dataBranch.getUnit();

        holder.tv_sensorName.setText(sensorName);
        String net_port_string = plot.dataBranch.getPortNumber();
        // A null port leaves the text view unchanged.
        if (net_port_string != null)
        {
            holder.tv_portNumber.setText(net_port_string);
        }

        // The position is stored so setSensorSettingsDrawable and onClick can find the matching
        // record.
        holder.position = position;
        setSensorSettingsDrawable(holder);

        View view = convertView;

        // The background is set on every bind because a recycled view may still carry the
        // highlight from another position.
        if (position == m_highlightedItem)
        {
            view.setBackgroundColor(Color.rgb(35, 240, 255));
        }
        else
        {
            view.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        return view;
    }

    private void setSensorSettingsDrawable(PredictionViewHolder holder)
    {
        int sensorColor = mMainWin.homeWin.predictionList.get(holder.position).m_plotColor;
        // No colour assigned to this plot
        if (sensorColor == 0)
        {
            // Returns without touching the port number background.
            return;
        }
        ColorDrawable colorDrawable = new ColorDrawable(sensorColor);

        // Make a sample from the isolated colour
        int actualSize = (int) (getContext().getResources().getDisplayMetrics().density * 40.0F + 0.5F);
        // The square sample is 40 dp rounded to pixels, for example density 2.0 gives 80.5, so 80
        // x 80 px.
        Bitmap tmp = CMiLabDef.ImageHelper.drawableToBitmap(colorDrawable, actualSize, actualSize);

        int smallDotSize = 0;
        // Sets the dot diameter in pixels per density bucket. Densities not listed leave it at 0,
        // so the circle drawn below has radius 0.
        switch (CMiLabDef.getProximateDensity(mMainWin.getDeviceDensity()))
        {
            // ldpi
            case DisplayMetrics.DENSITY_LOW:
            {
                smallDotSize = 22;
                break;
            }
            // mdpi
            case DisplayMetrics.DENSITY_MEDIUM:
            {
                smallDotSize = 30;
                break;
            }
            // hdpi & tvdpi
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_TV:
            {
                smallDotSize = 45;
                break;
            }
            // xhdpi
            case DisplayMetrics.DENSITY_XHIGH:
            {
                smallDotSize = 59;
                break;
            }
        }
        Bitmap circleBitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(tmp,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);

        Canvas c = new Canvas(circleBitmap);
        // With an 80 px sample on xhdpi, the circle is centred at (40, 40) with integer radius
        // 59/2 = 29. The shader fills it with the sensor colour and the rest stays transparent.
        c.drawCircle(tmp.getWidth()/2, tmp.getHeight()/2, smallDotSize/2, paint);
        Drawable drawableExit = new BitmapDrawable(mMainWin.getResources(), circleBitmap);

        holder.tv_portNumber.setBackground(drawableExit);
    }

    @Override
    public void onClick(View v)
    {
        PredictionViewHolder viewHolder = (PredictionViewHolder) v.getTag();
        if (viewHolder != null)
        {
            // A click on the row that is already highlighted does nothing.
            if (m_highlightedItem != viewHolder.position)
            {
                v.setBackgroundColor(Color.rgb(35, 240, 255));
                // The last view is static, so it is shared by every adapter instance.
                if (PredictionViewHolder.last_selected_view != null)
                {
                    PredictionViewHolder.last_selected_view.setBackgroundColor(Color.argb(0, 0, 0, 0));
                }

                PredictionViewHolder.last_selected_view = v;

                // Both graph windows receive the same list index.
                mMainWin.getPredictionGraphWindow().setSelectedSensor(viewHolder.position);
                mMainWin.GetGraphWindow().switchYScaleToNewSelectedPredictionPlot(viewHolder.position);

                m_highlightedItem = viewHolder.position;
            }
        }
    }

    static class PredictionViewHolder
    {
        TextView tv_sensorName;
        TextView tv_portNumber;
        int position = -1;

        /**
         * Holds the most recently clicked row view, so that its highlight can be cleared on the
         * next click.
         */
        static View last_selected_view = null;
    }
}
