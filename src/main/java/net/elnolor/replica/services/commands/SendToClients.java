/*
 * Sends one android.os.Message to each Messenger the service lists as a client. The message
 * carries what, arg1, arg2 and an optional parcelable as its obj, with the bundle as its data.
 * Before sending, run adds the command's issue key to the bundle under ISSUE_KEY. A client whose
 * send throws RemoteException is dropped through the iterator of the collection that getClients
 * returns.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.Iterator;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;

public class SendToClients extends AbstractCommand {
    public static final Parcelable.Creator<SendToClients> CREATOR = new Parcelable.Creator<SendToClients>() {
        @Override
        public SendToClients createFromParcel(Parcel in) {
            return new SendToClients(in);
        }

        @Override
        public SendToClients[] newArray(int size) {
            return new SendToClients[size];
        }
    };
    int what;
    int arg1;
    int arg2;
    Parcelable parcelable;
    Bundle bundle;

    /**
     * Reads in the order writeToParcel writes: bundle, the three ints, then the parcelable.
     */
    public SendToClients(Parcel in) {
        super(in);
        bundle = in.readBundle();
        what = in.readInt();
        arg1 = in.readInt();
        arg2 = in.readInt();
        parcelable = in.readParcelable(Parcelable.class.getClassLoader());
    }

    /**
     * extraClassName is accepted but not used.
     */
    public SendToClients(IssueKey issueKey, String extraClassName) {
        super(issueKey);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBundle(bundle);
        dest.writeInt(what);
        dest.writeInt(arg1);
        dest.writeInt(arg2);
        dest.writeParcelable(parcelable, flags);
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_SEND_TO_CLIENTS;
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void run() {
        Iterator<Messenger> iterator = service.getClients().iterator();
        // A bundle passed to create is changed in place by the next line; without one, a new
        // bundle is made so the key can still be attached.
        if (bundle == null) bundle = new Bundle();
        bundle.putParcelable(ISSUE_KEY, issueKey);
        while (iterator.hasNext()) {
            try {
                sendMessage(iterator.next());
            } catch (RemoteException e) {
                // Any further clients are still tried after one is dropped.
                iterator.remove();
            }
        }
    }

    public void sendMessage(Messenger client) throws RemoteException {
        // Message.obtain takes a message from the framework pool, with the parcelable as its obj.
        Message msg = Message.obtain(null, what, arg1, arg2, parcelable);
        msg.setData(bundle);
        client.send(msg);
    }

    public static SendToClients create(int what, IssueKey issueKey, Bundle b) {
        SendToClients result = new SendToClients(issueKey, null);
        result.what = what;
        result.bundle = b;
        return result;
    }

    public static SendToClients create(int what, int arg1, int arg2, Parcelable parcelable, Bundle b) {
        // The empty id and -1 time mark a message that is not tied to one issue.
        SendToClients result = new SendToClients(new IssueKey("", -1L), null);
        result.what = what;
        result.arg1 = arg1;
        result.arg2 = arg2;
        result.parcelable = parcelable;
        result.bundle = b;
        return result;
    }

    /**
     * arg1 and arg2 stay 0, the parcelable stays null, and run supplies a bundle holding only the
     * key.
     */
    public static SendToClients create(int what) {
        SendToClients result = new SendToClients(new IssueKey("", -1L), null);
        result.what = what;
        return result;
    }
}
