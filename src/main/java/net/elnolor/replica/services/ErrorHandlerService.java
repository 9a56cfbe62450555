/*
 * Runs error-handling commands off the main thread: it sends the application log through
 * RSSManager or opens the error dialog for a Throwable. The static helpers build the command
 * intent and start the service, which handles one intent at a time.
 */
package net.elnolor.replica.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import net.elnolor.replica.RSSManager;
import net.elnolor.ui.ActivityErrorDialog;

public class ErrorHandlerService extends IntentService {

	public static final String COMMAND = "COMMAND";

    RSSManager rssMng;

	public interface Command {
        public final static String PARAM_THROWABLE = "PARAM_THROWABLE";

		public final static int SEND_APPLICATION_LOG = 1;
        public final static int RUN_ERROR_DIALOG = 2;
	}

	public ErrorHandlerService() {
		super("net.elnolor.replica.services.ErrorHandlerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        rssMng = RSSManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing or unknown command reads as -1 and matches no case, so the intent is ignored.
		int command = intent.getIntExtra(COMMAND, -1);
		switch (command) {
		case Command.SEND_APPLICATION_LOG:
            rssMng.sendApplicationLog();
			break;

        case Command.RUN_ERROR_DIALOG:
            Serializable serializable = intent.getSerializableExtra(Command.PARAM_THROWABLE);
            // The instanceof test also rejects a missing extra, since null is never an instance.
            if(serializable instanceof Throwable)
                ActivityErrorDialog.start(this, (Throwable) serializable);
            break;
		}
	}

	public static void runSendLog(Context context, Throwable throwable) {
		Intent intent = new Intent(context, ErrorHandlerService.class);
		intent.putExtra(COMMAND, Command.SEND_APPLICATION_LOG);
        intent.putExtra(Command.PARAM_THROWABLE, throwable);
        context.startService(intent);
	}

    public static void runErrorDialog(Context context, Throwable throwable) {
        Intent intent = new Intent(context, ErrorHandlerService.class);
        intent.putExtra(COMMAND, Command.RUN_ERROR_DIALOG);
        intent.putExtra(Command.PARAM_THROWABLE, throwable);
        context.startService(intent);
    }
}
