/*
 * Reports each size change of this layout by posting message 48, with the new width in arg1, to
 * the main window's handler.
 */
package fourier.milab;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CTableHolder extends RelativeLayout
	{

		CMainWindow context;

		public CTableHolder(Context context, AttributeSet attrs)
			{
				super(context, attrs);
				
				// In the layout editor preview the context is not the main window, so the cast is
				// skipped there.
				if(!isInEditMode())
					this.context = (CMainWindow) context;
				
			}

		public CTableHolder(Context context)
			{
				super(context);
				if(!isInEditMode())
					this.context = (CMainWindow) context;
			}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				super.onSizeChanged(w, h, oldw, oldh);
				
				Message msg = Message.obtain();
				// Only the width is sent; height and old sizes are dropped.
				msg.what = 48;				
				msg.arg1 = w;			
				CMainWindow.mHandler.sendMessage(msg);
	
		}

	
}
