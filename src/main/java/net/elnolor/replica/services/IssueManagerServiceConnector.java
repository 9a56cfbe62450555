/*
 * Sends commands to IssueManagerService as start intents that carry the command and a reply
 * Messenger, and holds a binding to it between register and cancel. The same intent object is
 * reused for every command.
 */
package net.elnolor.replica.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.replica.services.commands.CancelClient;
import net.elnolor.replica.services.commands.RegisterClient;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueManagerServiceConnector implements ServiceConnection {

    private Logger logger = LoggerFactory.getLogger(S.log.issueManagerService);

    private Messenger mMessenger;

    private Intent intent;

    private Context context;

    private boolean isBound;

    public IssueManagerServiceConnector(Context context, Intent intent, int flag, Messenger replyTo) {
        this.mMessenger = replyTo;
        this.context = context;
        this.intent = intent;
    }


    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    /**
     * Overwrites the command extra on the shared intent on each call, so the intent always carries
     * the latest command.
     */
    public void run(AbstractCommand command) {

        intent.putExtra(IssueManagerService.PARAM_COMMAND, command);
        intent.putExtra(IssueManagerService.PARAM_REPLY_TO, mMessenger);
        context.startService(intent);
    }

    public void register(Context context) {
        run(RegisterClient.create());
        // RegisterClient is sent before binding; isBound lets cancel unbind only once.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    public void cancel(Context context) {
        // CancelClient is sent even when not bound.
        run(CancelClient.create());
        if(isBound) {
            context.unbindService(this);
            isBound = false;
        }
    }

}
