package com.albeBex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Utilities class to perform common operations on {@code Dialog}s
 */
public abstract class DialogUtils
{
	private static final String TAG=DialogUtils.class.getName();
	// modal progress dialogs and the contexts they were last created for
	private static ProgressDialog dialogModalProgress;
    private static ProgressDialog dialogModalProgressWithMsg;
	private static Context dialogModalProgressLastContext;
    private static Context dialogModalProgressWithMsgLastContext;

    /**
     * shows a modal progress dialog to use
     * @param context the context of the dialog to be shown on
     */
	public static void showModalProgressDialog(Context context)
	{
		// A dialog is bound to the window of its context, so it is reused only for the same
		// context instance.
		if (dialogModalProgress != null && dialogModalProgressLastContext == context)
			dialogModalProgress.show();
		else
		{
			// The old dialog is dismissed before the reference is replaced.
			if (dialogModalProgress != null)
				dialogModalProgress.dismiss();
			
			dialogModalProgressLastContext = context;
			dialogModalProgress = new ProgressDialog(context);
			dialogModalProgress.setCancelable(false);
			dialogModalProgress.setIndeterminate(true);
			dialogModalProgress.show();
			// This must follow show(). ProgressDialog installs its own layout while it is created
			// during show(), which would replace an earlier custom view.
			dialogModalProgress.setContentView(R.layout.dialog_progress);

		}
	}// end method showModalProgressDialog


	/**
	 * hides the modal progress dialog
	 */
	public static void hideModalProgressDialog()
	{
		// Hiding keeps the instance, so the next show for the same context reuses it.
		if (dialogModalProgress != null)
			dialogModalProgress.hide();
	}// end method hideModalProgressDialog




    /**
     * shows a modal progress dialog with a message
     * @param context the context of the dialog to be shown on
     * @param msg the message to show on that dialog
     */
    public static void showModalProgressDialogWithMsg(Context context, String msg)
    {
        if (dialogModalProgressWithMsg != null && dialogModalProgressWithMsgLastContext == context){
            // Reuse only swaps the text. The view exists because the layout was set when the
            // dialog was created.
            TextView tv = (TextView)dialogModalProgressWithMsg.findViewById(R.id.textViewMessage);
            tv.setText(msg);
            dialogModalProgressWithMsg.show();
        }
        else
        {
            if (dialogModalProgressWithMsg != null)
                dialogModalProgressWithMsg.dismiss();

            dialogModalProgressWithMsgLastContext = context;
            dialogModalProgressWithMsg = new ProgressDialog(context);
            dialogModalProgressWithMsg.setCancelable(false);
            dialogModalProgressWithMsg.setIndeterminate(true);
            dialogModalProgressWithMsg.show();
            dialogModalProgressWithMsg.setContentView(R.layout.dialog_progress_with_text);
            // Look the view up only after setContentView, since the id exists only in that layout.
            TextView tv = (TextView)dialogModalProgressWithMsg.findViewById(R.id.textViewMessage);
            tv.setText(msg);
        }
    }// end method showModalProgressDialogWithMsg

    /**
     * hides the modal progress dialog with msg
     */
    public static void hideModalProgressDialogWithMsg()
	{
		if (dialogModalProgressWithMsg != null)
			dialogModalProgressWithMsg.hide();
	}// end method hideModalProgressDialogWithMsg

    /**
     * show an error dialog with an 'OK' button
     * @param context the context of the dialog to be shown on
     * @param title the dialog title
     * @param body the dialog message
     */
    public static void showExpStoppedError(Context context, String title, String body)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null listener still closes the dialog when OK is pressed.
        builder.setCancelable(true).setTitle(title).setMessage(body).setPositiveButton(R.string.dialog_ok_btn,null);
        AlertDialog ad = builder.create();
        ad.show();
    }// end method showExpStoppedError

	/**
	 * Exceptions from a link tap, such as no app being able to open the link, are caught here. An
	 * optional toast is shown instead.
	 */
	private static class MovementCheck extends LinkMovementMethod   { 

		private final Context context;
		private final String msgOnException;

		public MovementCheck(Context context, String msgOnException)
		{
			this.context=context;
			this.msgOnException=msgOnException;
		}
		
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) { 
			try{ 
				return super.onTouchEvent(widget, buffer, event);  
			}
			catch(Exception ex){ 
				if (!StringUtils.isEmpty(msgOnException)){
					Toast.makeText(context, msgOnException, Toast.LENGTH_LONG).show();
				}
				// Returning true marks the touch as handled.
				return true;
			}
		}
	} 	

	public static void showHtmlTextPopup(Context context,String text,final String msgOnException) {
		final Dialog dialog = new Dialog(context);
		// This must come before setContentView, or the window rejects the feature request.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window lets the layout's own background shape show.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_simple_text);
		TextView textField = ((TextView) dialog.findViewById(R.id.tv_dialog_text));
		textField.setTextColor(Color.BLACK);
		textField.setText(Html.fromHtml(text));
		textField.setClickable(true);
		// Without a movement method, links in the HTML text do not react to taps.
		textField.setMovementMethod(new MovementCheck(context,msgOnException));
		final View button = dialog.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

}
