/*
 * Shows Android alert and progress dialogs for one context, and keeps a reference to the latest
 * alert and the progress dialog. Each show method first dismisses both, then returns without
 * showing anything while beginDialog's flag is set, until onDialogDismissed clears it. The user's
 * choice comes back through ResultCallback as an integer whose meaning each show method sets.
 */
package com.telsavia.obsdroidcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    /**
     * Codes by dialog: 0 means cancelled, 1 means the positive choice and 2 means the neutral
     * choice; list dialogs pass the tapped index, or -1 when cancelled.
     */
    public interface ResultCallback {
       void onResult(int which);
    }

    // While set, the show methods only dismiss open dialogs and show nothing new.
    public boolean dialogShowing = false;
    /**
     * Only the most recent alert is held, so each new alert replaces the reference after the
     * previous one was dismissed.
     */
    public AlertDialog alertDialog = null;
    public ProgressDialog progressDialog = null;
    public Context context;

    public DialogHelper(Context c){
        context = c;
    }

    public void showAppMessage(int m){
        showMessage(R.string.app_name, m);
    }

    public void showMessage(int t, int m){
       showMessageWithCallback(t, m, null);
    }

    public void onDialogDismissed(){
        dialogShowing=false;
    }

    public void showMessageWithCallback(int t, int m, final ResultCallback callback){
       showInfoDialog(t,m,null,callback);
    }

    /**
     * The flag is set before dismissing, so every later show call is suppressed until
     * onDialogDismissed runs.
     */
    public void beginDialog(){
        dialogShowing = true;
        dismissDialogs();
    }

    public void dismissDialogs(){
        if(alertDialog!=null) alertDialog.dismiss();
        if(progressDialog!=null) progressDialog.dismiss();
    }

    /**
     * Back, touching outside the dialog, or Cancel all report 0, and Yes reports 1; callback must
     * not be null, because every button calls it.
     */
    public void showConfirmDialog(int t, int m, final ResultCallback callback) {
        dismissDialogs();
        if(dialogShowing) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(t);
        builder.setMessage(m);
        builder.setOnCancelListener(dialog -> {
            callback.onResult(0);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            callback.onResult(0);
        });
        builder.setPositiveButton(R.string.yes, (dialog, id) -> {callback.onResult(1);});
        alertDialog = builder.setCancelable(true).create();
        alertDialog.show();
    }

    /**
     * setCancelable(false) keeps back presses from closing the dialog, so normally only OK (1) or
     * get-pro (2) ends it.
     */
    public void showAdConsentDialog(final ResultCallback callback) {
        dismissDialogs();
        if(dialogShowing) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.thanks_for_using);
        builder.setMessage(R.string.ad_consent_msg);
        builder.setOnCancelListener(dialog -> {
            callback.onResult(0);
        });
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {callback.onResult(1);});
        builder.setNeutralButton(R.string.get_pro, (dialog, id) -> {callback.onResult(2);});
        alertDialog = builder.setCancelable(false).create();
        alertDialog.show();
    }

    /**
     * A msgId of 0 selects the msg string instead; for example, showInfoDialog(t, 0, "Done", null)
     * shows "Done" with an OK button that reports nothing.
     */
    public void showInfoDialog(int t, int msgId, String msg, final ResultCallback callback) {
        dismissDialogs();
        if(dialogShowing) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(t);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            if(callback != null) callback.onResult(1);
        });
        if(msgId != 0) builder.setMessage(msgId);
        else builder.setMessage(msg);
        alertDialog = builder.setCancelable(true).create();
        alertDialog.show();
    }

    /**
     * A non-null items array takes precedence over strId; tapping the third entry reports 2.
     */
    public void showListDialog(int t, int strId, String[] items, final ResultCallback callback) {
        dismissDialogs();
        if(dialogShowing) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(t);
        builder.setOnCancelListener(dialog -> {
            callback.onResult(-1);
        });
        final DialogInterface.OnClickListener listener = (dialogInterface, i) -> callback.onResult(i);
        if(items!=null) builder.setItems(items, listener);
        else builder.setItems(strId, listener);
        alertDialog = builder.setCancelable(true).create();
        alertDialog.show();
    }

    public void showRestoreFailDialog(final ResultCallback callback) {
        dismissDialogs();
        if(dialogShowing) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.restore_fail_title);
        builder.setMessage(R.string.restore_fail_text);
        // A null listener means OK only closes the dialog, so the callback hears only the neutral
        // button.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.get_pro, (dialog, id) -> {callback.onResult(1);});
        alertDialog = builder.setCancelable(true).create();
        alertDialog.show();
    }

    /**
     * The progress dialog is built once with the first context passed and reused afterwards, so
     * later c arguments are ignored.
     */
    public void showProgressDialog(Context c){
        dismissDialogs();
        if(dialogShowing) return;
        if(progressDialog==null){
            progressDialog = new ProgressDialog(c);
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }
}
