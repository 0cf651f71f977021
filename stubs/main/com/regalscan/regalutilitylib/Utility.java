// Stand-in for the regalutilitylib library, which no registry serves: its progress dialog only.
package com.regalscan.regalutilitylib;

import android.app.ProgressDialog;
import android.content.Context;

public class Utility {

    private static ProgressDialog progressDialog;

    /** Shows a spinning progress dialog with the message, in place of any one still shown. */
    public static void showProgressDialog(Context context, String message) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, null, message);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }
}
