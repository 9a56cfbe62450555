/*
 * Carries the MSG_CANCEL_CLIENT code through the command stack; its run and onTerminate do
 * nothing.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;

import java.util.Date;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;

/**
 * MSG_CANCEL_CLIENT command with an empty run; its work lies in the code it carries.
 */
public class CancelClient extends AbstractCommand {
  public CancelClient(Parcel in) {
    super(in);
  }

  public CancelClient(IssueKey issueKey) {
    super(issueKey);
  }

  @Override
  public int getCommand() {
    return IssueManagerService.Command.MSG_CANCEL_CLIENT;
  }

  @Override
  public void onTerminate() {
  }

  @Override
  public void run() {}

  public static final Creator<CancelClient> CREATOR =
      new Creator<CancelClient>() {
        public CancelClient createFromParcel(Parcel in) {
          return new CancelClient(in);
        }

        public CancelClient[] newArray(int size) {
          return new CancelClient[size];
        }
      };

  public static CancelClient create() {
    // The key is built from an empty name and the current time, so issueKey is non-null and insert
    // writes the publication and date columns along with the command code.
    return new CancelClient(new IssueKey("", new Date()));
  }
}
