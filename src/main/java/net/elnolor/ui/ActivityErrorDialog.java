/*
 * Shows a dialog for a Throwable handed over by start, and closes itself once the user answers. If
 * the cause chain holds an AppException, its message is shown with an OK button. Otherwise the
 * failure is logged as a crash, and the user can send a report through ErrorHandlerService or
 * decline. Both dialogs are non-cancelable, so the user must press a button to finish the
 * activity.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.Serializable;

import net.elnolor.replica.exception.AppException;
import net.elnolor.replica.services.ErrorHandlerService;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityErrorDialog extends Activity {

    private Logger logger = LoggerFactory.getLogger(S.log.activityErrorDlg);

    /**
     * Helper method
     */
    public static void start(Context sourceActivity, Throwable e) {
        // The throwable travels as a Serializable extra; FLAG_ACTIVITY_NEW_TASK lets the caller
        // pass any Context, not only an activity.
        Intent intent = new Intent(sourceActivity, ActivityErrorDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PARAM_THROWABLE, e);
        sourceActivity.startActivity(intent);
    }

    private static final String PARAM_THROWABLE = "PARAM_THROWABLE";
    
    /**
     * Stays null when the extra is not a Throwable, and the crash branch then runs with a null
     * error.
     */
    private Throwable error = null; 
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        final Bundle extras = getIntent().getExtras();
        final Serializable serializable = extras.getSerializable(PARAM_THROWABLE);
        if (serializable instanceof Throwable) {
            error = (Throwable) serializable;
        }
                
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // The icon and title are taken from the application's own package entry.
        try {
            builder.setIcon(getPackageManager().getApplicationIcon(getPackageName()));      
            builder.setTitle(getPackageManager().getApplicationLabel(getApplicationInfo()));
        }
        catch (PackageManager.NameNotFoundException e) {
            // in theory it should never happen 
            logger.warn("NameNotFoundException", e);
        }
        
        // A RuntimeException whose cause is an AppException, for example, yields that
        // AppException.
        final AppException appException = findAppException(error);
        if (null != appException) {
            // Every error code shows its message with a button that closes this activity.
            switch(appException.getErrorCode()) {
                //
                // Custom Exception section
                //
                case 1:
                // Code 1 falls through to default, so it is handled the same way.
                default:
                    builder
                        .setCancelable(false)
                        .setMessage(appException.getMessage())
                        .setPositiveButton(R.string.button_ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                    ;
                    break;
            }
            
        }
        else {
            // default behaviour
            logger.error(getResources().getString(getApplicationInfo().labelRes) + " crashed", error);
        
            // This title replaces the application label set above.
            builder
                .setCancelable(false)
                .setTitle(R.string.dialog_crash_report_title)
                .setMessage(R.string.dialog_crash_report_message)
                .setPositiveButton(R.string.dialog_crash_report_button_send_report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The report is sent with the same throwable that was logged, and then the
                        // activity closes.
                        ErrorHandlerService.runSendLog(ActivityErrorDialog.this, error);
                        dialog.cancel();
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_crash_report_button_do_not_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });             
        }
        
        // instantiate and show alertDialog
        builder.create().show();
    }
    
    /**
     * Scan chain of exceptions trying to find AppException
     */
    private AppException findAppException(Throwable e) {
        // Follows getCause recursively until it finds an AppException or reaches the end of the
        // chain; it returns null when there is none, including for a null error.
        if (null == e) return null;
        if (e instanceof AppException) return (AppException) e;
        return findAppException(e.getCause());
    }       
    
}
