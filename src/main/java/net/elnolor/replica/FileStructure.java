/*
 * Builds every on-disk path the app uses as a string under the external files directory, which is
 * captured once when the instance is made. Almost every method only joins that root with fixed
 * names and with publication names and issue dates taken from issue or stylesheet keys. Only
 * createDirectories changes the disk: it wipes the root if a core folder is missing, then builds
 * the fixed folder tree and a .nomedia file. bothPreviewsExist only checks that files exist, and
 * no path getter creates folders, so writes under the returned paths depend on that tree.
 */
package net.elnolor.replica;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.elnolor.replica.exception.AppException;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.LoggerFactory;

public class FileStructure {
    public static final String JOURNAL_SUFFIX = ".journal";
    public static final String INDEX = "index.html";
    private static volatile FileStructure fileStructure;
    private volatile int uniqueId = 1;

    private String externalFileDir;

    /**
     * Throws AppException with code 1 when getExternalFilesDir returns null, so no instance holds
     * a null root; only the absolute path string is kept.
     */
    public FileStructure(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            throw new AppException(1, context.getString(R.string.msg_external_storage_not_available));
        }
        externalFileDir = externalFilesDir.getAbsolutePath();
    }


    /**
     * Double-checked lazy singleton; the first caller's context fixes the root directory for the
     * process. fileStructure is volatile, so the unlocked first check never sees a half-built one.
     */
    public static FileStructure getInstance(Context context) {
        if (fileStructure == null) {
            synchronized (FileStructure.class) {
                if (fileStructure == null) {
                    fileStructure = new FileStructure(context);
                }
            }
        }
        return fileStructure;
    }

    public void createDirectories() {

        // A missing about, rss or content folder marks the layout as stale, and every entry in the
        // root is deleted before the tree is rebuilt; if all three exist, nothing is removed and
        // the calls below only add what is absent.
        if (!(FileHelpers.exists(folderAbout()) && FileHelpers.exists(rssFolder()) && FileHelpers.exists(issuesFolder()))) {
            List<String> contents = FileHelpers.contents(externalFileDir);
            LoggerFactory.getLogger(S.log.rssManager).info("Removing old content: " + contents);
            for (String c : contents) {
                FileHelpers.delete(externalFileDir + File.separator + c);
            }
        }
        FileHelpers.createDirectories(folderTemp());
        FileHelpers.createDirectories(rssFolder());
        FileHelpers.createDirectories(issuesFolder());
        FileHelpers.createDirectories(InterstitialAdsFolder());
        FileHelpers.createDirectories(getStylesheetsFolder());
        FileHelpers.createDirectories(ClassifiedFolder());
        FileHelpers.createDirectories(BreakingNewsRootFolder());
        FileHelpers.createDirectories(CustomLinkFolder());
        FileHelpers.createDirectories(folderAbout());
        // The .nomedia marker comes last, after any wipe above, so the root still has it after
        // this method runs.
        FileHelpers.createFile(getNoMediaFile());
    }

    public String folderTemp() {
        return externalFileDir + "/temp";
    }

    /**
     * fileName is a format pattern rather than a name: its first %s gets the temp folder and its
     * second a UUID with dashes turned into underscores, so "%s/img_%s.jpg" gives
     * <root>/temp/img_<uuid>.jpg; a pattern with fewer placeholders drops those values.
     */
    public String getUniqueTempFile(String fileName) {
        return String.format(fileName, folderTemp(), UUID.randomUUID().toString().replace("-", "_"));
    }

    public String ToolBarFile() {
        return folderTemp() + "/toolbar.zip";
    }

    // Contains files which are related with RSS Activities, e.g.
    // rss_most_recent.xml - contain most recent publications
    public String rssFolder() {
        return externalFileDir + "/rss";
    }

    public String rssMostRecentFile() {
        return rssFolder() + "/rss_most_recent.xml";
    }

    public String issuesFolder() {
        return externalFileDir + "/content";
    }

    public String getPublicationFolder(String pubName) {
        return String.format("%s/%s", issuesFolder(), pubName);
    }

    /**
     * Each issue lives at content/<pubName>/<issue date string>, so the manifest, chunks, fts.db,
     * ads, puzzles, html inserts and stories paths below all nest inside this one folder.
     */
    public String issueFolder(IssueKey key) {
        return String.format("%s/%s/%s", issuesFolder(), key.getPubName(), key.getIssDateString());
    }

    /**
     * Downloads are staged in temp, not in the issue folder; the zip, its chunks and the cancel
     * marker share the downloading_issue_<pub>_<date> prefix, so publication X, date D, chunk 3
     * gives temp/downloading_issue_X_D_3.zip.
     */
    public String issueZipFile(IssueKey key) {
        return String.format("%s/downloading_issue_%s_%s.zip", folderTemp(), key.getPubName(), key.getIssDateString());
    }

    public String issueChunk(IssueKey key, String chunkNumber) {
        return String.format("%s/downloading_issue_%s_%s_%s.zip", folderTemp(), key.getPubName(), key.getIssDateString(), chunkNumber);
    }

    String issueCancelFile(IssueKey key) {
        return String.format("%s/downloading_issue_%s_%s.cancel", folderTemp(), key.getPubName(), key.getIssDateString());
    }

    /**
     * This marker uses the shorter issue_<pub>_<date> prefix and the .is.archived suffix, also
     * inside temp.
     */
    public String issueIsArchivedFile(IssueKey key) {
        return String.format("%s/issue_%s_%s.is.archived", folderTemp(), key.getPubName(), key.getIssDateString());
    }

    /**
     * Formats the date itself with DateHelpers.dateToString, while the IssueKey overload uses
     * getIssDateString; both give content/<pub>/<date>/stories/<name>, and they name the same
     * folder only when the two date strings match.
     */
    public String storyFolder(StyleSheetKey key) {
        return String.format("%s/%s/%s/stories/%s", issuesFolder(), key.pubName,
                DateHelpers.dateToString(key.issDate), key.sectionName);
    }

    public String storyFolder(IssueKey issueKey, String fileName) {
        return String.format("%s/%s/%s/stories/%s", issuesFolder(), issueKey.getPubName(),
                issueKey.getIssDateString(), fileName);
    }

    /**
     * relativeFile picks the folder under stories and storyFolderFile is added with the platform
     * separator, giving stories/<relativeFile>/<storyFolderFile>.
     */
    public String audioFile(IssueKey issueKey, String relativeFile, String storyFolderFile) {
        return storyFolder(issueKey, relativeFile) + File.separator + storyFolderFile;
    }

    public String chunksFile(IssueKey key) {
        return issueFolder(key) + "/chunks.xml";
    }

    public String puzzlesFile(IssueKey key, String relativePath) {
        return String.format("%s/puzzles/%s", issueFolder(key), relativePath);
    }

    public String subscriptionScreenFolder() {
        return String.format("%s/%s", externalFileDir, "SubscriptionScreen");
    }

    String issueFtsDbFile(IssueKey key) {
        return issueFolder(key) + "/fts.db";
    }

    public String getIssuePreviewFile(IssueKey key) {
        return issueFolder(key) + "/preview.jpg";
    }

    public String issueManifestFile(IssueKey key) {
        return issueFolder(key) + "/manifest.xml";
    }

    String InterstitialAdsFolder() {
        return externalFileDir + "/interstitial_ads";
    }

    public String issueInterstitialAdsFolder(IssueKey key) {
        return issueFolder(key) + "/ads";
    }

    /**
     * These zips go into the shared interstitial_ads folder, keyed by publication and date, apart
     * from the per-issue ads folder above.
     */
    public String interstitialAdsDownloadFile(IssueKey key) {
        return String.format("%s/interstitial_ads_%s_%s.zip", InterstitialAdsFolder(), key.getPubName(), key.getIssDateString());
    }

    String getStylesheetsFolder() {
        return externalFileDir + "/stylesheets";
    }

    /**
     * Both overloads give stylesheets/<pubName>/<sectionName>, built with plain concatenation
     * rather than format.
     */
    public String getStylesheetFolder(String pubName, String sectName) {
        return getStylesheetsFolder() + "/" + pubName + "/" + sectName;
    }

    public String getStylesheetFolder(StyleSheetKey styleSheetKey) {
        return getStylesheetsFolder() + "/" + styleSheetKey.pubName + "/" + styleSheetKey.sectionName;
    }

    String ClassifiedFolder() {
        return externalFileDir + "/classified";
    }

    String ClassifiedAdsCategoriesFolder() {
        return ClassifiedFolder() + "/categories";
    }

    String ClassifiedAdsCategoriesFile() {
        return ClassifiedAdsCategoriesFolder() + "/categories.xml";
    }

    String ClassifiedAdsFolder(String categoriesId) {
        return ClassifiedFolder() + "/ads/" + categoriesId;
    }

    String ClassifiedAdsFile(String categoriesId) {
        return ClassifiedAdsFolder(categoriesId) + "/classifieds.xml";
    }

    String ClassifiedAdImagesFolder() {
        return ClassifiedFolder() + "/images";
    }

    /**
     * Images are stored flat in classified/images under the last URL segment only.
     */
    public String getClassifiedAdImageFile(String imageUrl) {
        return ClassifiedAdImagesFolder() + File.separator + nameFromUrl(imageUrl);
    }

    public static String nameFromUrl(String imageUrl) {
        int pos = imageUrl.lastIndexOf("/");
        if (pos >= 0) {
            return imageUrl.substring(pos + 1);
        }
        return imageUrl;
    }

    String BreakingNewsRootFolder() {
        return externalFileDir + "/breaking_news";
    }

    /**
     * breaking_news appears twice: the root folder holds both breaking_news.xml and a
     * breaking_news subfolder.
     */
    public String BreakingNewsFolder() {
        return BreakingNewsRootFolder() + "/breaking_news";
    }

    public String BreakingNewsFile() {
        return BreakingNewsRootFolder() + "/breaking_news.xml";
    }

    String CustomLinkFolder() {
        return externalFileDir + "/custom_link";
    }

    public String CustomLinkManifestFile() {
        return CustomLinkFolder() + "/custom_link_manifest.xml";
    }

    public String CustomLinkFile() {
        return CustomLinkFolder() + "/custom_link_file.html";
    }

    /**
     * The about folder holds app_about, story_about, the splash welcome screen and canRunScreen,
     * each next to the zip it is downloaded as.
     */
    String folderAbout() {
        return externalFileDir + "/about";
    }

    String appAboutFolder() {
        return folderAbout() + "/app_about";
    }

    String storyAboutFolder() {
        return folderAbout() + "/story_about";
    }

    public String getAppAboutPath() {
        return appAboutFolder() + File.separator + INDEX;
    }

    public String getStoryAboutPath() {
        return storyAboutFolder() + File.separator + INDEX;
    }

    public String fileWelcomeScreen() {
        return folderWelcomeScreen() + File.separator + INDEX;
    }

    public String AppAboutDownloadFile() {
        return folderAbout() + "/app_about.zip";
    }

    public String StoryAboutDownloadFile() {
        return folderAbout() + "/story_about.zip";
    }

    public String NotificationImageDownloadFile() {
        return folderAbout() + "/NotificationImage.zip";
    }

    String folderWelcomeScreen() {
        return folderAbout() + "/splash";
    }

    String getToolbarFolder() {
        return externalFileDir + "/toolbar";
    }

    public String fileCanRunScreen() {
        return folderAbout() + "/canRunScreen.zip";
    }

    public String folderCanRunScreen() {
        return folderAbout() + "/canRunScreen";
    }

    /**
     * Unlike every other folder getter here, this result ends with a slash.
     */
    public String getHtmlInsertsFolder(IssueKey issueKey) {
        return issueFolder(issueKey) + "/htmladds/";
    }

    public String getExternalFileDir() {
        return externalFileDir;
    }

    /**
     * Get path for no media file.
     *
     * This is a dummy ".nomedia" file in the app's folder which keeps
     * media scanners from indexing the app's files.
     *
     * @return Path to .nomedia file.
     */
    public String getNoMediaFile() {
        return externalFileDir + "/" + ".nomedia";
    }

    /**
     * Static and independent of the root, so it works on any path: "a.db" becomes "a.db.journal".
     */
    public static String getJournalFilePath(String filePath) {
        return filePath + FileStructure.JOURNAL_SUFFIX;
    }

    public String fileStatisticDatabase() {
        return externalFileDir + "/statistics.db";
    }

    /**
     * Folder for WebView database files
     */
    public String folderWebViewDB() {
        return externalFileDir + "/WebViewDB";
    }

    public String folderLogs() {
        return externalFileDir + File.separator + "logs";
    }

    /**
     * Strips only the last extension: "p1.pdf" gives "p1", "a.b.pdf" gives "a.b", and a name that
     * starts with its only dot, such as ".x", becomes empty.
     */
    private String baseName(File f) {
        String fileName = f.getName();
        int p = fileName.lastIndexOf('.');
        if (p >= 0) {
            fileName = fileName.substring(0, p);
        }
        return fileName;
    }

    /**
     * The constant names go into preview file names through %s, so renaming one changes the paths
     * of previews already on disk.
     */
    private enum PREVIEW_SIZE {big, small, lores }

    /**
     * Get page preview file path of the given size. (PNG image)
     *
     * @param path          Page file path (pdf or PNG image)
     * @param size          Preview size
     * @return Page preview file path.
     */
    private String getPreviewPath(String path, PREVIEW_SIZE size) {
        // Previews sit beside the page file: /c/p1.pdf with small gives /c/p1_small.png; a bare
        // file name has no parent, and format prints it as "null".
        File file = new File(path);
        return String.format("%s/%s_%s.png", file.getParent(), baseName(file), size);
    }

    /**
     * Picks the lores suffix, so p1.pdf becomes p1_lores.png in the same folder.
     */
    public String getIssuePagePreviewPath800(String pdfPath) {
        return getPreviewPath(pdfPath, PREVIEW_SIZE.lores);
    }

    /**
     * Get page thumbnail file path. (PNG image)
     *
     * @param pdfPath Page file path (pdf or PNG image)
     * @return Page thumbnail path.
     */
    public String getIssuePagePreviewPath128(String pdfPath) {
        return getPreviewPath(pdfPath, PREVIEW_SIZE.small);
    }

    /*
     * Check whether both 128px and 800px previews exist on the file system.
     *
     * @param pdfPath Page file path (pdf or JPG)
     * @return TRUE if both exist, FALSE - otherwise
     */
    public boolean bothPreviewsExist(String pdfPath) {
        // True only when both the lores and small PNGs exist next to the page file; the big suffix
        // is never checked.
        return FileHelpers.exists(getIssuePagePreviewPath800(pdfPath)) && FileHelpers.exists(getIssuePagePreviewPath128(pdfPath));
    }

    /**
     * Get issue preview thumbnail file path. (PNG image)
     *
     * @param jpgPath Page file path (JPG image)
     * @return Page thumbnail path.
     */
    public String getIssuePreviewPath128(String jpgPath) {
        // Gives the same result as getIssuePagePreviewPath128 for the same path, for example
        // preview.jpg becomes preview_small.png in its folder.
        return getPreviewPath(jpgPath, PREVIEW_SIZE.small);
    }
}
