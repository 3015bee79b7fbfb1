/*
 * Shows a modal dialog whose title and message come from string resources, and whose Ok button
 * finishes the calling screen. The Context passed to show must therefore be an Activity.
 */
package com.aldano.MobilityCard.Exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.aldano.MobilityCard.R;

public class NoPlayServiceAvailableAlert {


    public void  show(final Context ctx)
    {
        AlertDialog.Builder alert  = new AlertDialog.Builder(ctx);
        alert.setTitle(ctx.getString(R.string.no_play_title));
        alert.setMessage(ctx.getString(R.string.no_play_msg));
        // ctx is final so the listener can use it; the click casts it to Activity, which throws
        // ClassCastException for any other Context.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ((Activity)ctx).finish();

            }
        });

        alert.show();
    }
}
