package fourier.milab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Receives an external file, copies it under its own name, then opens it either in the existing
 * main window or through the splash screen. The activity finishes in every case.
 */
public class MilabExternalFileOpenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		/*--	save external file	--*/
		if(getIntent().getData() != null)
		{
			try {
				// This stream is opened only to check that the URI can be read. An unreadable URI
				// throws before anything is saved.
				InputStream externalFileStream = getContentResolver().openInputStream(getIntent().getData());
				String fileNameFromIntent = toFileName(getIntent().getData().getLastPathSegment());
				externalFileStream.close();
				// Null, empty, "." and ".." names are rejected. The toast appears only when a main
				// window exists.
				if(fileNameFromIntent!=null && fileNameFromIntent.length()>0) {
				CLogic logic = CLogic.getInstance();
				//save the file first, then open it with the main window if it exists, otherwise with the splash activity
				Intent i = null;
				if(logic.getMainWindow()!=null) {
					//if old Activity exist, create temp file and intent for main window
					final InputStream externalFileStream_2 = getContentResolver().openInputStream(getIntent().getData());
					logic.saveInputStreamToFile(externalFileStream_2,fileNameFromIntent);
					externalFileStream_2.close();
					CLogic.getInstance().getMainWindow().InitMilabWithExternalFile(fileNameFromIntent);
					i = new Intent(this, CMainWindow.class);
				}
				else {
					//if old Activity not exist, create temp file and intent for splash activity
					final InputStream externalFileStream_2 = getContentResolver().openInputStream(getIntent().getData());
					logic.saveInputStreamToFile(externalFileStream_2,fileNameFromIntent);
					externalFileStream_2.close();
					i = new Intent(this, ASplashActivity.class);
				}
				// With SINGLE_TOP, an existing instance already on top receives the intent instead
				// of a new one being created.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				i.putExtra("exp_name", fileNameFromIntent);
				startActivity(i);
				}
				else {
					CLogic logic = CLogic.getInstance();
					if(logic.getMainWindow()!=null)
						logic.getMainWindow().ShowWrongExternalFileToast();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.finish();
	}

	/**
	 * Keeps only the last path component, so "a/b/c.exp" gives "c.exp" and the saved name has no
	 * directory part.
	 */
	private static String toFileName(String pathSegment) {
		if (pathSegment == null) {
			return null;
		}
		String name = new File(pathSegment).getName();
		if (name.equals(".") || name.equals("..")) {
			return null;
		}
		return name;
	}
}
