/*
 * Static helpers behind the menu actions: they show the library license screen, compose an email
 * through a chooser, launch an external app by package name with a file-viewer fallback, and
 * prepare the stream selection dialog. Opening a directory first tries one fixed package's launch
 * intent. Only when that package is absent does it build a generic folder-view intent. The static
 * directory field is shared state that picks which folder that fallback opens.
 */
package de.syralio.assist.chirper.menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import de.syralio.assist.chirper.MainActivity;
import de.syralio.assist.chirper.MediaStreamDialog;

public class DialogFactory {
    /**
     * Folder handed to the fallback viewer; when it is empty, the external storage root is used
     * instead.
     */
    public static String directory = "";
    private static MainActivity activity;

    /**
     * Writes the static activity field, so the most recently constructed instance replaces it for
     * every caller.
     */
    public DialogFactory(final MainActivity activity) {
        this.activity = activity;
    }

    // Legal license dialog
    public static void createLicenseDialog(Activity activity) {
        new LibsBuilder()
                .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .start(activity);
    }

    public static void onEmailClicked(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        emailIntent.setType("vnd.android.cursor.item/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        activity.startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
    }

    public static void onOpenDirectoryClicked(Activity activity) {
        onOpenFileManager("com.cyanogenmod.filemanager", activity);
    }

    private static void onOpenFileManager(String packageKey, Activity activity) {
        /* If the package is installed, open it directly */
        if (onOpenPackage(packageKey, activity)) return;

        /* Else, show a file picker */
        String path = directory.isEmpty() ? "" + Environment.getExternalStorageDirectory() : directory;

        Uri selectedUri = Uri.parse(path);

        Intent fileExplorerIntent = new Intent(Intent.ACTION_VIEW);

        fileExplorerIntent.setDataAndType(selectedUri, "resource/folder");

        // if you have niether of those, then no file manager app is installed
        if (fileExplorerIntent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            // If nothing handles the folder type, this retries with any type before giving up with
            // a toast. startActivity is therefore only reached once some activity resolves the
            // intent.
            fileExplorerIntent.setDataAndType(selectedUri, "*/*");
            if (fileExplorerIntent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
                Toast.makeText(activity, "No file explorer app installed", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        activity.startActivity(fileExplorerIntent);
    }

    /**
     * Starts the package's launcher activity and returns true. It returns false silently when the
     * package manager gives no launch intent, for example when the app is not installed.
     */
    private static boolean onOpenPackage(String packageKey, Activity activity) {
        PackageManager manager = activity.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageKey);
        if (i != null) {
            activity.startActivity(i);
            return true;
        }
        return false;
    }

    /*
        Start the sound analyzer app.
        @param activity the activity to use for starting the activity
     */
    public static void onSoundAnalyzerClicked(Activity activity) {
        // The boolean result is dropped, so nothing visible happens when the package has no launch
        // intent.
        onOpenPackage("com.zephyr.soundAnalyserPRO", activity);
    }

    /**
     * Stream Selection Dialog
     */
    public static void onStreamSelectionClicked(final MainActivity mainActivity) {
        final MediaStreamDialog dialog = new MediaStreamDialog(mainActivity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.enableForce(false);
            }
        });

        // If the dialog is being closed set the new stream
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only a dismissal not flagged as cancelled applies the change: the toggle is
                // reset to off and the displayed stream name is refreshed.
                if (!dialog.didCancel) {
                    mainActivity.toggleButton(false);
                    mainActivity.updateStreamName();
                }
            }
        });
    }
}
