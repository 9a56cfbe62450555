/*
 * Answers a client's request for one page or a two-page spread of an issue. A page counts as ready
 * when both its 800 and 128 preview files are on disk. If the page is not ready, the command asks
 * the service to move the page's chunk up the download queue, or else the page up the build queue.
 * When neither queue holds the work, the disk decides the reply: "built" or "not found", sent to
 * the Messenger that set copies from the command context, so set must run before run. For a spread
 * the left page comes first, and the right page is looked at only once the left one is ready.
 */
package net.elnolor.replica.services.commands;

import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceException;
import net.elnolor.utils.FileHelpers;

public class PickUpPage extends AbstractCommand {

    /**
     * Path of the single requested page, or of the left page of a spread; failure replies in both
     * branches name this path.
     */
    public String leftPath;
    /**
     * Null selects the single-page branch of run; any other value makes the request a spread.
     */
    public String rightPath;
    /**
     * When null, the download-queue attempt is skipped and only the build queue is tried for the
     * left page.
     */
    public String leftChunkName;
    public String rightChunkName;
    /**
     * Parcelled and printed by toString, but run never reads it.
     */
    public String spreadProp;

    public static final Parcelable.Creator<PickUpPage> CREATOR = new Parcelable.Creator<PickUpPage>() {
        @Override
        public PickUpPage createFromParcel(Parcel in) {
            return new PickUpPage(in);
        }

        @Override
        public PickUpPage[] newArray(int size) {
            return new PickUpPage[size];
        }
    };

    /**
     * Not written to the parcel, so a command rebuilt from a Parcel has it null until set fills it
     * from the context.
     */
    public Messenger replyTo;

    /**
     * Reads the five strings in exactly the order writeToParcel writes them; changing one order
     * without the other shifts every value into the wrong field.
     */
    public PickUpPage(Parcel in) {
        super(in);
        leftPath = in.readString();
        rightPath = in.readString();
        leftChunkName = in.readString();
        rightChunkName = in.readString();
        spreadProp = in.readString();
    }

    /**
     * Leaves every path and chunk name null; create fills them in.
     */
    public PickUpPage(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public void set(IssueManagerService.CommandContext context) {
        super.set(context);
        replyTo = context.replyTo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(leftPath);
        dest.writeString(rightPath);
        dest.writeString(leftChunkName);
        dest.writeString(rightChunkName);
        dest.writeString(spreadProp);
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_PICK_UP_PAGE;
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void run() {
        if (rightPath == null) {
            try {
                // Here the variable first holds whether the page is ready on disk, not whether a
                // queue moved.
                boolean rearranged = checkPageOnDisk(leftPath);
                if (rearranged) {
                    IssueManagerService.sendPageIsBuilt(replyTo, issueKey, leftPath);
                } else {
                    // The && skips the download queue when there is no chunk name, and the || on
                    // the next line tries the build queue only if the download queue did not move.
                    // For example, with leftChunkName null the result is just
                    // rearrangeBuildQueue(issueKey, leftPath). When a queue did move, run sends no
                    // reply itself.
                    rearranged = (leftChunkName != null) && service.rearrangeDownloadQueue(issueKey, leftChunkName);
                    rearranged = rearranged || service.rearrangeBuildQueue(issueKey, leftPath);
                    if (!rearranged) {
                        // Neither queue holds the page, so the disk decides: "built" if both
                        // previews now exist, otherwise not found.
                        if (checkPageOnDisk(leftPath)) {
                            IssueManagerService.sendPageIsBuilt(replyTo, issueKey, leftPath);
                        } else {
                            IssueManagerService.sendEntityNotFound(replyTo, issueKey, leftPath);
                        }
                    }
                }
            } catch (IssueManagerServiceException e) {
                // Any service exception is logged with this command's description and answered as
                // not found for the left page.
                logger.warn(toString(), e);
                IssueManagerService.sendEntityNotFound(replyTo, issueKey, leftPath);
            }
        } else {
            try {
                boolean rearranged = checkPageOnDisk(leftPath);
                if (rearranged) {
                    // The left page is ready, so this branch deals only with the right page, in
                    // the same way as the single-page case.
                    if (checkPageOnDisk(rightPath)) {
                        IssueManagerService.sendPageIsBuilt(replyTo, issueKey, rightPath);
                    } else {
                        rearranged = (rightChunkName != null) && service.rearrangeDownloadQueue(issueKey, rightChunkName);
                        rearranged = rearranged || service.rearrangeBuildQueue(issueKey, rightPath);
                        if (!rearranged) {
                            if (checkPageOnDisk(rightPath)) {
                                IssueManagerService.sendPageIsBuilt(replyTo, issueKey, rightPath);
                            } else {
                                IssueManagerService.sendEntityNotFound(replyTo, issueKey, rightPath);
                            }
                        }
                    }
                } else {
                    // The left page is not ready, so only its work is prioritised and the right
                    // page is not checked in this run.
                    rearranged = ((leftChunkName != null) && service.rearrangeDownloadQueue(issueKey, leftChunkName));
                    rearranged = rearranged || service.rearrangeBuildQueue(issueKey, leftPath);
                    if (!rearranged) {
                        if (checkPageOnDisk(leftPath)) {
                            IssueManagerService.sendPageIsBuilt(replyTo, issueKey, leftPath);
                        } else {
                            IssueManagerService.sendEntityNotFound(replyTo, issueKey, leftPath);
                        }
                    }
                }
            } catch (IssueManagerServiceException e) {
                // Even when the exception came while handling the right page, the reply names
                // leftPath.
                logger.warn(toString(), e);
                IssueManagerService.sendEntityNotFound(replyTo, issueKey, leftPath);
            }
        }
    }

    /**
     * Returns true only when both preview files exist; a missing 800 or 128 file counts as not
     * built.
     */
    private boolean checkPageOnDisk(String pagePath) {
        String p800 = fileStructure.getIssuePagePreviewPath800(pagePath);
        String p128 = fileStructure.getIssuePagePreviewPath128(pagePath);

        return (FileHelpers.exists(p800) && FileHelpers.exists(p128));
    }

    @Override
    public String toString() {
        // Chunk names are left out of this text, which also serves as the log message when a
        // request fails.
        StringBuilder sb = new StringBuilder("PickUpPage{");
        sb.append("leftPagePath='").append(leftPath).append('\'');
        sb.append(", rightPagePath='").append(rightPath).append('\'');
        sb.append(", spreadProp='").append(spreadProp).append('\'');
        sb.append(", replyTo=").append(replyTo);
        sb.append("} ").append(super.toString());
        return sb.toString();
    }

    /**
     * Pass null for rightPagePath to request a single page; chunk names may be null to rely on the
     * build queue alone.
     */
    public static PickUpPage create(IssueKey key, String leftPagePath, String rightPagePath, String leftChunkName, String rightChunkName, String spreadProp) {
        PickUpPage result = new PickUpPage(key);
        result.leftPath = leftPagePath;
        result.rightPath = rightPagePath;
        result.leftChunkName = leftChunkName;
        result.rightChunkName = rightChunkName;
        result.spreadProp = spreadProp;
        return result;
    }
}
