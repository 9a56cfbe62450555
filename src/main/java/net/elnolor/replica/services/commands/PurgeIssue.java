/*
 * Deletes the stored files of one or more issues, each given as a Bundle with its IssueKey and a
 * preview-purge flag. Before deleting, it stops anything still using an issue: queued downloads
 * get a TerminateDownload, page builds are terminated through the build-page manager, and issues
 * with audio get a purge request sent to MediaPlayerService. Such issues stay in the list, while
 * issues free of all three have their folder contents deleted and are removed from it. If any
 * issue had to wait, a clone is sent again after 3000 ms. Otherwise leftover download files in the
 * temp folder are cleared, the command leaves the stack and clients are told the purge is done.
 */
package net.elnolor.replica.services.commands;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.CommandManager;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.MediaPlayerService;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;

public class PurgeIssue extends AbstractCommand {
    /**
     * Bundle key for a boolean; when absent it reads as false, which keeps files whose names
     * contain "preview" in a non-archived folder.
     */
    public static final String PARAM_PURGE_PREVIEW = "PARAM_PURGE_PREVIEW";

    /**
     * Bundle key under which each issue's IssueKey is stored as a Parcelable.
     */
    public static final String PARAM_ISSUE_KEY = "ISSUE_KEY";

    public static final Parcelable.Creator<PurgeIssue> CREATOR = new Parcelable.Creator<PurgeIssue>() {
        @Override
        public PurgeIssue createFromParcel(Parcel in) {
            return new PurgeIssue(in);
        }

        @Override
        public PurgeIssue[] newArray(int size) {
            return new PurgeIssue[size];
        }
    };

    /**
     * Copied from the service in set, so set must run before run.
     */
    CommandManager<AbstractCommand> buildPageMng;
    /**
     * One Bundle per issue; run removes each entry once that issue is purged, so the list holds
     * only issues still waiting.
     */
    ArrayList<Bundle> bundles;

    public PurgeIssue(Parcel in) {
        super(in);
        // readTypedList fills an existing list, so an empty one is created first.
        bundles = new ArrayList<Bundle>();
        in.readTypedList(bundles, Bundle.CREATOR);
    }

    /**
     * Leaves bundles null; run iterates it, so callers use purgeIssue or clone, which set it.
     */
    public PurgeIssue(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(bundles);
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_PURGE_ISSUE;
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void set(IssueManagerService.CommandContext context) {
        super.set(context);
        buildPageMng = service.buildPageMng;
    }

    @Override
    public void run() {
        IssueKey issueKey;
        boolean wait = false;

        // Pairs with onRemoveCommandFromStack near the end, which runs only on the pass where no
        // issue had to wait.
        onAddCommandToStack();
        for (Iterator<Bundle> it = bundles.iterator(); it.hasNext(); ) {
            Bundle bundle = it.next();
            boolean skip;
            // The Bundle needs the class loader of IssueKey to unmarshal the key stored in it.
            bundle.setClassLoader(IssueKey.class.getClassLoader());
            issueKey = bundle.getParcelable(PARAM_ISSUE_KEY);

            // A creation, chunk download or preview download for the issue is stopped with a
            // TerminateDownload queued with notification id -1; the issue stays in the list.
            skip = IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_CREATE_ISSUE);
            skip = skip || IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_DOWNLOAD_CHUNK);
            skip = skip || IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_DOWNLOAD_ISSUE_PREVIEW);
            if (skip) {
                service.addToQueue(TerminateDownload.create(issueKey, -1));
                wait = true;
            } else {
                // Only checked when no download work was found, so each issue triggers at most one
                // of the three stopping actions per pass.
                skip = IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_BUILD_PAGE);
                if (skip) {
                    buildPageMng.terminate(issueKey);
                    wait = true;
                } else {
                    if (IssueManagerService.hasAudio(service, issueKey))
                    {
                        Intent audioIntent = new Intent(service, MediaPlayerService.class);
                        audioIntent.setAction(MediaPlayerService.ACTION_PURGE);
                        audioIntent.putExtra(MediaPlayerService.EXTRA_ISSUE_KEY, issueKey);
                        service.startService(audioIntent);
                        // The bundle is not removed, so this issue is handled again on the retry,
                        // after the audio service has had the purge request.
                        wait = true;
                    }
                    else
                    {
                        String folder;
                        // Interstitial ad files live outside the issue folder and are removed
                        // separately before its contents.
                        FileHelpers.delete(fileStructure.issueInterstitialAdsFolder(issueKey));
                        FileHelpers.delete(fileStructure.interstitialAdsDownloadFile(issueKey));

                        folder = fileStructure.issueFolder(issueKey);
                        {
                            boolean isArchived;
                            String archivedFilePath;

                            {
                                archivedFilePath = fileStructure.issueIsArchivedFile(issueKey);
                                // The archived state is taken from whether this marker file
                                // exists.
                                isArchived = FileHelpers.exists(archivedFilePath);
                            }
                            logger.info(String.format("Removing old issue folder (archived=%s) %s", isArchived, folder));

                            {
                                boolean purgePreview = bundle.getBoolean(PARAM_PURGE_PREVIEW, false);
                                // File.list returns null when the folder is missing or is not a
                                // directory; then nothing is deleted, but the issue is still
                                // removed from the list below.
                                String[] names = new File(folder).list();

                                if (names != null) {
                                    for (String f : names) {
                                        // For an archived issue every entry is deleted, previews
                                        // included, whatever purgePreview says, and the marker
                                        // file is deleted too.
                                        if (isArchived) {
                                            FileHelpers.delete(new StringBuilder(folder).append(File.separator).append(f).toString());
                                            FileHelpers.delete(archivedFilePath);
                                        } else {
                                            // For a non-archived issue, names containing "preview"
                                            // survive unless purgePreview is true, so a preview
                                            // image is kept while the issue's other files go.
                                            if (purgePreview || !f.contains("preview"))
                                                FileHelpers.delete(new StringBuilder(folder).append(File.separator).append(f).toString());
                                        }
                                    }
                                }
                            }

                            // Removing through the iterator avoids a
                            // ConcurrentModificationException, and it is what keeps purged issues
                            // out of the retry.
                            it.remove();
                        }
                    }
                }
            }
        }

        if (wait) {
            // Retry later once the running work for these issues has stopped
            service.sendToServer(PurgeIssue.clone(this), 3000L);
        } else {
            {
                FilenameFilter archivedFilter;
                File result[];

                archivedFilter = new FilenameFilter() {
                    // Group 2 takes the issue part and group 3 the digit-dash date part; with
                    // "downloading_issue_a_b_1-2-3" the greedy group 2 gives "a_b" and group 3
                    // "1-2-3".
                    Pattern pattern = Pattern.compile("(downloading_issue_(.*)_(\\d*-\\d*-\\d*).*)");

                    @Override
                    public boolean accept(final File dir, final String filename) {
                        boolean result = false;
                        final Matcher m = pattern.matcher(filename);
                        if (m.matches()) {
                            IssueKey issueKey = new IssueKey(m.group(2), DateHelpers.dateFromString(m.group(3)));
                            // A matching file is accepted for deletion only when its issue is
                            // neither being created nor having a chunk downloaded.
                            result = (!IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_CREATE_ISSUE))
                                    && (!IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_DOWNLOAD_CHUNK));
                        }
                        return result;
                    }
                };

                result = new File(fileStructure.folderTemp()).listFiles(archivedFilter);
                // listFiles returns null if the temp folder is missing or cannot be read: nothing
                // to delete then.
                if (result != null) {
                    for (File f : result) {
                        FileHelpers.deleteFile(f);
                    }
                }
            }
            // Reached only on the final pass, after every issue has been purged.
            onRemoveCommandFromStack();

            // The notice carries no issue key and no bundle.
            service.addToQueue(SendToClients.create(DownloaderMessage.ISSUES_WERE_PURGED, null, null));
        }
    }

    /**
     * The command's own key has an empty id; each issue's key travels in its bundle.
     */
    public static PurgeIssue purgeIssue(ArrayList<Bundle> issuesToPurge) {
        PurgeIssue result = new PurgeIssue(new IssueKey("", new Date()));
        result.bundles = issuesToPurge;
        return result;
    }

    public static PurgeIssue clone(PurgeIssue source) {
        PurgeIssue result = new PurgeIssue(source.issueKey);
        // The stack row is copied so the retry is treated as the same command.
        result.stackUri = source.stackUri;
        // The same list object is shared, so the retry sees the removals already made by run.
        result.bundles = source.bundles;
        return result;
    }
}
