/*
 * Moves one whole issue ahead in the service's work. When useChunks is set, the issue is first
 * tried in the download queue, and the build queue is rearranged only if that did not happen.
 * Nothing is sent back to clients, and the combined result is not used once run ends.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;

public class PrioritizeIssue extends AbstractCommand {

    public static final Parcelable.Creator<PrioritizeIssue> CREATOR = new Parcelable.Creator<PrioritizeIssue>() {
        @Override
        public PrioritizeIssue createFromParcel(Parcel in) {
            return new PrioritizeIssue(in);
        }

        @Override
        public PrioritizeIssue[] newArray(int size) {
            return new PrioritizeIssue[size];
        }
    };
    /**
     * Parcelled as a single byte, 1 for true and 0 for false; an instance built with the key
     * constructor starts false.
     */
    boolean useChunks;

    public PrioritizeIssue(Parcel in) {
        super(in);
        useChunks = in.readByte() != 0;
    }

    public PrioritizeIssue(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (useChunks ? 1 : 0));
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_PRIORITIZE_ISSUE;
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void run() {
        // The build queue is only rearranged when the download queue was not
        boolean rearranged = (useChunks && (service.rearrangeDownloadQueue(issueKey)));
        rearranged = rearranged || service.rearrangeBuildQueue(issueKey);
    }

    /**
     * The only path that sets useChunks other than unparcelling.
     */
    public static PrioritizeIssue create(IssueKey key, boolean useChunks) {
        PrioritizeIssue result = new PrioritizeIssue(key);
        result.useChunks = useChunks;
        return result;
    }
}
