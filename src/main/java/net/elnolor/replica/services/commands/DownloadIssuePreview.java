/*
 * Makes sure an issue's cover preview is on disk and tells clients when it is. run sends
 * DOWNLOAD_ISSUE_PREVIEW at once if the file exists. Otherwise it downloads url into
 * fileStructure's preview file and, on success, derives the 128 preview from it through a .tmp
 * file before notifying. onTerminate is empty and run never reads the terminated flag, so nothing
 * in this class stops a download once run has begun.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.utils.FileHelpers;

/**
 * Command to download issue preview image
 */
public class DownloadIssuePreview extends AbstractCommand {

  public static final Creator<DownloadIssuePreview> CREATOR = new Creator<DownloadIssuePreview>() {
    @Override
    public DownloadIssuePreview createFromParcel(Parcel source) {
      return new DownloadIssuePreview(source);
    }

    @Override
    public DownloadIssuePreview[] newArray(int size) {
      return new DownloadIssuePreview[size];
    }
  };
  /**
   * Source address, set by create or read from a Parcel after the base fields, and part of both
   * equals and hashCode.
   */
  String url;

  public DownloadIssuePreview(Parcel in) {
    super(in);
    this.url = in.readString();
  }

  public DownloadIssuePreview(IssueKey issueKey) {
    super(issueKey);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(url);
  }

  @Override
  public int getCommand() {
    return IssueManagerService.Command.MSG_DOWNLOAD_ISSUE_PREVIEW;
  }

  @Override
  public void onTerminate() {
  }

  @Override
  public void run() {
    // If the preview file already exists, clients are sent DOWNLOAD_ISSUE_PREVIEW without any
    // download.
    if (FileHelpers.exists(fileStructure.getIssuePreviewFile(issueKey))) {
      service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW, issueKey, null));
    } else {
      // A missing url only logs a warning, and clients get no message.
      if (url == null) {
        logger.warn("Issue {} preview url can't be null", issueKey);
      } else {
        HttpConnection preview =
            new HttpConnection(service, url, fileStructure.getIssuePreviewFile(issueKey)) {

              @Override
              public void onStart() {
                // Creates the issue folder before the download writes the preview file into it.
                FileHelpers.createDirectories(fileStructure.issueFolder(issueKey));
              }

              @Override
              public void onComplete(HttpConnection.CallbackParam param) {
                logger.info("Downloading Issue Preview ({}) Preview Complete: \"{}\" \"{}\"", issueKey,
                    param.success, param.code);
                if (param.success) {
                  String previewFile128 = null;
                  // previewFile128 stays null if deriving the path throws, so the finally block
                  // deletes only a .tmp name that was actually assigned.
                  try {
                    String previewPath128 = fileStructure.getIssuePreviewPath128(param.filepath);
                    previewFile128 = previewPath128 + ".tmp";
                    IssuePagePreviewCreator.createIssuePreview(param.filepath, previewFile128);
                    FileHelpers.rename(previewFile128, previewPath128);
                  } catch (Exception e) {
                    logger.warn("Can't create preview", e);
                  } finally {
                    if (previewFile128 != null) FileHelpers.delete(previewFile128);
                  }
                  // DOWNLOAD_ISSUE_PREVIEW is sent after any successful download, even when building
                  // the 128 preview failed.
                  service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW, issueKey, null));
                } else {
                  // A failed download removes whatever partial file it left, so a later run does
                  // not find a file and skip the download.
                  FileHelpers.delete(param.filepath);
                }
              }
            };
        preview.run();
      }
    }
  }

  @Override
  public String toString() {
    return "DownloadIssuePreview{" +
        "url='" + url + '\'' +
        "} " + super.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DownloadIssuePreview)) return false;

    DownloadIssuePreview that = (DownloadIssuePreview) o;

    // The url test treats two null urls as equal, and a null url against a non-null one as
    // different.
    return issueKey.equals(that.issueKey) && !(url != null ? !url.equals(that.url) : that.url != null);

  }

  @Override
  public int hashCode() {
    int result = issueKey.hashCode();
    // Kept in step with equals: a null url adds 0, so keys that equals treats as equal get the
    // same hashCode.
    result = 31 * result + (url != null ? url.hashCode() : 0);
    return result;
  }

  public static DownloadIssuePreview create(IssueKey issueKey, String url) {
    DownloadIssuePreview cm = new DownloadIssuePreview(issueKey);
    cm.url = url;
    return cm;
  }
}
