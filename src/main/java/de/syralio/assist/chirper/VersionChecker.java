/*
 * Compares the installed app's version name with one read from its store page, and offers an
 * update dialog when they differ. The constructor reads the installed version from PackageManager
 * and starts GetLatestVersion. That AsyncTask downloads and parses the page with Jsoup in the
 * background and shows the dialog on the UI thread when done. The fields currentVersion and
 * latestVersion carry the two versions between these steps.
 */
package de.syralio.assist.chirper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class VersionChecker {
    Dialog dialog; ///< parent dialog
    String currentVersion, latestVersion; ///< version numbers

    /*
        Check current and latest version on play store
     */
    public VersionChecker(Activity activity) {
        getCurrentVersion(activity);
    }

    class GetLatestVersion extends AsyncTask {
        private Activity activity;
        private ProgressDialog progressDialog;
        public GetLatestVersion(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds the page address from the package name and returns it even if the fetch fails.
         * latestVersion is set only when the page parses, and it comes from the text of the
         * seventh element with class htlgb.
         */
        protected String fetchLatestVersion(String... params) {
            String newVersion = "";
            try {
                String packageName = params[0];
                // The store page's address is a setting, so runs and tests can point it at a stand-in.
                newVersion = System.getProperty("syralio.store.url", "https://play.google.com/store/apps/details?id=") + packageName;
                Document doc = Jsoup.connect(newVersion).get();
                latestVersion = doc.getElementsByClass("htlgb").get(6).text();
            } catch (Exception e){
                e.printStackTrace();
            }

            return newVersion;
        }

        /**
         * Nothing is shown when the fetch failed, the versions match ignoring case, or the
         * activity is finishing. Everything from the first dash on is dropped before parsing, so
         * 1.4-beta becomes 1.4. A name that isn't a number throws, and the exception is only
         * logged.
         */
        protected void showUpdateIfNeeded(String result) {
            if (latestVersion != null) {
                try {
                    if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                        String currentDouble = currentVersion.indexOf("-") > 0 ? currentVersion.substring(0, currentVersion.indexOf("-")) : currentVersion;
                        String latestDouble = latestVersion.indexOf("-") > 0 ? latestVersion.substring(0, latestVersion.indexOf("-")) : latestVersion;
                        double appVersion = Double.parseDouble(currentDouble);
                        double serverVersion = Double.parseDouble(latestDouble);

                        if (!activity.isFinishing()) {
                            // The last argument is true when the store version is higher, which
                            // selects the update text. An equal or lower version, such as 1.4-beta
                            // against 1.4, gets the developer version text.
                            showUpdateDialog(activity, result, appVersion < serverVersion);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchLatestVersion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showUpdateIfNeeded((String)result);
        }
    }

    public void execute() {}

    private void getCurrentVersion(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(activity.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        currentVersion = pInfo.versionName;

        new GetLatestVersion(activity).execute(new String[]{pInfo.packageName});
    }

    /**
     * The dialog can't be cancelled by tapping outside it, so one of the two buttons must close
     * it. Cancel has an empty handler and relies on the dialog closing by default.
     */
    private void showUpdateDialog(final Activity activity, final String storeUrl, boolean production) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = production ? "There is a new version available. Please update to the new version." :
                "This is an experimental developer version ( " + currentVersion + " ). Please remove app and download current version ( " + latestVersion + " ) from play store.";
        builder.setTitle("Warning");
        builder.setMessage(message);
        builder.setPositiveButton("Update", new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Keeps the page address from the word details onward and prefixes the market
                // scheme, so the store app opens the same entry.
                String url = storeUrl.substring(storeUrl.indexOf("details"));
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + url)));

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setCancelable(false);
        dialog = builder.show();
    }
}
