package fourier.milab;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view; on a device, for an app targeting an SDK below 30 as
 * this one does, a text toast's view holds its text in android.R.id.message, which the app
 * colours. Registered in robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowToastAsOnDevice extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
