/*
 * A command of type MSG_REGISTER_CLIENT that carries only the base fields and does nothing when
 * run. Parcelling is left entirely to AbstractCommand.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;

public class RegisterClient extends AbstractCommand {
    public static final Parcelable.Creator<RegisterClient> CREATOR = new Parcelable.Creator<RegisterClient>() {
        @Override
        public RegisterClient createFromParcel(Parcel in) {
            return new RegisterClient(in);
        }

        @Override
        public RegisterClient[] newArray(int size) {
            return new RegisterClient[size];
        }
    };

    public RegisterClient(Parcel in) {
        super(in);
    }

    public RegisterClient(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_REGISTER_CLIENT;
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void run() {
    }

    /**
     * The key has an empty id and the current time, since the command concerns no particular
     * issue.
     */
    public static RegisterClient create() {
        RegisterClient result = new RegisterClient(new IssueKey("", new Date()));
        return result;
    }
}
