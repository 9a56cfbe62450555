/*
 * Makes an issue's content available after its main part is on disk. For a chunked issue it builds
 * a map from chunk name to URL, read from chunks.xml when that file exists and otherwise made by
 * rewriting the issue URL once per chunk. It then queues downloads for missing files and page
 * builds for files that lack previews. For a non-chunked issue it queues a build for every page.
 * restart is true when the service holds no state for the issue; first-chunk pages and the
 * progress log are handled only in that case. When a left or right page path is given, PickUpPage
 * then runs with the replyTo messenger captured in set.
 */
package net.elnolor.replica.services.commands;

import android.content.Context;
import android.net.Uri;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.model.ScreenModelFactory;
import net.elnolor.replica.parser.ChunksXMLParser;
import net.elnolor.replica.proxy.HttpGetFile;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.U;

public class LoadIssueIntoService extends AbstractCommand {

    public String propSpreadMode;
    boolean useChunks;

    /**
     * Written to the parcel but always recomputed at the start of run from the service state map.
     */
    boolean restart;
    public String leftPagePath;
    public String rightPagePath;
    public String leftChunkName;
    public String rightChunkName;
    public String issueUrl;

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public LoadIssueIntoService(Parcel parcel) {
        super(parcel);
        this.propSpreadMode = parcel.readString();
        this.useChunks = parcel.readByte() != 0;
        this.restart = parcel.readByte() != 0;
        this.leftPagePath = parcel.readString();
        this.rightPagePath = parcel.readString();
        this.leftChunkName = parcel.readString();
        this.rightChunkName = parcel.readString();
        this.issueUrl = parcel.readString();
    }

    public LoadIssueIntoService(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(propSpreadMode);
        parcel.writeByte((byte) (useChunks ? 1 : 0));
        parcel.writeByte((byte) (restart ? 1 : 0));
        parcel.writeString(leftPagePath);
        parcel.writeString(rightPagePath);
        parcel.writeString(leftChunkName);
        parcel.writeString(rightChunkName);
        parcel.writeString(issueUrl);
    }

    @Override
    public int getCommand() {
        return IssueManagerService.Command.MSG_LOAD_ISSUE_INTO_SERVICE;
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void set(IssueManagerService.CommandContext context) {
        super.set(context);
        // Captures the client messenger here so run can pass it on to PickUpPage.
        this.replyTo = context.replyTo;
    }

    public Messenger replyTo;

    /**
     * Rebuilds the query without the given key. Android's getQueryParameter returns only the first
     * value, so repeated parameters keep a single value. A null URI or one with no query throws,
     * and run catches that by logging and returning without queuing any chunk.
     */
    private Uri removeURLParameter(Uri uri, String key) throws Exception {
        if (uri == null) {
            throw new Exception();
        }

        Set<String> params = uri.getQueryParameterNames();
        if (params.size() == 0) {
            throw new Exception();
        }

        Uri.Builder newUri = uri.buildUpon();
        newUri.clearQuery();

        for (String param : params) {
            if (!param.equals(key)) {
                newUri.appendQueryParameter(param, uri.getQueryParameter(param));
            }
        }

        return newUri.build();
    }

    private Uri appendQueryParameter(Uri uri, String chunknName) {
        // Adds the chunk name plus the same bundle id, issue date and market parameters as the
        // main download. The bundle id falls back to the package name when the stored property is
        // empty.
        return uri.buildUpon().
                appendQueryParameter(HttpGetFile.PARAM_CHUNK, chunknName).
                appendQueryParameter(HttpGetFile.PARAM_BUNDLE_ID, "".equals(PROPERTY.APP_PACKAGE_NAME.get(service, Context.MODE_MULTI_PROCESS)) ? service.getPackageName() : PROPERTY.APP_PACKAGE_NAME.get(service, Context.MODE_MULTI_PROCESS)).
                appendQueryParameter(HttpGetFile.PARAM_ISSUE_DATE, issueKey.getIssDateString()).
                appendQueryParameter(HttpGetFile.PARAM_MARKET, U.getMarket(service).getName()).
                build();
    }

    @Override
    public void run() {
        SIssue issue = service.getIssue(issueKey, propSpreadMode);
        if (issue == null) {
            return;
        }
        // True when the service state map has no entry for this issue.
        restart = service.getStateMap().get(issueKey) == null;
        Map<String, String> chunks;
        if (useChunks) {
            File chunksFile = new File(fileStructure.chunksFile(issue.getIssueKey()));
            ScreenModel model = new ScreenModelFactory().getInstance(service, issue);
            if (chunksFile.exists()) {
                logger.info("Using chunks.xml");
                chunks = ChunksXMLParser.parse(chunksFile);
            } else {
                logger.info("Using proxy");
                try {
                    chunks = new HashMap<>();
                    Uri issueUri = removeURLParameter(Uri.parse(issueUrl), HttpGetFile.PARAM_CHUNK);
                    for (Entity info : model.getAllEntity()) {
                        // The first chunk is excluded from the map because DownloadMainPartOfIssue
                        // already fetched it. Only pages and ads get a URL here.
                        if (!IssueManagerService.FIRST_CHUNK.equals(info.chunk)) {
                            if (((info.isItPage() || (info.isItAd())))) {
                                chunks.put(info.chunk, appendQueryParameter(issueUri, info.chunk).toString());
                            }
                        }
                    }
                    if (null != issue.puzzle) {
                        chunks.put(issue.puzzle.chunk, appendQueryParameter(issueUri, issue.puzzle.chunk).toString());
                    }
                } catch (Exception e) {
                    logger.warn("Url " + issue.chunkUrl + " is broken", e);
                    return;
                }
            }

            List<Entity> allEntities = model.getAllEntity();
//            result - pages + puzzles + ads
            ArrayList<IssueManagerService.Chunk> result = new ArrayList<>(allEntities.size());
            for (Entity entity : allEntities) {
                // First-chunk pages are never downloaded here. They are built only on restart,
                // because otherwise the download command already built them.
                if (IssueManagerService.FIRST_CHUNK.equals(entity.chunk) && entity.isItPage() && restart) {
                    service.runAsync(BuildPage.create(issueKey, entity.path, issue.spreadMode, -1L), service.buildPageMng);
                    continue;
                }

                String url = chunks.get(entity.chunk);

                if (null == url) {
                    logger.warn("Chunk " + entity.chunk + " doesn't have url");
                    continue;
                }

                IssueManagerService.Chunk chunk = new IssueManagerService.Chunk(entity.type, entity.chunk, url, entity.path, issue.spreadMode);
                if (!FileHelpers.exists(entity.path)) {
                    // Missing files are queued once each, relying on Chunk equality to drop
                    // duplicates.
                    if (!result.contains(chunk)) result.add(chunk);
                } else if (entity.isItPage()) {
                    String path800 = fileStructure.getIssuePagePreviewPath800(chunk.path);
                    String path128 = fileStructure.getIssuePagePreviewPath128(chunk.path);

                    // An existing page is rebuilt only when both the 800 and the 128 previews are
                    // absent.
                    if (!FileHelpers.exists(path800) && !FileHelpers.exists(path128))
                        service.runAsync(BuildPage.create(issueKey, chunk.path, chunk.spreadMode, -1L), service.buildPageMng);
                }
            }

            // Logs a completed progress of 30, the level where the chunked first-chunk download
            // stops, but only on restart and when something remains to fetch.
            if (result.size() > 0 && restart) {
                IssueManagerService.logStartProgress(service, issueKey, "");
                IssueManagerService.logIssueProgress(service, issueKey, "", 30.0F);
                IssueManagerService.logEndProgress(service, issueKey, "", 200, true);
                service.startService(StatisticsService.writeIssueDownload(service, issueKey, 0L));
            }

            // The puzzle is added after the progress check, so a puzzle alone does not trigger
            // that logging, and it is added without a duplicate check.
            if (null != issue.puzzle && issue.puzzle.useChunk()) {
                String url = chunks.get(issue.puzzle.chunk);
                if (null == url) {
                    logger.warn("Chunk " + issue.puzzle.chunk + " doesn't have url");
                } else {
                    result.add(new IssueManagerService.Chunk("puzzle", issue.puzzle.chunk, url, fileStructure.puzzlesFile(issueKey, issue.puzzle.file), issue.spreadMode));
                }
            }

            // puzzles go to the general download queue, everything else to the page queue
            for (IssueManagerService.Chunk chunk : result) {
                if ("puzzle".equals(chunk.type)) {
                    // Every chunk receives the total size of result, puzzle included, as its
                    // count.
                    service.runAsync(DownloadChunk.create(issueKey, chunk, result.size()), service.downloadMng);
                } else {
                    service.runAsync(DownloadChunk.create(issueKey, chunk, result.size()), service.downloadPageMng);
                }
            }
        } else {
            // Without chunks the whole issue is already unpacked, so only the page builds are
            // needed.
            for (SPage page : issue.pages) {
                service.runAsync(BuildPage.create(issueKey, page.filePath, issue.spreadMode, -1L), service.buildPageMng);
            }
        }

        if (null != leftPagePath || null != rightPagePath) {
            // Runs synchronously once all downloads and builds are queued.
            service.run(new IssueManagerService.CommandContext(service, replyTo), PickUpPage.create(issueKey, leftPagePath, rightPagePath, leftChunkName, rightChunkName, propSpreadMode));
        }
    }

    public static final Parcelable.Creator<LoadIssueIntoService> CREATOR = new Parcelable.Creator<LoadIssueIntoService>() {
        @Override
        public LoadIssueIntoService createFromParcel(Parcel parcel) {
            return new LoadIssueIntoService(parcel);
        }

        @Override
        public LoadIssueIntoService[] newArray(int i) {
            return new LoadIssueIntoService[i];
        }
    };

    /**
     * Sets all fields except restart, which run computes.
     */
    public static LoadIssueIntoService create(IssueKey key, String propSpreadMode, boolean useChunks, String leftPagePath, String rightPagePath, String leftChunkName, String rightChunkName, String loadURL) {
        LoadIssueIntoService loadIssueIntoService = new LoadIssueIntoService(key);

        loadIssueIntoService.propSpreadMode = propSpreadMode;
        loadIssueIntoService.useChunks = useChunks;
        loadIssueIntoService.leftPagePath = leftPagePath;
        loadIssueIntoService.rightPagePath = rightPagePath;
        loadIssueIntoService.leftChunkName = leftChunkName;
        loadIssueIntoService.rightChunkName = rightChunkName;
        loadIssueIntoService.issueUrl = loadURL;

        return loadIssueIntoService;
    }
}
