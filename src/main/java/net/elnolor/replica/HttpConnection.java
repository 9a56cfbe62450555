/*
 * Downloads one URL into a local file on whatever thread runs it, optionally sending a POST body,
 * resuming with a Range header, checking If-Modified-Since, restoring a kept copy on failure and
 * unzipping the result. run drives the sequence: onStartInternal prepares the target file and a
 * journal file holding the server's Last-Modified time, applyAttributes sets the request headers,
 * onConnectInternal rewrites the journal before the body streams, and onCompleteInternal cleans up
 * and may unzip. The outcome is one CallbackParam, handed to onComplete, then the ICallback, then
 * a Handler message. Only the abort flag is polled while data is copied.
 */
package net.elnolor.replica;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.ZipHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnection implements Runnable{
    protected final Context context;
    /**
     * Called on the download thread after onComplete.
     */
    private ICallback callback;
    /**
     * When set, receives one message per run, with whatAnswer as its what code.
     */
    private Handler handler;
    private int whatAnswer;

    protected Logger logger = LoggerFactory.getLogger(S.log.httpConnMng);
    /**
     * When true, logs the URL, the HTTP method and the POST body at debug level.
     */
    private boolean trace = false;

    /**
     * Holds the request URL and its query parameters; run builds the final address from this, not
     * from url.
     */
    private Uri.Builder builder = new Uri.Builder();
    /**
     * Read only by isUrlTheSame; setUrl replaces the builder but leaves this value as given to the
     * constructor.
     */
    private String url;
    private final String filePath;
    /**
     * Written by setAbort from any thread and read once per buffer in the copy loop, hence
     * volatile.
     */
    protected volatile boolean abort;
    /**
     * Appended raw to the built URL at connect time, so it is absent from completeUrl and from
     * every log line that prints it.
     */
    private String secretUrlParams = "";

    /**
     * Server time read from the journal; 0 means none and disables both Range and
     * If-Modified-Since. After a 2xx response it is replaced by the server's value.
     */
    private long clientLastTimeModified = 0; //client
    /**
     * Created on the first putRequestProperty; null means no extra headers.
     */
    private Map<String, String> requestProperties = null;
    private boolean passRange;
    private boolean checkIfModifiedSince;
    /**
     * Keeps a copy at filePath + OLD so a failed request can put the previous file back.
     */
    private boolean reuse;
    /**
     * Also collects the body into CallbackParam.response as well as writing it to the file.
     */
    private boolean writeToResponse = false;
    private boolean resume; // separate param because resume and checkIfModifiedSince doesn't work together
    /**
     * A non-null body switches the request from GET to POST.
     */
    private byte[] body;
    private String unzipFolder = null;
    /**
     * HttpConnectionManager starts lower numbers first.
     */
    private int priority = PRIORITY_LOW;

    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW  = 2;

    // Additional http response codes
    public static final int DOWNLOAD_CANCELED = 0; // also means abort
    /**
     * Negative values can't clash with HTTP status codes, so CallbackParam.code carries either
     * kind.
     */
    public static final int DOWNLOAD_ERROR = -1000;
    public static final int UNKNOWN_EXCEPTION = -1001;
    public static final int EXCEPTION_FILE_HAS_BEEN_MODIFIED = -1002;

    // subscription
    public static final int CHECK_SUBSCRIPTION = -1;
    public static final int DATE_IS_NOT_IN_RANGE = -2;
    public static final int RSS_TIMEOUT = -3;
    public static final int CHECK_RENEWAL_SUBSCRIPTION = -5;
    public static final int MPP_EMPTY_LIST = -6;
    public static final int MPP_INTERNAL_ERROR = -7;

    /**
     * True for every subscription code above except RSS_TIMEOUT.
     */
    public static boolean isItSubscriptionError(int code) {
        return  code == CHECK_SUBSCRIPTION ||
                code == DATE_IS_NOT_IN_RANGE ||
                code == CHECK_RENEWAL_SUBSCRIPTION ||
                code == MPP_EMPTY_LIST ||
                code == MPP_INTERNAL_ERROR;
    }

    // query parameter sent to the server
    private static final String PARAM_BUILD_NUMBER = "appBuildNumber";
    private static final String OLD = ".old";

    /**
     * Passing true for hasNoBuildNumber leaves out the appBuildNumber query parameter.
     */
    public HttpConnection(Context context, String url, String fileName, boolean hasNoBuildNumber){
        this.context = context;
        this.url = url;
        this.filePath = fileName;
        this.builder = Uri.parse(url).buildUpon();
        //append app build number
        if(!hasNoBuildNumber)
            builder.appendQueryParameter(PARAM_BUILD_NUMBER, String.valueOf(MetaDataManager.getInstance(context).getAppVersionWithBranch()));
    }

    public HttpConnection(Context context, String url, String fileName) {
        this(context, url, fileName, false);
    }

    /**
     * Unlike the constructor, always appends the build number.
     */
    public void setUrl(String url) {
        this.builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter(PARAM_BUILD_NUMBER, String.valueOf(MetaDataManager.getInstance(context).getAppVersionWithBranch()));
    }

    /**
     * Null values are skipped; returns this for chaining, and must be called before run builds the
     * URL.
     */
    public HttpConnection appendQueryParameter(String name, String value){
        if (value != null)
            this.builder.appendQueryParameter(name, value);
        return this;
    }

    /**This method takes url, if it exists
     * download it to the fileName
     * and runs back-call if it is, when download in completed
     */
    @Override
    public void run(){
        HttpURLConnection huc = null;
        InputStream inHttpStream = null;
        String fileName = this.filePath;
        File outFile = new File(fileName);
        OutputStream outFileStream = null;
        boolean success = true;
        int code = DOWNLOAD_ERROR;
        // Stays -1 unless a 2xx response reports its length, which makes CallbackParam.percent
        // return 0.
        int totalBytes = -1;
        int recvdBytes = 0;
        long lastModified = 0; // if not 200, it is empty
        String response = null;
        String errorDesc = null;
        String completeUrl = this.builder.build().toString();

        // Must run before the connection opens: applyAttributes reads the journal time and file
        // length this sets up.
        onStartInternal();
        onStart();

        try {
            //create url object to the given url
            long begTime = System.currentTimeMillis();

            // add params which we don't want to see in logs but use for auth, like hash of date and password
            final String url = completeUrl + this.secretUrlParams;
            huc = (HttpURLConnection) new URL(url).openConnection();
            // Headers must be set before connect or getOutputStream opens the connection.
            applyAttributes(huc, outFile);

            if (trace) logger.debug("Url="+completeUrl);

            if(this.body == null) {
                if (trace) logger.debug("Method=GET");

                // A GET connects explicitly so the Location header can be checked; only one hop is
                // followed, and the new connection gets the same headers but not the appended
                // params.
                huc.connect();
                String newUrl = huc.getHeaderField("Location");
                if(null != newUrl){
                    logger.debug("Redirection found when connected to url="+completeUrl);
                    huc.disconnect();
                    completeUrl = newUrl;
                    huc = (HttpURLConnection) new URL(newUrl).openConnection();
                    applyAttributes(huc, outFile);
                }

            } else {
                // if we have a body, then we're trying to issue POST
                huc.setDoOutput(true);
                // With doOutput set, HttpURLConnection sends this request as POST.
                OutputStream outputStream = huc.getOutputStream();

                OutputStream outHttpStream = new BufferedOutputStream(outputStream);
                outHttpStream.write(this.body);
                // Closing flushes the body so getResponseCode reads the reply to it.
                outHttpStream.close();

                if (trace) {
                    logger.debug("Method=POST");
                    logger.debug("Out={}", this.body);
                }
            }

            //fetch the data from the server
            code = huc.getResponseCode();
            // Logs completeUrl, so the appended params stay out of the log.
            logger.info("Request code {} time {} ms method {} URL {}", code,  System.currentTimeMillis() - begTime, huc.getRequestMethod(), completeUrl);

            logger.debug("Request info: Content-Length: {}; Last-Modified: {}; local file last modified: {}",
                         huc.getContentLength(),
                         DateHelpers.timeToString(huc.getLastModified()),
                         DateHelpers.timeToString(clientLastTimeModified));


            // Any 2xx status takes this branch, not just 200 and 206.
            if(code / 100 == 2){
                //Create an InputStream in order to extract the response object
                totalBytes = huc.getContentLength();
                // Returns 0 when the response has no Last-Modified header.
                lastModified = huc.getLastModified();

                // resuming: append to the local file only if it is unchanged on the server
                boolean append = false;
                // On resume the server's Last-Modified must equal the journal value, otherwise the
                // partial file is thrown away. Totals include the bytes already on disk; for
                // example 4000 bytes on disk plus a Content-Length of 6000 gives totalBytes 10000
                // and recvdBytes starting at 4000. Only a 206 is the rest of the file: a 200 is the
                // whole file, which replaces the partial one.
                if(this.passRange && clientLastTimeModified != 0 && code == 206) {
                    if(clientLastTimeModified != lastModified) {
                        code = EXCEPTION_FILE_HAS_BEEN_MODIFIED;
                        throw new Exception();
                    }
                    append = true;
                    totalBytes += outFile.length();
                    recvdBytes += outFile.length();
                }
                // Set on every 2xx, not only on resume; a response without Last-Modified stores 0,
                // so the next resume sends no Range.
                clientLastTimeModified = lastModified; // write file last modified to journal

                InputStream inStream = null;
                OutputStream outStream = null;
                // Writing the journal before the body streams means an interrupted download leaves
                // the server time for the next resume.
                onConnectInternal();

                inStream = huc.getInputStream();
                inHttpStream = new BufferedInputStream(inStream);
                // With append false the partial file is truncated and rewritten from the start.
                outStream = new FileOutputStream(outFile, append);
                outFileStream = new BufferedOutputStream(outStream);

                byte[] buffer = new byte[1024 * 128];
                int read_bytes = 0;
                StringBuilder responseBuilder = null;
                if(writeToResponse)
                    responseBuilder = new StringBuilder();

                while(true){
                    // Checked before each read; the partial file and journal stay on disk, and a
                    // later resume can continue from them.
                    if(this.abort) {
                        code = DOWNLOAD_CANCELED;
                        success = false;
                        break;
                    }
                    read_bytes = inHttpStream.read(buffer);

                    //When the current readed number of bytes is equal
                    //to -1 then there are nothing more bytes to read
                    //so we will break the infinity loop
                    if(read_bytes == -1)
                        break;
                    recvdBytes+=read_bytes;
                    outFileStream.write(buffer, 0, read_bytes);
                    if(writeToResponse)
                        responseBuilder.append(new String(buffer, 0, read_bytes));

                    //Here we create a CallbackParam object in order to
                    //send this parameter to the onProgress method
                    CallbackParam param = new CallbackParam(success, code, null, totalBytes, recvdBytes, response, errorDesc);

                    onProgress(param);
                }

                if(writeToResponse)
                    response = responseBuilder.toString();

            }else if (code == 304 || (code == 416 && huc.getContentLength()==0)) {
            // nothing to download; for 304 the file last modified is not reset
            // 1= file has not been modified
            // 2= range has "been out" of file
            } else if (code!=500) {
                // The catch replaces this HTTP status with UNKNOWN_EXCEPTION, so only the log line
                // above keeps it.
                success = false;
                throw new Exception();
            } else{
                // For 500 the code stays 500 and the error body is read into errorDesc for the
                // callback.
                success = false;
                inHttpStream = new BufferedInputStream(huc.getErrorStream());
                byte[] buffer = new byte[1024];
                int read_bytes = 0;
                StringBuilder respBuilder = new StringBuilder();
                while ((read_bytes = inHttpStream.read(buffer)) != -1){
                    respBuilder.append(new String(buffer, 0, read_bytes));
                };
                errorDesc = respBuilder.toString();
                logger.error("Http response> " + errorDesc);
            }
        } catch (Exception ex) {
            // Kept so onCompleteInternal can delete the stale partial file and its journal.
            if(code != EXCEPTION_FILE_HAS_BEEN_MODIFIED) {
                code = UNKNOWN_EXCEPTION;
            }
            success = false;
            logger.error("HttpConnection exception: URL " + completeUrl + " MSG " + ex.getMessage(), ex);
        } finally {
            //Clean up the connection
                if (inHttpStream != null) {
                    try{
                        inHttpStream.close();
                    } catch(Exception e) {
                        logger.error("error closing input stream", e);
                    }
                }
                if (outFileStream != null) {
                    try{
                        outFileStream.close();
                    } catch(Exception e) {
                        logger.error("error closing output stream", e);
                    }
                }

                if (huc != null) {
                    try{
                        huc.disconnect();
                    } catch(Exception e) {
                        logger.error("error closing connection", e);
                    }
                }

            // Gives the local file the server's modification time; skipped when nothing was
            // downloaded or the header was missing.
            if(success == true && code != 304 && lastModified!=0)
                outFile.setLastModified(lastModified);

            fileName = this.filePath;
            CallbackParam param = new CallbackParam(success, code, fileName, totalBytes, recvdBytes, response, errorDesc);
            // Runs before the callbacks because it may restore the old file and overwrite
            // param.success after unzipping.
            onCompleteInternal(param);
            onComplete(param);


            // HttpConnectionManager uses this to free the slot and start the next queued
            // connection.
            if(this.callback!=null)
                this.callback.onComplete(this, param);

            /*Here we send message to the handler object instance
             * so this handler object instance is running in caller thread
             * it will receive this message in the context of the caller thread*/
            if(this.handler!=null)
                this.handler.sendMessage(this.handler.obtainMessage(this.whatAnswer, param.getSuccess(), param.code));
        }
    }

    /**
     * Called for the first connection and again for a redirect, so both carry the same headers.
     */
    private void applyAttributes(HttpURLConnection huc, File outFile) {
        if (this.requestProperties != null) {
            for (String s : this.requestProperties.keySet()) {
                huc.setRequestProperty(s, this.requestProperties.get(s));
            }
        }

        // The Range start is the current file length, which is 0 for a missing file; for example
        // 4000 bytes on disk gives "bytes=4000-". URLs containing "redirect=true" get
        // If-Modified-Since instead.
        if(this.passRange && clientLastTimeModified != 0 && !huc.getURL().toString().contains("redirect=true")) {
            String rangeStr = "bytes=" + outFile.length() + "-";
            huc.setRequestProperty("Range", rangeStr);
            logger.debug("Set Range:" + rangeStr);
        } else if(clientLastTimeModified!=0)
            huc.setIfModifiedSince(clientLastTimeModified);
    }

    // no exceptions!
    private void onStartInternal() {
        // Reset each run so a journal time from an earlier run is never reused.
        clientLastTimeModified = 0;
        String filePath = getFilePath();
        String fileJournal = FileStructure.getJournalFilePath(filePath);
        // Resume keeps the partial file and its journal; every other path starts from an empty
        // target.
        if(this.resume && FileHelpers.exists(fileJournal)) {
            clientLastTimeModified = getLastTimeModified(fileJournal);
            if(clientLastTimeModified != 0 && FileHelpers.exists(filePath))
                logger.trace("Resume download: try it...");
        } else {
            // reuse means copy file before deleting with name filePath + OLD;
            try {
                // The copy must happen before the delete below, or there is nothing to restore.
                if(this.reuse && FileHelpers.exists(filePath))
                    FileHelpers.copy(filePath, filePath + OLD);

                if(this.checkIfModifiedSince)
                    clientLastTimeModified = FileHelpers.exists(fileJournal) ? getLastTimeModified(fileJournal) : 0;

                // Read before the journal is created, so a fresh journal doesn't wipe the time
                // that If-Modified-Since needs.
                FileHelpers.delete(filePath);

                File fileStructureFile = new File(fileJournal);
                File parentDir = fileStructureFile.getParentFile();
                if (!parentDir.exists())
                    FileHelpers.createDirectories(parentDir.getAbsolutePath()); // create dirs
                // Leaves an existing journal as it is; a new one is empty and reads back as 0.
                fileStructureFile.createNewFile();
            } catch (Exception e) {
                logger.error("Error creating file " + fileJournal, e);
            }
        }
    }

    // no exceptions!
    private long getLastTimeModified(String fileJournal) {
        // Any content that doesn't parse as a long, such as an empty journal, gives 0 and a
        // warning.
        String str = FileHelpers.readUtf8(fileJournal);
        long res = 0;
        try {
            res = Long.parseLong(str);
        } catch (Exception e) {
            logger.warn("Parsing last modified ({}) error ({})", str, e.getMessage());
        }
        return res;
    }

    /**
     * Called by run only after a 2xx response, just before the body is read.
     */
    public void onConnectInternal() {
        String filePath = getFilePath();
        String fileJournal = FileStructure.getJournalFilePath(filePath);
        FileHelpers.writeUtf8(fileJournal, String.valueOf(clientLastTimeModified));
    }

    public void onCompleteInternal(CallbackParam param) {
        String filePath = getFilePath();
        String fileJournal = FileStructure.getJournalFilePath(filePath);

        // EXCEPTION_FILE_HAS_BEEN_MODIFIED
        if(param.code == EXCEPTION_FILE_HAS_BEEN_MODIFIED) {
            // The server file changed since the partial download, so both are removed and the next
            // run downloads the whole file.
            logger.debug("Resume download: local file is too old, reload it whole...");
            FileHelpers.delete(filePath);
            FileHelpers.delete(fileJournal);
        }

        // reuse means copy file before deleting with name filePath + OLD; a 206 completed the
        // file, so it stays
        if(param.code != 200 && param.code != 206 && this.reuse) {
            FileHelpers.delete(filePath);
            FileHelpers.copy(filePath + OLD, filePath);
        } else
            FileHelpers.delete(filePath + OLD);

        // if has unzip set to folder
        if(this.unzipFolder != null) {
            logger.debug("Received {} bytes for unzip", param.recvdBytes);

            // A failed download, or one that received nothing new (such as 304), counts as success
            // only if a previously extracted folder already exists.
            if(param.success && (param.code == 200 || param.code == 206) && new File(filePath).exists()) {
                // The old folder is cleared first, so extraction starts from an empty folder.
                FileHelpers.delete(this.unzipFolder);
                param.success = ZipHelpers.extract(filePath, this.unzipFolder);
            } else
                param.success = new File(this.unzipFolder).exists();
        }
    }

    /**
     * Hooks for subclasses: onStart runs before connecting, onProgress once per buffer on the
     * download thread, onComplete after the internal cleanup.
     */
    public void onStart(){}
    public void onProgress(CallbackParam param){}
    public void onComplete(CallbackParam param){}

    /**
     * A second put with the same key replaces the first value.
     */
    public void putRequestProperty(String key, String value) {
        if (requestProperties == null)
            requestProperties = new HashMap<String, String>(1);
        requestProperties.put(key, value);
    }

    public void setAbort(boolean arg){this.abort = arg;}

    /**
     * Compares with the URL given to the constructor, without the added query parameters.
     */
    public boolean isUrlTheSame(String url) {
        return this.url.equals(url);
    }
    public Uri.Builder getBuilder() {
        return builder;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setCallback(ICallback callback){this.callback = callback;}

    public void setHandler(Handler handler, int whatAnswer){
        this.handler = handler;
        this.whatAnswer = whatAnswer;
    }

    public void setPassRange(boolean passRange){
        this.passRange = passRange;
    }

    public void setWriteToResponse(boolean writeToResponse){
        this.writeToResponse = writeToResponse;
    }

    public void setReuse(boolean reuse){
        this.reuse = reuse;
    }
    /**
     * Also turns on reuse so a 304 can put the kept copy back.
     */
    public void setCheckIfModifiedSince(){
        this.checkIfModifiedSince = true;
        reuse = true;
    }

    /**
     * Turns on passRange; setResume(false) leaves passRange set.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
        passRange = true;
    }

    /**
     * A null string leaves any earlier body in place.
     */
    public void setBody(String bodyAsString) {
        if (bodyAsString != null) {
            this.body = bodyAsString.getBytes(Charset.forName(S.ENCODING_UTF8));
        }
    }
    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setUnzipFolder(String unzipFolder) { this.unzipFolder = unzipFolder; }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSecretUrlParams(String params) {
        this.secretUrlParams = params;
    }

    public interface ICallback{
        void onComplete(HttpConnection conn, CallbackParam param);
    }

    /**
     * An inner class, so each instance belongs to a connection; fields stay public and mutable
     * because onCompleteInternal rewrites success.
     */
    public class CallbackParam{
        public boolean success;
        public int code;
        public String filepath;
        public int totalBytes;
        public int recvdBytes;
        public String response;
        public String errorDesc;

        public CallbackParam(boolean success, int code, String filepath, int totalBytes, int recvdBytes, String response, String errorDesc) {
            this.success = success;
            this.code = code;
            this.filepath = filepath;
            this.totalBytes = totalBytes;
            this.recvdBytes = recvdBytes;
            this.response = response;
            this.errorDesc = errorDesc;
        }

        /**
         * Example: 4000 of 10000 bytes gives 40.0; an unknown total of -1 gives 0.
         */
        public float percent(){
            return (totalBytes > 0) ? 100.0F*recvdBytes/totalBytes : 0.0F;
        }

        /**
         * Handler messages take ints, so this becomes arg1.
         */
        public int getSuccess() {
            return this.success? 1: 0;
        }
    }
}
