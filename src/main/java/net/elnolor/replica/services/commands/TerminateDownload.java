/*
 * Stops the downloads of one issue. It tells both the page-download manager and the download
 * manager to terminate the issue's work, and it queues a cancellation of the issue's progress
 * notification. When the issue was also being created, clients get a DOWNLOAD_ISSUE message
 * marking the download as failed. set must run before run so both managers are taken from the
 * service.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.callbacks.DownloadIssue;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.CommandManager;
import net.elnolor.replica.services.IssueManagerService;

public class TerminateDownload extends AbstractCommand {
    public static final Parcelable.Creator<TerminateDownload> CREATOR = new Parcelable.Creator<TerminateDownload>() {
        @Override
        public TerminateDownload createFromParcel(Parcel in) {
            return new TerminateDownload(in);
        }

        @Override
        public TerminateDownload[] newArray(int size) {
            return new TerminateDownload[size];
        }
    };
    CommandManager<AbstractCommand> downloadPageMng;
    CommandManager<AbstractCommand> downloadMng;
    /**
     * Identifies the progress notification to cancel; it is the only field parcelled besides the
     * base fields, and PurgeIssue passes -1.
     */
    int notificationId;


    public TerminateDownload(Parcel in) {
        super(in);
        notificationId = in.readInt();
    }

    public TerminateDownload(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public void set(IssueManagerService.CommandContext context) {
        super.set(context);
        downloadPageMng = service.downloadPageMng;
        downloadMng = service.downloadMng;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(notificationId);
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_TERMINATE_DOWNLOAD;
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void run() {
        // Read before the managers are told to terminate, so it reflects the stack as it was when
        // this command started.
        boolean terminateAll = IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_CREATE_ISSUE);
        downloadPageMng.terminate(issueKey);
        downloadMng.terminate(issueKey);
        logger.debug("Terminate " + issueKey);
        service.addToQueue(UpdateNotification.cancelProgress(issueKey, notificationId, false));

        if (terminateAll) {
            Bundle data = new Bundle();
            // DOWNLOAD_CANCELED with success false lets clients treat the stop as a failed download.
            data.putInt(DownloadIssue.CODE, HttpConnection.DOWNLOAD_CANCELED);
            data.putBoolean(DownloadIssue.SUCCESS, false);
            // Clients get the message only when an issue creation was on the stack; otherwise only
            // the notification is cancelled.
            service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE, issueKey, data));
        }
    }

    /**
     * notificationId is the only value set here beyond the key.
     */
    public static TerminateDownload create(IssueKey issueKey, int notificationId) {
        TerminateDownload result = new TerminateDownload(issueKey);
        result.notificationId = notificationId;
        return result;
    }
}
