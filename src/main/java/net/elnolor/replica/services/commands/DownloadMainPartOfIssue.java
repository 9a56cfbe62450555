/*
 * Downloads the main archive of an issue, or only its first chunk when chunking is on, and reports
 * progress to clients while it does. On success it queues page builds, stores audio rows and
 * purges older issues. run does the transfer through an anonymous HttpGetFile subclass and leaves
 * a result Bundle holding a code and a success flag. onRemoveCommandFromStack reads that Bundle
 * afterwards to choose between a delayed retry and a final DOWNLOAD_ISSUE message, so run must
 * have executed first. In chunk mode the rest of the issue is handed to LoadIssueIntoService.
 */
package net.elnolor.replica.services.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloadIssue;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SAudio;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.proxy.HttpGetFile;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

public class DownloadMainPartOfIssue extends AbstractCommand {

    String propSpread;
    private String propTotalNumber;
    private boolean useChunks;
    /**
     * Attempts left, counting this one. onRemoveCommandFromStack decrements it before deciding, so
     * a value of 1 means this run is the last try.
     */
    private int numberOfAttempts;
    String issueUrl;
    /**
     * Kept as a field so onTerminate can abort a transfer that is still running on another call
     * path.
     */
    HttpGetFile connection = null;
    String userId;

    /**
     * Result of run, with the CODE and SUCCESS keys. Both return paths of run assign it, and
     * onRemoveCommandFromStack reads it. It is not written to the parcel.
     */
    Bundle bundle;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    public DownloadMainPartOfIssue(Parcel parcel) {
        super(parcel);
        this.issueUrl = parcel.readString();
        this.useChunks = parcel.readByte() != 0;
        this.propSpread = parcel.readString();
        this.propTotalNumber = parcel.readString();
        this.numberOfAttempts = parcel.readInt();
        this.userId = parcel.readString();
    }

    /**
     * Sets only the key and the two properties; create fills in the URL, chunk flag, attempt count
     * and user id.
     */
    public DownloadMainPartOfIssue(IssueKey issueKey, String propSpread, String propTotalNumber) {
        super(issueKey);
        this.propSpread = propSpread;
        this.propTotalNumber = propTotalNumber;
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_CREATE_ISSUE;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(issueUrl);
        parcel.writeByte((byte) (useChunks ? 1 : 0));
        parcel.writeString(propSpread);
        parcel.writeString(propTotalNumber);
        parcel.writeInt(numberOfAttempts);
        parcel.writeString(userId);
    }

    @Override
    public void run() {
        // Nothing to download if the issue manifest already exists
        if (FileHelpers.exists(fileStructure.issueManifestFile(issueKey))) {
            // Reporting code 200 with success lets onRemoveCommandFromStack send the final message
            // without scheduling a retry.
            bundle = new Bundle();
            bundle.putInt(DownloadIssue.CODE, 200);
            bundle.putBoolean(DownloadIssue.SUCCESS, true);
            return;
        }

        FileHelpers.createDirectories(fileStructure.issueFolder(issueKey));

        final String issueFolder = fileStructure.issueFolder(issueKey);

        if (!FileHelpers.exists(issueFolder)) {
            FileHelpers.createDirectories(issueFolder);
        }

        // This value from the stored properties, not the userId field, is what goes into the
        // request query.
        String userId = PublicationsDbHelper.getProperty(service, S.pref.USER_ID);

        String path;
        // The chunk flag decides the target file: the first chunk file in chunk mode, or the whole
        // zip otherwise.
        if (useChunks) {
            // download first chunk
            path = fileStructure.issueChunk(issueKey, IssueManagerService.FIRST_CHUNK);
        } else {
            path = fileStructure.issueZipFile(issueKey);
        }

        connection = new HttpGetFile(service, issueUrl, path, issueKey, false) {
            int downloadPercent;
            int unZipPercent;

            // A separate Bundle from the command's result field. It is reused for every progress
            // message, with START and TOTAL_PERCENT overwritten each time.
            Bundle bundle = new Bundle();

            // Stays true only until the first progress message is sent, so clients see START set
            // exactly once.
            boolean start = true;

            @Override
            public void onStart() {
                IssueManagerService.logStartProgress(context, DownloadMainPartOfIssue.this.issueKey, "");
                DownloadMainPartOfIssue.this.service.startService(StatisticsService.writeIssueDownload(DownloadMainPartOfIssue.this.service, DownloadMainPartOfIssue.this.issueKey, 0L));
                logger.info("Download - start " + DownloadMainPartOfIssue.this.issueKey);
            }

            @Override
            public void onProgress(float percent, boolean unzip) {
                // if we use chunks than we download 20% and unzip 10%;
                if (DownloadMainPartOfIssue.this.useChunks) {
                    // Chunk mode scales the progress so it stops at 30 (20 for download plus 10
                    // for unzip), leaving the rest to the later chunks. The whole zip fills 100
                    // (80 plus 20).
                    logProgress(percent, unzip, (float) 0.2, (float) 0.1);
                } else {
                    logProgress(percent, unzip, (float) 0.8, (float) 0.2);
                }
            }

            // Scales each phase separately and reports their sum, only when the scaled integer
            // grows. For example, in chunk mode a download at percent 50 gives (int)(50*0.2)=10,
            // and an unzip at 40 gives (int)(40*0.1)=4, so the total sent is 14. Repeated values
            // that round to the same integer send nothing.
            private void logProgress(float percent, boolean unzip, float procentDownlaod, float procentUnzip) {
                if (!unzip) {
                    int result = (int) (percent * procentDownlaod);
                    if (result > downloadPercent) {
                        downloadPercent = result;
                        IssueManagerService.logIssueProgress(context, DownloadMainPartOfIssue.this.issueKey, "", downloadPercent + unZipPercent);
                        DownloadMainPartOfIssue.this.service.addToQueue(UpdateNotification.showProgress(DownloadMainPartOfIssue.this.issueKey, false));
                        bundle.putBoolean(DownloadIssue.START, start);
                        bundle.putInt(DownloadIssue.TOTAL_PERCENT, downloadPercent + unZipPercent);
                        DownloadMainPartOfIssue.this.service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE_PROGRESS, DownloadMainPartOfIssue.this.issueKey, bundle));
                        start = false;
                    }
                } else {
                    int result = (int) (percent * procentUnzip);
                    if (result > unZipPercent) {
                        unZipPercent = result;
                        IssueManagerService.logIssueProgress(context, DownloadMainPartOfIssue.this.issueKey, "", downloadPercent + unZipPercent);
                        DownloadMainPartOfIssue.this.service.addToQueue(UpdateNotification.showProgress(DownloadMainPartOfIssue.this.issueKey, false));
                        bundle.putBoolean(DownloadIssue.START, start);
                        bundle.putInt(DownloadIssue.TOTAL_PERCENT, downloadPercent + unZipPercent);
                        DownloadMainPartOfIssue.this.service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE_PROGRESS, DownloadMainPartOfIssue.this.issueKey, bundle));
                        start = false;
                    }
                }
            }

            @Override
            public void onComplete(HttpConnection.CallbackParam param) {
                super.onComplete(param);
                // Records the end of progress with the server code and the success flag set by the
                // superclass.
                IssueManagerService.logEndProgress(context, DownloadMainPartOfIssue.this.issueKey, "", param.code, success);
            }

            @Override
            public void terminate() {
                // Sets the abort flag and also stops any unzip already in progress.
                setAbort(true);
                zipManager.terminate();
            }
        };

        // Resume is enabled so a partially downloaded file can be continued rather than restarted.
        connection.setResume(true);

        // The bundle id falls back to the package name when the stored APP_PACKAGE_NAME property
        // is empty.
        connection.appendQueryParameter(HttpGetFile.PARAM_ID, userId)
                .appendQueryParameter(HttpGetFile.PARAM_BUNDLE_ID, "".equals(PROPERTY.APP_PACKAGE_NAME.get(service, Context.MODE_MULTI_PROCESS)) ? service.getPackageName() : PROPERTY.APP_PACKAGE_NAME.get(service, Context.MODE_MULTI_PROCESS))
                .appendQueryParameter(HttpGetFile.PARAM_ISSUE_DATE, issueKey.getIssDateString())
                .appendQueryParameter(HttpGetFile.PARAM_MARKET, U.getMarket(service).getName());
        connection.run();

        // retry once when the connection asks for a restart
        if (connection.code == HttpConnection.EXCEPTION_FILE_HAS_BEEN_MODIFIED) {
            // Runs at most one extra time; a second file-modified code falls through and is
            // treated like any other result.
            connection.run();
        }

        bundle = new Bundle();

        // a successful download without a manifest is treated as a failure
        boolean exist = FileHelpers.exists(fileStructure.issueManifestFile(issueKey));
        // UNKNOWN_EXCEPTION marks a transfer that reported success but left no manifest; it replaces the
        // server code so the retry logic sees a failure.
        if (!exist && connection.success) {
            connection.success = false;
            int code = HttpConnection.UNKNOWN_EXCEPTION;
            bundle.putInt(DownloadIssue.CODE, code);
            bundle.putBoolean(DownloadIssue.SUCCESS, connection.success);
            IssueManagerService.logEndProgress(service, issueKey, "", code, connection.success);
        } else {
            bundle.putInt(DownloadIssue.CODE, connection.code);
            bundle.putBoolean(DownloadIssue.SUCCESS, connection.success);
        }

        if (!connection.success) {
            // The last argument is true when numberOfAttempts is above 1, that is, when
            // onRemoveCommandFromStack may still retry.
            service.addToQueue(UpdateNotification.cancelProgress(issueKey, -1, numberOfAttempts - 1 != 0));
            return;
        }

        // Download succeeded, build pages and save data in database
        SIssue issue = service.getIssue(issueKey, propSpread);
        if (useChunks) {
            List<SPage> pages = new ArrayList<SPage>();
            // Only the first page is built here, because only the first chunk has been fetched.
            pages.add(issue.pages.get(0));
            buildPages(issue, pages);
            // Runs synchronously in this thread with chunking on, so the remaining chunks are
            // queued before audio is saved and purging starts.
            service.run(new IssueManagerService.CommandContext(service), LoadIssueIntoService.create(issueKey, propSpread, true, null, null, null, null, issueUrl));
        } else {
            // build all pages
            buildPages(issue, issue.pages);
            service.addToQueue(UpdateNotification.cancelProgress(issueKey, -1, false));
        }

        // save audio
        List<SAudio> audios = issue.getAllAudios();
        if (!audios.isEmpty()) {
            ArrayList<ContentValues> list = new ArrayList<>();
            SAudio.transform(audios, list, issue);
            // Converts every audio entry of the issue to ContentValues and inserts them in one
            // bulk call into the audio table.
            PublicationsDbHelper.saveBulk(service, PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Audio.TABLE_NAME), list);
        }

        // Reached only after a successful download, so older issues are never purged because of a
        // failed one.
        purgeOld();
    }

    @Override
    public void onTerminate() {
        if (null != connection) {
            // Stops both the transfer and any unzip through the anonymous terminate override.
            connection.terminate();
            // DOWNLOAD_CANCELED with success false records the end of progress for a user-cancelled
            // download.
            IssueManagerService.logEndProgress(service, issueKey, "", HttpConnection.DOWNLOAD_CANCELED, false);
        }
    }

    @Override
    public void onRemoveCommandFromStack() {
        super.onRemoveCommandFromStack();
        // All four conditions must hold for a retry. For example, with 3 attempts a failure leaves
        // 2 and requeues. With 1 attempt the decrement gives 0, so the final message is sent
        // instead. A subscription error code or a terminated command also stops retrying.
        boolean retry = !bundle.getBoolean(DownloadIssue.SUCCESS);
        retry = retry && --numberOfAttempts != 0;
        retry = retry && !HttpConnection.isItSubscriptionError(bundle.getInt(DownloadIssue.CODE));
        retry = retry && !isTerminated();
        if (retry) {
            // Requeues a fresh command with the same parameters and the already decremented count,
            // passing 5000L to addToQueue.
            service.addToQueue(create(service, issueKey, issueUrl, userId, propSpread, propTotalNumber, useChunks, numberOfAttempts), 5000L);
        } else {
            // Sent once, after success or after giving up, with the result Bundle from run.
            service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE, issueKey, bundle));
        }
    }

    @Override
    public void onAddCommandToStack() {
        super.onAddCommandToStack();
    }

    public static final Parcelable.Creator<DownloadMainPartOfIssue> CREATOR = new Parcelable.Creator<DownloadMainPartOfIssue>() {
        @Override
        public DownloadMainPartOfIssue createFromParcel(Parcel parcel) {
            return new DownloadMainPartOfIssue(parcel);
        }

        @Override
        public DownloadMainPartOfIssue[] newArray(int i) {
            return new DownloadMainPartOfIssue[i];
        }
    };

    /**
     * Purge old issues in case a new has been downloaded
     */
    private void purgeOld() {
        int num;
        try {
            // A non-numeric limit, for example an empty property, disables purging entirely.
            num = Integer.parseInt(propTotalNumber);
        } catch (NumberFormatException e) {
            return;
        }
        List<IssueKey> keysForDelete = new ArrayList<IssueKey>();

        // Keys are gathered across every publication folder, so the limit below applies to all
        // publications together. Folder names that do not parse as dates are ignored.
        final List<String> pubFolders = FileHelpers.contents(fileStructure.issuesFolder());
        for (String pubName : pubFolders) {
            final List<String> issFolders = FileHelpers.contentsReverseOrder(fileStructure.getPublicationFolder(pubName));
            for (String issName : issFolders) {
                Date iss = DateHelpers.dateFromString(issName);
                if (null != iss) {
                    IssueKey issueKey = new IssueKey(pubName, iss);
                    keysForDelete.add(issueKey);
                }
            }
        }

        // Reverse of IssueKey's natural order, so the issues kept are the first ones in that
        // order.
        Collections.sort(keysForDelete, Collections.reverseOrder());
        num--;  // the current also count
        ArrayList<Bundle> keysToPurge = new ArrayList<>(keysForDelete.size());
        for (IssueKey key : keysForDelete) {
            // Skip the current issue and consider only downloaded issues
            if (!key.equals(issueKey) && RSSManager.isIssueDownloaded(service, key)) {
                // Skips the first num downloaded issues other than the current one and purges the
                // rest. For example, with a limit of "3", num becomes 2: keys A and B are kept,
                // and C and D are purged, which leaves the current issue plus two.
                if (num-- > 0) {
                    continue;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable(PurgeIssue.PARAM_ISSUE_KEY, key);
                keysToPurge.add(bundle);
            }
        }
        if (!keysToPurge.isEmpty()) {
            // All selected keys go to a single PurgeIssue command.
            service.addToQueue(PurgeIssue.purgeIssue(keysToPurge));
        }
    }

    private void buildPages(SIssue issue, List<SPage> pages) {
        for (SPage page : pages) {
            // Each page is built asynchronously on the service's page-build manager, with -1L
            // passed as the last argument.
            service.runAsync(BuildPage.create(issueKey, page.filePath, issue.spreadMode, -1L), service.buildPageMng);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadMainPartOfIssue)) return false;
        DownloadMainPartOfIssue that = (DownloadMainPartOfIssue) o;
        // Two commands for the same issue are equal whatever their URL, attempt count or chunk
        // mode.
        return issueKey.equals(that.issueKey);
    }

    /**
     * Sets the fields the public constructor leaves unset; this is how retries rebuild the
     * command.
     */
    public static DownloadMainPartOfIssue create(Context context, IssueKey issueKey, String issueUrl, String userId, String propSpread, String propTotalNumber, boolean useChunks, int numberOfAttempts) {
        DownloadMainPartOfIssue downloadIssue = new DownloadMainPartOfIssue(issueKey, propSpread, propTotalNumber);
        downloadIssue.issueUrl = issueUrl;
        downloadIssue.useChunks = useChunks;
        downloadIssue.numberOfAttempts = numberOfAttempts;
        downloadIssue.userId = userId;
        return downloadIssue;
    }
}
