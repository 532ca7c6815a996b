/*
 * Shows a list of five audio streams. Tapping a row stores the matching stream in the static
 * AudioController.STREAM and dismisses the dialog. The cancel button calls the caller's listener,
 * sets didCancel and dismisses. The second constructor builds and shows the dialog itself, and the
 * listener is invoked only on cancel, never on a selection.
 */
package de.syralio.assist.chirper;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.syralio.assist.io.audio.AudioController;

public class MediaStreamDialog extends Dialog {

	/**
	 * Set only by the cancel button, so it stays false when a row is chosen.
	 */
	public boolean didCancel = false;
	public MediaStreamDialog(@NonNull Context context) {
		super(context);
	}

	public MediaStreamDialog(Context context, final View.OnClickListener listener){
		super(context);
		setContentView(R.layout.dropdown);
		ListView modeList = (ListView) findViewById(R.id.dropdownView);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Log.v("Item", position+" "+id);
				int type = 0;
				// Rows 0 to 4 map to alarm, music, notification, ring and voice call. Any other
				// position returns and leaves the dialog open.
				switch(position) {
					case 0:
						type = AudioManager.STREAM_ALARM;
						break;
					case 1:
						type = AudioManager.STREAM_MUSIC;
						break;
					case 2:
						type = AudioManager.STREAM_NOTIFICATION;
						break;
					case 3:
						type = AudioManager.STREAM_RING;
						break;
					case 4:
						type = AudioManager.STREAM_VOICE_CALL;
						break;
					default:
						return;
				}
				AudioController.STREAM = type;
				dismiss();
			}
		});

		this.setCancelable(true);
		this.setTitle("ListView");

		this.show();
		Button cancel = (Button) findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				didCancel = true;
				MediaStreamDialog.this.dismiss();
			}
		});
	}

}
