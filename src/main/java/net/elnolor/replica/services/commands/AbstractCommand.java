/*
 * Base for the issue manager's commands, each of which is a Runnable that can also be passed as a
 * Parcelable and has a row in the provider's command-stack table while it is queued. A command is
 * built from an IssueKey or restored from a Parcel, and set gives it the service, resolver and
 * file structure. onAddCommandToStack then inserts its row and onRemoveCommandFromStack deletes
 * it. terminate sets a flag that subclasses' run methods check, then calls their onTerminate hook.
 */
package net.elnolor.replica.services.commands;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCommand implements Runnable, Parcelable {
  public static final String ISSUE_KEY = "ISSUE_KEY";

  protected static Logger logger = LoggerFactory.getLogger(S.log.issueManagerService);

  /**
   * Starts at -1 and survives parcelling; BuildPage.create and DownloadChunk pass a caller's value
   * through here.
   */
  public long order = -1;
  /**
   * Atomic, so a terminate from another thread is seen by a run that is already under way.
   */
  AtomicBoolean terminated = new AtomicBoolean(false);
  public Uri stackUri;
  public ContentResolver contentResolver;
  public IssueManagerService service;
  public IssueKey issueKey;
  public FileStructure fileStructure;

  /**
   * Restore from parcel constructor
   *
   * @param in parcel
   */
  public AbstractCommand(Parcel in) {
    // Reads in the same order writeToParcel writes: issue key, order, stack Uri. Subclasses read
    // their own fields after these.
    issueKey = in.readParcelable(IssueKey.class.getClassLoader());
    order = in.readLong();
    stackUri = in.readParcelable(Uri.class.getClassLoader());
  }

  public AbstractCommand(IssueKey issueKey) {
    this.issueKey = issueKey;
  }

  public abstract int getCommand();

  @Override
  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(issueKey, flags);
    dest.writeLong(order);
    dest.writeParcelable(stackUri, flags);
  }

  /**
   * Must run before insert, delete or run, because those use service, fileStructure and
   * contentResolver, which start out null.
   */
  public void set(IssueManagerService.CommandContext context) {
    this.service = context.service;
    fileStructure = FileStructure.getInstance(service);
    contentResolver = service.getContentResolver();
  }

  public void terminate() {
    terminated.set(true);
    // The flag is set first, so onTerminate and any run in progress both see the command as
    // terminated.
    onTerminate();
  }

  public abstract void onTerminate();

  /**
   * True puts the command back in its manager's queue when run throws.
   */
  public boolean canRetry() {
    return false;
  }

  public boolean isTerminated() {
    return terminated.get();
  }

  public void onAddCommandToStack() {
    // A command restored from a Parcel keeps its stackUri, so it does not get a second row.
    if (stackUri == null) {
      stackUri = insert(this);
    }
  }

  public void onRemoveCommandFromStack() {
    delete(stackUri);
  }

  public Uri insert(AbstractCommand command) {
    IssueKey issueKey = command.issueKey;
    int cmd = command.getCommand();
    ContentValues values = new ContentValues();
    // Without an issue key, the row holds only the command code.
    if (issueKey != null) {
      values.put("pub_name", issueKey.getPubName());
      values.put("issue_date", issueKey.getIssDate().getTime());
    }
    values.put("command", cmd);
    return contentResolver.insert(
        PublicationContract.getURI(
            PublicationProvider.CONTENT_URI, PublicationContract.CommandStack.TABLE_NAME),
        values);
  }

  public void delete(Uri uri) {
    String selection = "_id =? ";
    ContentValues values = new ContentValues();
    // The row id is the last path segment of the Uri that insert returned, and it is bound to the
    // selection's placeholder.
    long id = ContentUris.parseId(uri);
    values.put("_id", id);
    contentResolver.delete(
        PublicationContract.getURI(
            PublicationProvider.CONTENT_URI, PublicationContract.CommandStack.TABLE_NAME),
        selection,
        new String[] {String.valueOf(id)});
  }

  @Override
  public String toString() {
    return "Command{" + "command=" + getCommand() + ", issueKey=" + issueKey + ", order=" + order + '}';
  }

  @Override
  public boolean equals(Object o) {
    // Equality here is identity; subclasses override this with field comparisons.
    return super.equals(o);
  }
}
