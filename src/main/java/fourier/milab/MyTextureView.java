package fourier.milab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview of the video view (id camera_view). VideoSync listens to its surface
 * texture and hands that texture to the camera as the preview target.
 */
public class MyTextureView extends TextureView
{

	public MyTextureView(Context context){
		super(context);
	}

	public MyTextureView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MyTextureView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
}
