/*
 * Shows a dialog with the no-results title and message strings; the lone OK button passes a null
 * listener, so a tap only dismisses the dialog.
 */
package com.aldano.MobilityCard.Exceptions;

import android.app.AlertDialog;
import android.content.Context;

import com.aldano.MobilityCard.R;

/** Exception alerts */

public class NoResultsAlert {

    public  void show(Context ctx)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(ctx.getString(R.string.no_results_title));
        alert.setMessage(ctx.getString(R.string.no_results_msg));
        alert.setPositiveButton("OK",null);

        alert.show();
    }
}
