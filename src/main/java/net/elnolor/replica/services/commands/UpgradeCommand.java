/*
 * Runs one-off upgrade tasks as a parcelable service command, with the task chosen by innerCommand
 * through create(). One task moves transactions from the old user id to the new one by posting
 * both ids to the proxy's copyTransaction method. The other rebuilds the audio table from the
 * issues found on disk. Each task clears its own stored switch or property when it finishes, and
 * run() ignores any innerCommand other than the two constants.
 */
package net.elnolor.replica.services.commands;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SAudio;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.parser.RSSParser;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

public class UpgradeCommand extends AbstractCommand {
    public static final int SWITCH_TO_ANDROID_USER_ID = 1;
    public static final int SYNCHRONIZE_AUDIO = 2;
    /**
     * The IssueKey constructor leaves this at 0; only create() and the Parcel constructor fill it.
     */
    int innerCommand;
    public static final Parcelable.Creator<UpgradeCommand> CREATOR = new Parcelable.Creator<UpgradeCommand>() {
        @Override
        public UpgradeCommand createFromParcel(Parcel source) {
            return new UpgradeCommand(source);
        }

        @Override
        public UpgradeCommand[] newArray(int size) {
            return new UpgradeCommand[size];
        }
    };

    /**
     * Reads innerCommand after the AbstractCommand fields, matching the order in writeToParcel.
     */
    public UpgradeCommand(Parcel in) {
        super(in);
        innerCommand = in.readInt();
    }

    public UpgradeCommand(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_UPGRADE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(innerCommand);
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void run() {
        switch (innerCommand) {
            case SWITCH_TO_ANDROID_USER_ID:
                switchToAndroidUserId();
                break;
            case SYNCHRONIZE_AUDIO:
                synchronizeAudio();
                break;
        }
    }

    private void switchToAndroidUserId() {
        boolean changeUserId = PublicationsDbHelper.isEnableSwitchToAndroidUserId(service);
        // Guarded by a stored switch, so the migration happens only while that switch is enabled.
        if (changeUserId) {
            String userIdNew = PublicationsDbHelper.getProperty(service, "USER_ID");
            String userIdOld = PublicationsDbHelper.getProperty(service, "USER_ID_OLD");
            // Both ids are needed for the request body from=old&to=new; if either is missing, the
            // migration is logged and dropped.
            if (userIdNew != null && userIdOld != null) {
                // The response goes to a unique temp file that is deleted right after the call and
                // never read here.
                String tempFile = fileStructure.getUniqueTempFile("%s/copyTransaction_%s.txt");
                // The proxy URL comes from the PROXY_URL property, falling back to the
                // app_proxy_url string resource.
                String url = PublicationsDbHelper.getProperty(service, "PROXY_URL", service.getString(R.string.app_proxy_url));
                HttpConnection conn = new HttpConnection(service, url + "?methodName=copyTransaction", tempFile);
                conn.setBody(String.format("from=%s&to=%s", userIdOld, userIdNew));
                conn.run();
                FileHelpers.delete(tempFile);
                // Clearing the switch in both branches keeps later runs from repeating the
                // request.
                PublicationsDbHelper.disableSwitchToAndroidUserId(service);
            } else {
                logger.warn("Can't migrate from {} to {}", userIdOld, userIdNew);
                PublicationsDbHelper.disableSwitchToAndroidUserId(service);
            }
        }
    }

    private void synchronizeAudio() {
        logger.info("synchronizeAudio");
        Map<IssueKey, SIssue> filesToParse = new HashMap<IssueKey, SIssue>();
        // Only the keys of the parsed map are used; each issue is then loaded through
        // IssueManagerService.getIssue.
        RSSParser.parseDirectory(fileStructure, filesToParse);
        ArrayList<ContentValues> audioContentValues = new ArrayList<ContentValues>();
        for (Map.Entry<IssueKey, SIssue> entry : filesToParse.entrySet()) {
            IssueKey key = entry.getKey();
            SIssue issue = IssueManagerService.getIssue(service, key, "1");
            // Audio rows from every issue accumulate in one list, so the table is written in a
            // single bulk save.
            SAudio.transform(issue.getAllAudios(), audioContentValues, issue);
        }

        PublicationsDbHelper.saveBulk(service, PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Audio.TABLE_NAME), audioContentValues);
        // The property is removed only after the bulk save returns.
        PublicationsDbHelper.deleteProperty(service, S.pref.SYNCHRONIZE_AUDIO);
    }

    /**
     * Factory that stores the task constant run() dispatches on; any value other than the two
     * constants gives a command that does nothing.
     */
    public static UpgradeCommand create(int upgradeCommand) {
        UpgradeCommand command = new UpgradeCommand(new IssueKey("", new Date()));
        command.innerCommand = upgradeCommand;
        return command;
    }
}
