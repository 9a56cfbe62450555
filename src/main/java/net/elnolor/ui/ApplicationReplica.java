/*
 * Sets up process-wide state when the process starts: the shared context in S, a default
 * uncaught-exception handler, logging, the PublicationProvider context and statistics. It records
 * in shared preferences that the process was created. It also registers a receiver that sets
 * S.pref.RUN_WELCOME_OR_CAN_RUN_SCREEN to true each time the screen turns off.
 */
package net.elnolor.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.exception.ExceptionHandler;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Application class for set app context
 */
public class ApplicationReplica extends Application {
    
    private Logger logger;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        S.setContext(this);

        // The new handler is given the previous default handler, so that handler stays reachable
        // from it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        U.initLogs(this);
        PublicationProvider.setContext(this);
        // The logger is created after U.initLogs, and it stays null until this line runs, so
        // logInfo and the other callbacks rely on onCreate having run.
        logger = LoggerFactory.getLogger(S.log.activityMain);

        SharedPreferences preferences = getSharedPreferences(S.PREFERENCES, MODE_PRIVATE);

        SharedPreferences.Editor ed = preferences.edit();
        // Stored with commit(), which writes synchronously, so the flag is saved on every process
        // start before onCreate returns.
        ed.putBoolean(S.pref.PROCESS_CREATED, true);
        ed.commit();
        
        StatisticsManager.getInstance(getApplicationContext()).setLocalytics(this);

        // Registered in code because ACTION_SCREEN_OFF is delivered only to receivers registered
        // at runtime; the receiver stays registered for the life of the process.
        registerReceiver(new ApplicationReplica.ScreenSwitchBroadcastReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));

        logger.debug("+++++++++++++++++++++  New Application is created " + this);
    }

    private static class ScreenSwitchBroadcastReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the screen-off action sets the flag, even if the receiver is handed another
            // intent.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                SharedPreferences preferences = context.getSharedPreferences(S.PREFERENCES, MODE_PRIVATE);

                SharedPreferences.Editor ed = preferences.edit();
                ed.putBoolean(S.pref.RUN_WELCOME_OR_CAN_RUN_SCREEN, true);
                ed.commit();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        logger.debug("+++++++++++++++++++++  Application is running on low memory");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        logger.debug("+++++++++++++++++++++  Application is terminated");

        super.onTerminate();
    }

    public void logInfo(String message) {
        logger.info(message);
    }

}
