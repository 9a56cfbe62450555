/*
 * Builds the two preview images of a downloaded page file, at the paths fileStructure derives from
 * the page path with its 800 and 128 getters. DownloadChunk creates this command through create
 * and runs it on the service's page-build manager, and queuing it notifies clients. run skips
 * pages that already have both previews or whose page file is missing. Otherwise createPreview
 * writes both images under .tmp names and renames them, and clients get PAGE_IS_BUILD only after
 * that returns normally.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;

import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.utils.FileHelpers;

public class BuildPage extends AbstractCommand {
  public static final Creator<BuildPage> CREATOR = new Creator<BuildPage>() {
    @Override
    public BuildPage createFromParcel(Parcel source) {
      return new BuildPage(source);
    }

    @Override
    public BuildPage[] newArray(int size) {
      return new BuildPage[size];
    }
  };
  public static final String TMP_POSTFIX = ".tmp";
  /**
   * Page file path, set only by create or the Parcel constructor, and the only field that equals
   * compares.
   */
  public String path;
  /**
   * Passed through to IssuePagePreviewCreator.create, and parcelled as one byte, 1 for true.
   */
  boolean spread;

  public BuildPage(Parcel in) {
    super(in);
    // Follows the base fields, in the order writeToParcel writes them.
    path = in.readString();
    spread = in.readByte() != 0;
  }

  public BuildPage(IssueKey issueKey, boolean spread) {
    super(issueKey);
    this.spread = spread;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // сохраняем данные класс
    super.writeToParcel(dest, flags);
    dest.writeString(path);
    dest.writeByte((byte) (spread ? 1 : 0));
  }

  @Override
  public int getCommand() {
    return IssueManagerService.Command.MSG_BUILD_PAGE;
  }

  @Override
  public void onAddCommandToStack() {
    super.onAddCommandToStack();
    Bundle extras = new Bundle();
    extras.putString(IssueManagerService.PARAM_PAGE_PATH, path);
    // Clients are told with PAGE_IS_ADD_TO_BUILD_QUEUE as soon as the build is queued, before run
    // has produced anything.
    service.addToQueue(SendToClients.create(DownloaderMessage.PAGE_IS_ADD_TO_BUILD_QUEUE, issueKey, extras));
  }

  @Override
  public void onTerminate() {
  }

  @Override
  public void run() {
    if (!isTerminated()) {
      IssueKey issueKey = this.issueKey;
      String issuePagePreviewPath800 = fileStructure.getIssuePagePreviewPath800(path);
      String issuePagePreviewPath128 = fileStructure.getIssuePagePreviewPath128(path);
      // The build is skipped only when both previews exist. If just one exists the build still
      // runs, and rename keeps the existing file.
      if (FileHelpers.exists(issuePagePreviewPath800) && FileHelpers.exists(issuePagePreviewPath128)) {
        logger.warn(String.format("Preview %s and %s exist", issuePagePreviewPath800, issuePagePreviewPath128));
      } else if (FileHelpers.exists(path) == false) {
        logger.warn(String.format("Page %s doesn't exist", path));
      } else {
        try {
          long time = System.currentTimeMillis();
          logger.debug("The beginning of page preview creation " + path + " from " + issueKey.toString());
          // PAGE_IS_BUILD is sent only when createPreview returns normally. Any exception is logged
          // and swallowed.
          createPreview(issuePagePreviewPath800, issuePagePreviewPath128);
          service.addToQueue(SendToClients.create(DownloaderMessage.PAGE_IS_BUILD, issueKey, null));
          logger.debug("The end of page preview creation " + path + " time mls " + String.valueOf(System.currentTimeMillis() - time));
        } catch (Exception e) {
          logger.warn("Exception while creation page preview " + path + " from " + issueKey.toString(), e);
        }
      }
    }
  }

  /**
   * Writes go to ".tmp" files, renamed only once the creation returns, so a half-written preview
   * never appears under its final name.
   */
  private void createPreview(String path800, String path128) {
    String path800Tmp = path800 + TMP_POSTFIX;
    String path128Tmp = path128 + TMP_POSTFIX;
    File file800 = new File(path800Tmp);
    File file128 = new File(path128Tmp);
    try {
      IssuePagePreviewCreator.create(
          service.getPdfAdapter(),
          path,
          path800Tmp,
          path128Tmp,
          service.getImageCache(),
          spread);
      rename(file800, new File(path800));
      rename(file128, new File(path128));
    } finally {
      // After a successful rename the .tmp names no longer exist. These calls remove whatever is
      // left when creation threw or when a target already existed.
      FileHelpers.deleteFile(file800);
      FileHelpers.deleteFile(file128);
    }
  }

  private void rename(File tmpFile, File path) {
    if (tmpFile.exists()) {
      // An existing preview is never overwritten; the new .tmp file is left for createPreview's
      // finally block to delete.
      if (path.exists() == false) tmpFile.renameTo(path);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o instanceof BuildPage) == false) return false;

    BuildPage that = (BuildPage) o;

    // Two builds for the same page path are equal whatever their issue key or spread flag.
    if (!path.equals(that.path)) return false;

    return true;
  }

  public static BuildPage create(IssueKey issueKey, String path, boolean spread, long order) {
    BuildPage cm = new BuildPage(issueKey, spread);
    cm.path = path;
    cm.order = order;
    return cm;
  }
}
