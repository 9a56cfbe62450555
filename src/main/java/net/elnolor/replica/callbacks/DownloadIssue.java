/*
 * String keys naming the values reported for an issue download: total percent, start, success and
 * result code.
 */
package net.elnolor.replica.callbacks;

/**
 * Keys for issue download values
 */
public interface DownloadIssue {

    /**
     * Constants
     */
    String TOTAL_PERCENT    = "DownloadIssue.TOTAL_PERCENT";
    String START            = "DownloadIssue.START";
    String SUCCESS          = "DownloadIssue.SUCCESS";
    String CODE             = "DownloadIssue.CODE";

}
