/*
 * Holds device and app helpers behind a lazily created singleton: the installed version name, a
 * network connectivity check that can show a toast, the Spanish DNI check-letter calculation, and
 * wiping of the app's local storage. Most methods catch every exception, log it and return a
 * fallback (false, null or "-") instead of throwing. clearCache empties the cache directory and
 * then every sibling entry in the app's data directory except "lib".
 */
package com.cylevel.desktop_android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.cylevel.desktop_android.R;

import java.io.File;

public class AppUtils {

    private static AppUtils instance = null;

    public static AppUtils getInstance() {
        if (null == instance) {
            instance = new AppUtils();
        }
        return instance;
    }

    /**
     * Returns "-" when the package lookup fails.
     */
    public String getVersionName(Context context) {
        String version = "-";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("error");
        }
        return version;
    }

    /**
     * Returns true only when the active network is Wi-Fi, mobile or Ethernet; no active network,
     * any other type, or an exception gives false.
     */
    public boolean isNetworkAvailable(Activity activity, boolean showToast) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return true;
                }
            }
            if (showToast) {
                // The toast is posted to the UI thread so this check can run from a background
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.acceso_no_internet), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch(Exception ex) {
            AppLogger.log("UtilsApp", ex.getMessage());
        }
        return false;
    }

    //Algoritmo para calcular la letra del DNI
    public  String computeDniLetter(String dni) {
        // Input must be exactly 8 characters; X, Y and Z become 0, 1 and 2 before parsing, and the
        // number mod 23 picks the letter. Example: "12345678" % 23 = 14, index 14 is 'Z', giving
        // "12345678Z". Non-numeric or null input ends in the catch and returns null.
        try {
            //DNI - se verifica que sea correcto
            if (dni.length() < 8 || dni.length() > 8)
                return null; // no coincide el tamaño
            //Letras admitidas para el DNI.
            final String letras = "TRWAGMYFPDXBNJZSQVHLCKE";

            int letterIndex = Integer.parseInt(dni.toUpperCase().replace("X", "0").replace("Y", "1").replace("Z", "2")) % 23;
            // Appends the letter to the input as given, not to the uppercased or digit-replaced
            // form.
            return dni+letras.charAt(letterIndex);
        } catch (Exception ex) {
            AppLogger.log("UtilsApp", ex.getMessage());
        }
        return null;
    }

    public void clearCache(Context context) {
        try {
            deleteRecursively(context.getCacheDir());
            deleteDataFolders(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteDataFolders (Context context) {
        try {
            File cache = context.getCacheDir();
            // The parent of the cache directory is the app's data directory; "lib" is skipped and
            // everything else is deleted.
            File appDir = new File(cache.getParent());
            if (appDir.exists()) {
                String[] children = appDir.list();
                for (String s : children) {
                    if (!s.equals("lib")) {
                        deleteRecursively(new File(appDir, s));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false;
     * null or missing paths also return false.
     */
    private boolean deleteRecursively(File fileOrDirectory) {
        try {
            if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();

                for (int i = 0; i < children.length; i++) {
                    if (!deleteRecursively(new File(fileOrDirectory, children[i]))) {
                        return false;
                    }
                }
                return fileOrDirectory.delete();
            } else if (fileOrDirectory != null && fileOrDirectory.isFile()){
                return fileOrDirectory.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
