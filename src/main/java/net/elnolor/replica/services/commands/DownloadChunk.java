/*
 * Fetches one chunk of an issue over HTTP, or, when the chunk file is already on disk, reports it
 * as fully done at once. Progress goes to IssueManagerService's static log methods and to clients
 * through SendToClients commands queued on the service. Each chunk adds 0.7 divided by
 * numberOfChunks of the issue's progress. For page chunks that lack previews, a BuildPage is
 * started on the service's buildPageMng once the file is in place. onTerminate aborts a live
 * connection and reports the chunk as not found and canceled.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Parcel;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.proxy.HttpGetFile;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.utils.FileHelpers;

/**
 * Скачивает файл фрагмента выпуска
 */
public class DownloadChunk extends AbstractCommand {
  public static final Creator<DownloadChunk> CREATOR =
      new Creator<DownloadChunk>() {
        public DownloadChunk createFromParcel(Parcel in) {
          return new DownloadChunk(in);
        }

        public DownloadChunk[] newArray(int size) {
          return new DownloadChunk[size];
        }
      };
  /**
   * Set only when run reaches the download branch; onTerminate does nothing while this is null.
   */
  HttpGetFile connection = null;
  int numberOfChunks;
  public IssueManagerService.Chunk chunk;
  /**
   * Kept for parcelling; the BuildPage calls read chunk.spreadMode, which create also copies into
   * this field.
   */
  boolean spread;

  /**
   * Restore from parcel constructor
   *
   * @param in parcel
   */
  public DownloadChunk(Parcel in) {
    super(in);
    chunk = in.readParcelable(IssueManagerService.Chunk.class.getClassLoader());
    numberOfChunks = in.readInt();
    spread = in.readByte() != 0;
  }

  public DownloadChunk(IssueKey issueKey, boolean spread) {
    super(issueKey);
    this.spread = spread;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // сохраняем данные класс
    super.writeToParcel(dest, flags);
    dest.writeParcelable(chunk, flags);
    dest.writeInt(numberOfChunks);
    dest.writeByte((byte) (spread ? 1 : 0));
  }

  @Override
  public int getCommand() {
    return IssueManagerService.Command.MSG_DOWNLOAD_CHUNK;
  }

  @Override
  public void run() {
    if (!isTerminated()) {
      if (FileHelpers.exists(chunk.path)) {
        IssueManagerService.logStartProgress(service, issueKey, chunk.name);
        // An existing file counts as a full download: with 10 chunks this adds 0.7 / 10 * 100 = 7
        // percent to the issue.
        IssueManagerService.logIssueProgress(service, issueKey, chunk.name, 0.7F / numberOfChunks * 100.0F);
        IssueManagerService.logChunkProgress(service, issueKey, chunk.name, 100);
        IssueManagerService.logEndProgress(service, issueKey, chunk.name, 200, true);
        if (!isTerminated() && "page".equals(chunk.type)) {
          String path800 = fileStructure.getIssuePagePreviewPath800(chunk.path);
          String path128 = fileStructure.getIssuePagePreviewPath128(chunk.path);
          // Unlike BuildPage.run, which skips only when both previews exist, this schedules a
          // build only when neither preview exists.
          if (FileHelpers.exists(path800) == false && FileHelpers.exists(path128) == false) {
            service.runAsync(BuildPage.create(issueKey, chunk.path, chunk.spreadMode, order), service.buildPageMng);
          }
        }
      } else {
        // Download target handed to HttpGetFile; renameFile may redirect the write to a .tmp name.
        String tmpPath = fileStructure.issueChunk(issueKey, chunk.name);
        connection =
            new HttpGetFile(service, chunk.url, tmpPath, issueKey, true) {
              String originPath;
              String tmpPath;
              float totalPercent;

              @Override
              public void onStart() {
                IssueManagerService.logStartProgress(service, issueKey, chunk.name);
              }

              @Override
              public void onProgress(float percent, boolean unzip) {
                if (!unzip) {
                  // The cast binds before %, so 40.7 reports (as 40) and 41.0 does not. Several
                  // callbacks within the same whole percent each report again.
                  if ((int) percent % 20 == 0) {
                    IssueManagerService.logChunkProgress(service, issueKey, chunk.name, percent);
                  }
                  Bundle extras = new Bundle();
                  extras.putString(IssueManagerService.PARAM_PAGE_PATH, chunk.path);
                  if ((int) percent % 20 == 0)
                    service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_CHUNK_PROGRESS, issueKey, extras));
                  totalPercent = percent;
                }
              }

              @Override
              public void onComplete(HttpConnection.CallbackParam param) {
                super.onComplete(param);
                if (success) {
                  // totalPercent is the last percent seen outside unzipping, so a download that
                  // reached 100 with 10 chunks adds 100 * 0.07 = 7, the same as the
                  // already-on-disk branch.
                  IssueManagerService.logIssueProgress(
                      context, issueKey, chunk.name, (totalPercent * (0.7F / numberOfChunks)));
                  IssueManagerService.logChunkProgress(service, issueKey, chunk.name, 100);
                  // Moves the .tmp download to its final name. originPath and tmpPath are this
                  // anonymous class's own fields, and only the non-page branch of renameFile
                  // assigns them.
                  FileHelpers.rename(tmpPath, originPath);
                  Bundle extras = new Bundle();
                  extras.putString(IssueManagerService.PARAM_PAGE_PATH, chunk.path);
                  extras.putString(IssueManagerService.PARAM_CHUNK_TYPE, chunk.type);
                  extras.putString(IssueManagerService.PARAM_CHUNK_NAME, chunk.name);
                  service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_CHUNK_COMPLETE, issueKey, extras));
                } else {
                  sendEntityNotFound();
                }
                // Runs on success and failure alike, with the connection's own code and success
                // fields.
                IssueManagerService.logEndProgress(
                    service, issueKey, chunk.name, code, success);
                logger.trace(String.format("GetFile %s Success %s", chunk.name, success));
              }

              @Override
              public String renameFile(String fileName) {
                String path = "";
                // A non-page chunk whose own path is being written goes to path + .tmp, so the
                // final name appears only after onComplete's rename.
                if (!"page".equals(chunk.type) && chunk.path.equals(fileName)) {
                  originPath = fileName;
                  tmpPath = path = fileName + ".tmp";
                } else {
                  path = super.renameFile(fileName);
                }
                return path;
              }

              @Override
              public void terminate() {
                setAbort(true);
              }
            };
        connection.run();
        // connection.run executes on this thread, so its result is known here; a failed or
        // terminated download schedules no build.
        if (connection.success && !isTerminated() && "page".equals(chunk.type))
          service.runAsync(BuildPage.create(issueKey, chunk.path, chunk.spreadMode, order), service.buildPageMng);
      }
    }
  }

  @Override
  public void onTerminate() {
    if (connection != null) {
      connection.terminate();
      // A terminated download is reported to clients as ENTITY_NOT_FOUND and logged with the
      // DOWNLOAD_CANCELED code.
      sendEntityNotFound();
      IssueManagerService.logEndProgress(service, issueKey, chunk.name, HttpConnection.DOWNLOAD_CANCELED, false);
    }
  }

  @Override
  public void onRemoveCommandFromStack() {
    super.onRemoveCommandFromStack();
    // The progress notification is refreshed only for commands that ended without being
    // terminated.
    if (!isTerminated()) service.addToQueue(
        UpdateNotification.showProgress(issueKey, true));
  }

  public void sendEntityNotFound() {
    Bundle extras = new Bundle();
    extras.putString(IssueManagerService.PARAM_CHUNK_NAME, chunk.name);
    extras.putString(IssueManagerService.PARAM_PAGE_PATH, chunk.path);
    service.addToQueue(
        SendToClients.create(DownloaderMessage.ENTITY_NOT_FOUND, issueKey, extras));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o instanceof DownloadChunk) == false) return false;

    DownloadChunk that = (DownloadChunk) o;

    if (chunk.equals(that.chunk) == false || issueKey.equals(that.issueKey) == false) return false;

    return true;
  }

  public static DownloadChunk create(IssueKey issueKey, IssueManagerService.Chunk chunk, int numberOfChunks) {
    DownloadChunk cm = new DownloadChunk(issueKey, chunk.spreadMode);
    cm.chunk = chunk;
    cm.numberOfChunks = numberOfChunks;
    return cm;
  }
}
