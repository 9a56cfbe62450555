/*
 * Integer codes for download messages, split into two groups: basic states numbered 0 to 3 and
 * specific operation codes numbered 1 to 33, with 30 not assigned. The groups reuse the same
 * numbers, e.g. 1 is both SUCCESS and DOWNLOAD_ISSUE_PREVIEW. A value therefore only has meaning
 * together with knowing which group it was taken from.
 */
package net.elnolor.replica.callbacks;

/**
 * Message types supported by download processes
 */
public interface DownloaderMessage {

    // Basic states
    int FAILURE = 0;
    int SUCCESS = 1;
    int PROGRESS = 2;
    int START = 3;

    // Specific states
    int DOWNLOAD_ISSUE_PREVIEW = 1;
    int DOWNLOAD_MOST_RECENT_RSS_MSG = 2;
    int DOWNLOAD_TOOLBAR = 3;
    int DOWNLOAD_CAN_RUN_SCREEN = 4;
    int REGISTER_DEVICE_TOKEN = 5;
    int DOWNLOAD_ISSUE = 6;
    int USER_AUTHENTICATE_BY_EMAIL = 7;
    int DOWNLOAD_ISSUE_PROGRESS = 8;
    int SEND_APPLICATION_LOG = 9;
    int DOWNLOAD_STYLESHEET = 10;
    int DOWNLOAD_CUSTOM_LINK_MANIFEST = 11;
    int DOWNLOAD_CUSTOM_LINK = 12;
    int DOWNLOAD_BREAKING_NEWS = 13;
    int DOWNLOAD_CUSTOM_PROPERTIES = 14;
    int DOWNLOAD_SUBSCRIPTION_SCREEN = 15;
    int SAVE_SUBSCRIPTION_TRANSACTION = 16;
    int DOWNLOAD_CLASSIFIED_ADS_CATEGORIES = 17;
    int DOWNLOAD_CLASSIFIED_ADS = 18;
    int DOWNLOAD_CLASSIFIED_AD_IMAGE = 19;
    int DOWNLOAD_APP_ABOUT = 20;
    int DOWNLOAD_STORY_ABOUT = 21;
    int DOWNLOAD_NOTIFICATION_IMAGE = 22;
    int SEND_STATISTICS = 23;
    int PAGE_IS_BUILD = 24;
    int ENTITY_NOT_FOUND = 25;
    int ISSUES_WERE_PURGED = 26;
    int DOWNLOAD_CHUNK_PROGRESS = 27;
    int PAGE_IS_ADD_TO_BUILD_QUEUE = 28;
    int MPP_USER_SIGNED_OUT = 29;
    int DOWNLOAD_CHUNK_COMPLETE = 31;
    int SELECTING_ZONE_IS_SUCCEEDED = 32;
    int SELECTING_ZONE_IS_FAILED = 33;

}
