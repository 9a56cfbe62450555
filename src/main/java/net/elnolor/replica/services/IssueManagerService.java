/*
 * An Android service that takes parcelable AbstractCommand objects, arriving either as
 * onStartCommand intents or as messages to its bound Messenger, and dispatches them on one
 * background HandlerThread. Some commands run inline on that thread, and others are handed to one
 * of three CommandManager queues that share a single AtomicLong. A monitor on the main looper
 * polls every ten seconds. It stops the service and releases its wake and Wi-Fi locks once no
 * command message is pending, no client is bound and all three managers are idle. Static helpers
 * read and write the command stack, download progress and audio tables through the content
 * provider, keyed by publication name plus the issue date in milliseconds.
 */
package net.elnolor.replica.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.parser.ManifestParser;
import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.replica.services.commands.BuildPage;
import net.elnolor.replica.services.commands.DownloadChunk;
import net.elnolor.replica.services.commands.LoadIssueIntoService;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.replica.services.commands.SendToClients;
import net.elnolor.replica.services.commands.UpgradeCommand;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.ImageCache;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that queues and runs issue commands (downloading, building pages, purging)
 * and reports results to the registered client messengers.
 */
public class IssueManagerService  extends Service {
    private static Logger logger = LoggerFactory.getLogger( S.log.issueManagerService);

    /**
     * Bundle and intent key under which an AbstractCommand parcel travels, both into
     * onStartCommand and inside every handler message.
     */
    public static final String PARAM_COMMAND = "PARAM_COMMAND";
    /**
     * Holds the same string as PARAM_COMMAND, so a reader of a bundle built by sendToClient must
     * know it holds a page path and not a command.
     */
    public static final String PARAM_PAGE_PATH = PARAM_COMMAND;
    public static final String PARAM_REPLY_TO = "PARAM_REPLY_TO";

    public static final String PARAM_CHUNK_TYPE = "PARAM_CHUNK_TYPE";
    public static final String PARAM_CHUNK_NAME = "PARAM_CHUNK_NAME";

    public static final String FIRST_CHUNK = "001";
    /**
     * Selects one progress row by publication name, issue date in milliseconds as text, and chunk
     * name. Callers pass the three arguments in that order.
     */
    public static final String FIND_ISSUE_PROGRESS = "pub_name =?  AND issue_date =?  AND name =? ";
        
    /**
     * processMsg switches on command.getCommand() and not on Message.what, although startCommand
     * and sendToServer set what to the same code. inStack and isIssueBeingLoaded look for these
     * codes in the command stack table's command column.
     */
    public static interface Command {
        int MSG_PING = 1;
        int MSG_CREATE_ISSUE = 3;
        int MSG_DOWNLOAD_CHUNK = 5;
        int MSG_PICK_UP_PAGE = 6;
        int MSG_BUILD_PAGE = 8;
        int MSG_LOAD_ISSUE_INTO_SERVICE = 9;
        int MSG_SEND_TO_CLIENTS = 10;
        int MSG_LOG_PROGRESS = 11;
        int MSG_TERMINATE_DOWNLOAD = 12;
        int MSG_CANCEL_NOTIFICATION = 13;
        int MSG_REGISTER_CLIENT = 14;
        int MSG_CANCEL_CLIENT = 15;
        int MSG_PURGE_ISSUE = 16;
        int MSG_PRIORITIZE_ISSUE = 17;
        int MSG_DOWNLOAD_RSS = 18;
        int MSG_DOWNLOAD_ISSUE_PREVIEW = 19;
        int MSG_UPGRADE = 20;
    }

    /**
     * Returns true when the command stack holds at least one row for this publication, issue date
     * and command code. Only _id is fetched, and the row count decides the result.
     */
    public static boolean inStack(Context context, IssueKey key, int command) {
        ContentResolver cr = context.getContentResolver();
        String where = "pub_name =?  AND issue_date =?  AND command =? ";
        String whereArgs[] = { key.getPubName(), String.valueOf(key.getIssDate().getTime()), String.valueOf(command) };
        Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.CommandStack.TABLE_NAME);
        Cursor c = cr.query(uri, new String[] { "_id" }, where, whereArgs, null);
        final boolean inStack = c.getCount() > 0;
        c.close();
        return inStack;
    }

    /**
     * Same test across every issue: true if any row carries this command code.
     */
    public static boolean inStack(Context context, int command) {
        ContentResolver cr = context.getContentResolver();
        String where = "command =? ";
        String whereArgs[] = { String.valueOf(command) };
        Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.CommandStack.TABLE_NAME);
        Cursor c = cr.query(uri, new String[] { "_id" }, where, whereArgs, null);
        final boolean inStack = c.getCount() > 0;
        c.close();
        return inStack;
    }

    public static interface Preferences {
		String MOST_RECENT_RSS_TIME = "MOST_RECENT_RSS_TIME";
    }

    /**
     * Opened in onCreate from S.PREFERENCES_ISSUE_MANAGER in private mode.
     */
    public SharedPreferences preferences;

    /**
     * Set only when onCreate finds the user-id switch pending with no connection. onDestroy
     * unregisters it only when it is non-null.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set by onBind and cleared by onUnbind. The monitor stops the service only while this is
     * false.
     */
    boolean isBound;

    public final static boolean debug = false;

    /**
     * Hands a command the service and, for commands that must answer one sender, that sender's
     * Messenger. The one-argument constructor leaves replyTo null.
     */
    public static class CommandContext {
    	public IssueManagerService service;
    	public Messenger replyTo;
    
		public CommandContext( IssueManagerService service, Messenger replyTo) {
			this.service = service;
    		this.replyTo = replyTo;
		}
		public CommandContext( IssueManagerService service) {
    		this.service = service;
		}
    }

    /**
     * Runs on handlerThread's looper and counts messages posted but not yet handled, so the
     * monitor can tell when the command queue is empty.
     */
    class CommandHandler extends Handler {
        /**
         * Incremented by each successful sendMessageAtTime and decremented after each
         * handleMessage. The finally block decrements even when a command throws, so one failing
         * command cannot keep the service alive.
         */
        public AtomicLong commandCounter = new AtomicLong();
    	
		public CommandHandler(Looper looper) {
			super(looper);
		}
        
        @Override
        public void handleMessage(Message msg) {
            try {
            	processMsg( msg);
            } finally {
                commandCounter.getAndDecrement();
            }
        }

		private void processMsg( Message msg) {
            final Bundle bundle = msg.getData();
            // The bundle needs the app's class loader to unparcel the concrete AbstractCommand
            // subclass; without it the class may not be found.
            bundle.setClassLoader( AbstractCommand.class.getClassLoader());
            // Every message must carry a command parcel, including register and cancel client
            // messages, because getCommand() is read before the switch.
            final AbstractCommand command = bundle.getParcelable( PARAM_COMMAND);
            // The download chunk, build page and RSS codes have no case here. Such messages end
            // without effect, though the counter still drops.
            switch ( command.getCommand()) {
            case Command.MSG_PING:
                logger.debug("MSG_PING ping");
                break;
            case Command.MSG_CREATE_ISSUE:
                // Queued on downloadPageMng through runAsync, which gives the command a context
                // without replyTo. The sender is added to clients instead, so it receives updates
                // sent to all clients.
                runAsync( command, downloadPageMng);
                if (msg.replyTo != null) {
                    clients.add( msg.replyTo);
                }
                break;
            case Command.MSG_PICK_UP_PAGE:
                // Runs inline on this thread with the sender's Messenger in its context, so the
                // reply goes to that one client.
                command.set( new CommandContext( IssueManagerService.this, msg.replyTo));
                command.run();
                break;
            case Command.MSG_LOAD_ISSUE_INTO_SERVICE:
                command.set( new CommandContext( IssueManagerService.this, msg.replyTo));
                command.run();
                break;
            case Command.MSG_SEND_TO_CLIENTS:
                command.set( new CommandContext( IssueManagerService.this));
                command.run();
                break;
            case Command.MSG_PURGE_ISSUE:
                // The cast requires that a message with the purge code hold a PurgeIssue instance;
                // any other class throws ClassCastException. The purge runs inline before the
                // sender is registered as a client.
                final PurgeIssue purgeIssue = ( PurgeIssue) command;
                command.set( new CommandContext( IssueManagerService.this));
                purgeIssue.run();
                if (msg.replyTo != null) {
                    clients.add( msg.replyTo);
                }
                break;
            case Command.MSG_LOG_PROGRESS:
                command.set( new CommandContext( IssueManagerService.this));
                command.run();
                break;
            case Command.MSG_CANCEL_NOTIFICATION:
                command.set( new CommandContext( IssueManagerService.this));
                command.run();
                break;
            case Command.MSG_TERMINATE_DOWNLOAD:
                command.set( new CommandContext( IssueManagerService.this));
                command.run();
                break;
            case Command.MSG_PRIORITIZE_ISSUE:
                command.set( new CommandContext( IssueManagerService.this));
                command.run();
                break;
            case Command.MSG_REGISTER_CLIENT:
                // clients is a HashSet, so registering the same Messenger twice leaves one entry.
                clients.add(msg.replyTo);
                break;
            case Command.MSG_CANCEL_CLIENT:
                clients.remove(msg.replyTo);
                break;
            case Command.MSG_DOWNLOAD_ISSUE_PREVIEW:
                command.set( new CommandContext( IssueManagerService.this));
                // Queued on downloadMng, not on downloadPageMng. runAsync sets the context again,
                // also without replyTo.
                runAsync( command, downloadMng);
                break;
            case Command.MSG_UPGRADE:
                command.set( new CommandContext( IssueManagerService.this));
                command.run();
                break;
            }
		}

		/**
		 * Handler's sendMessage, sendMessageDelayed and Messenger.send all end in
		 * sendMessageAtTime. Counting only posts that succeeded keeps the counter matched
		 * one-for-one with handleMessage calls.
		 */
		@Override
		public boolean sendMessageAtTime( Message msg, long uptimeMillis) {
            final boolean result = super.sendMessageAtTime( msg, uptimeMillis);
            if (result) {
                commandCounter.getAndIncrement();
            }
            return result;
		}
    }
    
    /** Periodically checks whether all work is done and stops the service once it is idle and unbound. */
    class MonitorHandler extends Handler {
        /**
         * Milliseconds between idle checks.
         */
        int delay = 10_000;
        /**
         * Counts polls posted but not yet handled. handleMessage decrements before deciding, so a
         * poll that re-arms itself brings the count back to one.
         */
        public AtomicLong msgCounter = new AtomicLong();
        
		@Override
		public void handleMessage( Message msg) {
            msgCounter.decrementAndGet();
            // Example: with commandCounter at 0, nobody bound and all three managers idle, the
            // service stops and drops its locks. If any one of these fails, the next check is
            // posted 10 s later.
            if (commandHandler.commandCounter.get() == 0 && !isBound && downloadPageMng.isIdle() && downloadMng.isIdle() && buildPageMng.isIdle()) {
                stopSelf();
                releaseLocks();
            } else {
            	sendEmptyMessageDelayed(0, delay);
            }
		}
		
		public void start() {
			// Posts a first poll only when none is pending. Repeated startCommand batches
			// therefore keep a single poll chain instead of stacking several.
			if (msgCounter.get() == 0) {
				sendEmptyMessageDelayed(0, delay);
			}
		}

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			final boolean result = super.sendMessageAtTime( msg, uptimeMillis);
			if (result) {
				msgCounter.incrementAndGet();
			}
			return result;
		}
    }

    /**
     * Gives the command a context without replyTo and leaves to the manager when and where it
     * runs.
     */
    public void runAsync( AbstractCommand command, CommandManager<AbstractCommand> mng) {
        command.set( new CommandContext( IssueManagerService.this));
        mng.add( command);
    }

    /**
     * Runs the command synchronously on the caller's thread with the given context.
     */
    public void run( CommandContext commandContext, AbstractCommand command) {
        command.set( commandContext);
        command.run();
    }

    /**
     * Per-issue notification state. It is created in onCreate and handed out through getStateMap.
     */
    Map<IssueKey, TaskState> stateMap;
    /**
     * All three are created and started in onCreate. downloadPageMng is built with buildPageMng as
     * its second argument.
     */
    public CommandManager<AbstractCommand> downloadPageMng,  downloadMng, buildPageMng;

    /**
     * Matches only DownloadChunk commands with this chunk name and issue key, then returns the
     * manager's answer. chunkName must be non-null, since equals is called on it.
     */
    public boolean rearrangeDownloadQueue( final IssueKey issueKey, final String chunkName) throws IssueManagerServiceException {
        final boolean result = downloadPageMng.rearrange( new Checker<AbstractCommand>() {
            @Override public boolean check( AbstractCommand command) {
            	if (command instanceof DownloadChunk) {
                    final DownloadChunk that = (DownloadChunk) command;
                    if (chunkName.equals( that.chunk.name) && issueKey.equals( that.issueKey)) {
                    	return true;
                    }
            	}
                return false;
            }
        }, issueKey);
        return result;
    }
    
    /**
     * Matches any queued command of the issue, whatever its type, and uses findFirstAndRearrange
     * instead of rearrange.
     */
    public boolean rearrangeDownloadQueue( final IssueKey issueKey) {
        final boolean result = downloadPageMng.findFirstAndRearrange( new Checker<AbstractCommand>() {
            @Override public boolean check( AbstractCommand command) {
            	return issueKey.equals( command.issueKey);
            }
        }, issueKey);
        return result;
    }

    /**
     * Like the download variant, but only BuildPage commands of the issue match.
     */
    public boolean rearrangeBuildQueue(final IssueKey issueKey) {
        final boolean result = buildPageMng.findFirstAndRearrange( new Checker<AbstractCommand>() {
            @Override public boolean check( AbstractCommand command) {
            	return ( command instanceof BuildPage) && issueKey.equals( command.issueKey);
            }
        }, issueKey);
        return result;
    }

    /**
     * The match uses the page path alone, not the issue key. The key is only passed on to the
     * manager. pagePath must be non-null.
     */
    public boolean rearrangeBuildQueue( final IssueKey issueKey, final String pagePath) {
        final boolean result = buildPageMng.rearrange( new Checker<AbstractCommand>() {
            @Override public boolean check(AbstractCommand command) {
            	if (( command instanceof BuildPage)) {
                    final BuildPage buildPage = (BuildPage) command;
                    return pagePath.equals(buildPage.path);
            	}
                return false;
            }
        }, issueKey);
        return result;
    }

    /**
     * Both are created in onCreate. Every lock method below assumes onCreate has run.
     */
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;

    /**
     * A separate monitor for each lock, so checking and acquiring one lock cannot interleave with
     * releasing it on another thread.
     */
    final Object wakeLockMonitor = new Object();
    final Object wifiLockMonitor = new Object();

    /**
     * With reference counting on, each acquire adds a count. The isHeld guard keeps this path at a
     * count of one, so three startCommand batches in a row still leave a single hold.
     */
    public void accrueWakeLock() {
        synchronized ( wakeLockMonitor) {
            if( !wakeLock.isHeld()) {
            	wakeLock.acquire();
            }
        }
    }

    public void accrueWifiLock() {
        synchronized ( wifiLockMonitor) {
            if( !wifiLock.isHeld()) {
            	wifiLock.acquire();
            }
        }
    }

    /**
     * Under reference counting one release drops a single count, so the loop releases until
     * nothing is held, whatever the count was. The Wi-Fi lock goes first, then the wake lock.
     */
    public void releaseLocks() {
        synchronized ( wifiLockMonitor) {
            while( wifiLock.isHeld()) {
            	wifiLock.release();
            }
        }
        synchronized ( wakeLockMonitor) {
            while( wakeLock.isHeld()) {
            	wakeLock.release();
            }
        }
    }

    /**
     * The parcel order is type, name, url, path, then spreadMode as one byte. The Parcel
     * constructor reads in that same order, so the two must change together.
     */
    public static class Chunk implements Parcelable{
        public String type, name, url, path;
        public boolean spreadMode;

        public Chunk(){}

        public Chunk (Parcel source) {
            type = source.readString();
            name = source.readString();
            url = source.readString();
            path = source.readString();
            spreadMode = source.readByte() != 0;
        }

        public Chunk( String type, String name, String url, String path, boolean spreadMode) {
            this.type = type;
            this.name = name;
            this.url = url;
            this.path = path;
            this.spreadMode = spreadMode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(path);
            dest.writeByte((byte) (spreadMode ? 1 : 0));
        }

        public static final Parcelable.Creator<Chunk> CREATOR = new Parcelable.Creator<Chunk>() {
            public Chunk createFromParcel(Parcel in) {
                return new Chunk(in);
            }

            public Chunk[] newArray(int size) {
                return new Chunk[size];
            }
        };

        /**
         * Two chunks are equal when their names match, even if url, path or type differ. name must
         * be non-null on the receiver.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!( other instanceof Chunk)) return false;
            final Chunk that = (Chunk) other;
            return name.equals(that.name);
        }
    }

    /**
     * Notification state for one issue. The builder auto-cancels when tapped and uses the
     * application's icon as its small icon.
     */
    public static class TaskState {
        public int id = getId();
        public RemoteViews views;
        public NotificationCompat.Builder builder;

	    public TaskState( Context context) {
		    final ApplicationInfo applicationInfo = context.getApplicationInfo();
		    builder = new NotificationCompat.Builder( context).setAutoCancel( true).setSmallIcon( applicationInfo.icon);
	    }
    }

    ImageCache imageCache;

    PdfAdapter pdfAdapter;

    /**
     * Read once in onCreate from build page rows left in the command stack. Used only when
     * onStartCommand receives a null intent.
     */
    Set<IssueKey> notBuiltIssues;

    HandlerThread handlerThread;

    /**
     * commandHandler runs on handlerThread. monitorHandler runs on the thread that created it in
     * onCreate.
     */
    CommandHandler commandHandler;
    MonitorHandler monitorHandler;
    /**
     * Wraps commandHandler. Its binder is what onBind hands clients, and startCommand posts
     * through it too, so local and remote commands share one queue and one counter.
     */
    Messenger mMessenger;
	
    private static final int ISSUE_CASH_SIZE = 10;
    /**
     * Most recently parsed issue first, capped at ISSUE_CASH_SIZE. Access is guarded by the
     * synchronized getIssue.
     */
    LinkedList<SIssue> issues;
    /**
     * Messengers that receive updates meant for all clients. Only processMsg, on the handler
     * thread, adds or removes entries here.
     */
    Set<Messenger> clients;

    public ImageCache getImageCache() {
        return imageCache;
    }

    public Set<Messenger> getClients() {
        return clients;
    }

    public Map<IssueKey, TaskState> getStateMap() {
        return stateMap;
    }

    public PdfAdapter getPdfAdapter() {
        return pdfAdapter;
    }

    public NotificationManager getNotificationMng() {
        return notificationMng;
    }

    /**
     * A hit is returned without being moved to the front, and its stored spread mode is kept
     * whatever propSpreadMode is passed. Eviction therefore follows parse order: with ten cached,
     * an eleventh distinct issue drops the one parsed first, even if it was just read.
     */
    public synchronized SIssue getIssue( IssueKey issueKey, String propSpreadMode) {

    	for ( SIssue issue : issues) {
            if ( issueKey.equals(issue.getIssueKey())) {
                return issue;
            }
        }

        final SIssue issue = getIssue( this, issueKey, propSpreadMode);
        
        issues.addFirst(issue);

        // Keeps the list at ISSUE_CASH_SIZE entries or fewer, dropping the oldest ones.
        while (issues.size() > ISSUE_CASH_SIZE) {
            issues.pollLast();
        }

        return issue;
    }

    /**
     * Parses the issue manifest into a new SIssue on every call, without using the cache.
     */
    @NonNull
    public static SIssue getIssue(Context context, IssueKey key, String propSpreadMode) {
        final SIssue issue = new SIssue( key);
        ManifestParser.parseFile( context, issue, propSpreadMode);
        return issue;
    }

    NotificationManager notificationMng;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Locks are released and the managers stopped before the command thread quits.
        releaseLocks();
        downloadPageMng.stop();
        downloadMng.stop();
        buildPageMng.stop();
        // Quitting the looper drops any messages still queued for commandHandler, whose count then
        // stays above 0: the monitor's pending poll is dropped too, or it would re-arm forever.
        handlerThread.quit();
        monitorHandler.removeCallbacksAndMessages(null);
        // The receiver exists only when onCreate waited for connectivity.
        if ( broadcastReceiver != null) {
            unregisterReceiver( broadcastReceiver);
        }
        logger.debug("onDestroy");
    }

    @Override
    public void onCreate() {
    	super.onCreate();

        logger.debug("onCreate");
        
        handlerThread = new HandlerThread("CommandHandler");
        
        handlerThread.start();
        // handlerThread must be started before getLooper, which waits until the looper exists. The
        // Messenger then wraps the new handler.
        mMessenger = new Messenger( commandHandler = new CommandHandler( handlerThread.getLooper()));
        
        // MonitorHandler has no looper argument, so the no-argument Handler constructor binds it
        // to the calling thread's looper. onCreate runs on the main thread, so polls and stopSelf
        // run there.
        monitorHandler =  new MonitorHandler();

        final WindowManager windowMng = ( WindowManager) getSystemService( WINDOW_SERVICE);

        final Display display = windowMng.getDefaultDisplay();
        IssuePagePreviewCreator.setDisplay( display);

        // One counter shared by all three managers.
        final AtomicLong atomicLong = new AtomicLong( 0L);

        // buildPageMng is created first because downloadPageMng takes it as a constructor
        // argument.
        buildPageMng = new CommandManager<AbstractCommand>( this, atomicLong);
        buildPageMng.start( 1);

        downloadPageMng = new CommandManager<AbstractCommand>( atomicLong, buildPageMng);
        downloadPageMng.start( 2);

        downloadMng = new CommandManager<AbstractCommand>( this, atomicLong);
        downloadMng.start( 3);

        imageCache = new ImageCache( new ImageCache.ImageCacheParams());
        pdfAdapter = PdfAdapter.getInstance();

        issues = new LinkedList<SIssue>();
        clients = new HashSet<Messenger>();

        stateMap = new HashMap<IssueKey, TaskState>();

        notificationMng = ( NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);

        final PowerManager powerManager = ( PowerManager) getSystemService( POWER_SERVICE);
        wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "net.elnolor.replica.services.IssueManagerService.power");
        wakeLock.setReferenceCounted( true);

        final WifiManager wifiManager = ( WifiManager) getSystemService( WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL, "net.elnolor.replica.services.IssueManagerService.wifi");
        wifiLock.setReferenceCounted( true);

        // This must run before the command stack is wiped below. It captures the build work left
        // by the previous process, which onStartCommand restores when the intent is null.
        notBuiltIssues = getNotBuiltIssues();
        
        preferences = this.getSharedPreferences( S.PREFERENCES_ISSUE_MANAGER, MODE_PRIVATE);

        final ContentResolver contentResolver = this.getContentResolver();
        // Both tables are cleared at every creation, so progress values and inStack reflect only
        // work queued by this instance.
        contentResolver.delete(
                PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME),
                null,
                null
        );
        contentResolver.delete(
                PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.CommandStack.TABLE_NAME),
                null,
                null
        );

        // If the switch to the Android user id is pending, it runs at once when online. Otherwise
        // it waits for a connectivity broadcast.
        if ( PublicationsDbHelper.isEnableSwitchToAndroidUserId( this)) {
            if ( isConnectionAvailable()) {
                final ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
                commands.add( UpgradeCommand.create( UpgradeCommand.SWITCH_TO_ANDROID_USER_ID));
                startCommand( commands, null);
            } else {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION);
                // Each broadcast that finds a connection re-checks the flag. While the flag stays
                // set, every such broadcast queues another upgrade command. The receiver stays
                // registered until onDestroy.
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        NetworkInfo networkInfo = intent.getParcelableExtra( ConnectivityManager.EXTRA_NETWORK_INFO);
                        logger.info("Connectivity broadcast received {}; sticky={}", networkInfo, isInitialStickyBroadcast());
                        if ( isConnectionAvailable() && PublicationsDbHelper.isEnableSwitchToAndroidUserId(IssueManagerService.this)) {
                            final ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
                            commands.add( UpgradeCommand.create( UpgradeCommand.SWITCH_TO_ANDROID_USER_ID));
                            startCommand( commands, null);
                        }
                    }
                };
                registerReceiver( broadcastReceiver, intentFilter);
            }
        }
        // Audio synchronization is queued whenever its flag is set, whether or not the device is
        // online.
        if ( PublicationsDbHelper.isSynchronizeAudioSet( this)) {
            final ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
            commands.add( UpgradeCommand.create( UpgradeCommand.SYNCHRONIZE_AUDIO));
            startCommand( commands, null);
        }
    }

    /**
     * False when there is no active network, since getActiveNetworkInfo then returns null, or when
     * that network is not available.
     */
    public boolean isConnectionAvailable() {
        final ConnectivityManager conMan = ( ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable();
    }
    
    @Override
    public boolean onUnbind( Intent intent) {
        isBound = false;
        return super.onUnbind( intent);
    }

    @Override
    public IBinder onBind( Intent intent) {
    	// Every bind gets the same binder, so all clients post into the single commandHandler
    	// queue.
    	final IBinder result = mMessenger.getBinder();
        isBound = true;
        return result;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
        Messenger replyTo = null;
        if (intent != null) {
            commands.add( intent.getParcelableExtra( PARAM_COMMAND));
            replyTo = intent.getParcelableExtra( IssueManagerService.PARAM_REPLY_TO);
        } else {
        	// The property is read in MODE_MULTI_PROCESS.
        	final String propSpreadMode = PROPERTY.SPREAD_MODE.get( this, MODE_MULTI_PROCESS);
            for ( IssueKey key : notBuiltIssues) {
                commands.add( LoadIssueIntoService.create( key, propSpreadMode, false, null, null, null, null, null));
                logger.info( "Restoring service to built {} " + key);
            }
        }

        // With a null intent and no unbuilt issues nothing is sent, and the monitor is not started
        // here.
        if (!commands.isEmpty()) {
            startCommand( commands, replyTo);
        }

        return START_STICKY;
    }

    /**
     * The send is written before activate in the condition, so every command is sent even after
     * one succeeds. The locks are acquired once if at least one send succeeded. The monitor is
     * started even when all sends fail.
     */
    private void startCommand( Collection<AbstractCommand> commands, Messenger replyTo) {
        boolean activate = false;
        for ( AbstractCommand command : commands) {
            if ( startCommand( command, replyTo) || activate) {
                activate = true;
            }
        }
        if ( activate) {
            accrueWakeLock();
            accrueWifiLock();
        }
        monitorHandler.start();
    }

    /**
     * Builds a message with what set to the command code, the command under PARAM_COMMAND and the
     * caller's replyTo. It then posts it through mMessenger, which raises commandCounter. Returns
     * false only when send throws RemoteException, which is logged.
     */
    private boolean startCommand( AbstractCommand command, Messenger replyTo) {
        final Bundle bundle = new Bundle();
        final Message msg;

        msg = Message.obtain( null, command.getCommand());

        bundle.putParcelable( IssueManagerService.PARAM_COMMAND, command);

        msg.setData( bundle);
        msg.replyTo = replyTo;
        try {
            mMessenger.send(msg);
        } catch ( RemoteException e) {
            logger.error( "", e);
            return false;
        }
        return true;
    }

    /**
     * Tells the one client that asked (PickUpPage's replyTo) that the page is built (PAGE_IS_BUILD)
     * or was not found (ENTITY_NOT_FOUND), as BuildPage and DownloadChunk tell all clients. Without
     * a client nothing is sent.
     */
    public static void sendPageIsBuilt( Messenger replyTo, IssueKey key, String pagePath) {
        sendToClient( replyTo, DownloaderMessage.PAGE_IS_BUILD, key, pagePath);
    }

    public static void sendEntityNotFound( Messenger replyTo, IssueKey key, String pagePath) {
        sendToClient( replyTo, DownloaderMessage.ENTITY_NOT_FOUND, key, pagePath);
    }

    /**
     * The bundle carries the issue key and the page path. A RemoteException, thrown when the
     * client's process is gone, is logged as a warning and not rethrown.
     */
    private static void sendToClient( Messenger replyTo, int what, IssueKey key, String pagePath) {
        if (replyTo == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelable( AbstractCommand.ISSUE_KEY, key);
        bundle.putString( PARAM_PAGE_PATH, pagePath);
        try {
            SendToClients.create( what, key, bundle).sendMessage( replyTo);
        } catch ( RemoteException e) {
            logger.warn( "Client is gone", e);
        }
    }

    /**
     * Builds a startService intent. onStartCommand reads the command back from PARAM_COMMAND.
     */
    public static Intent getIntentIssueCreatorService( Context context, AbstractCommand abstractCommand) {
        final Intent intent = new Intent( context, IssueManagerService.class);
        intent.putExtra( IssueManagerService.PARAM_COMMAND, abstractCommand);
        return intent;
    }

	/**
	 * Posts at once, using -1 as the marker for no delay.
	 */
	public void addToQueue( AbstractCommand command) {
        sendToServer( command, -1);
    }

	/**
	 * time is the delay in milliseconds before the command is handled.
	 */
	public void addToQueue( AbstractCommand command, long time) {
        sendToServer( command, time);
    }

	/**
	 * Posts straight to commandHandler, not through mMessenger, with no replyTo. Unlike
	 * startCommand it neither takes the locks nor starts the monitor. A time of -1 posts at once;
	 * 0 or more delays by that many milliseconds.
	 */
	public void sendToServer( AbstractCommand command, long time) {
        final Bundle bundle = new Bundle();
        final Message msg = Message.obtain( null, command.getCommand());
        bundle.putParcelable( IssueManagerService.PARAM_COMMAND, command);
        msg.setData(bundle);
        if (time == -1) {
            commandHandler.sendMessage( msg);
        } else {
            commandHandler.sendMessageDelayed( msg, time);
        }
    }

    /**
     * Random is seeded with the current millisecond, so calls within the same millisecond return
     * the same int.
     */
    protected static int getId() {
        return new Random( new Date().getTime()).nextInt();
    }

	/**
	 * Start date, end date and code begin at sentinels, so prepareStatistic's first row always
	 * replaces them. success starts true until a failed row is seen.
	 */
	public static class StatisticReport {
        public long startDate, endDate;
        public int code;
        public boolean success;

        private StatisticReport() {
            startDate = Long.MAX_VALUE;
            endDate = Long.MIN_VALUE;
            code = Integer.MAX_VALUE;
            success = true;
        }

        /**
         * Whole seconds, at least 1, negated on failure. Example: start 1000 and end 4500 give
         * 3500 / 1000 = 3, or -3 if failed. Start 1000 and end 1800 give 0, which becomes 1.
         */
        public long getDuration() {
            long duration = (endDate - startDate) / 1000;
            if (duration == 0){
                duration = 1;
            }
            return success ? duration : -duration;
        }

        /**
         * Valid only when start, end and code have all left their sentinels. A report built from
         * zero rows fails this test.
         */
        public boolean isValidReport() {
            return startDate != Long.MAX_VALUE && endDate != Long.MIN_VALUE && code != Integer.MAX_VALUE;
        }

        public String toString() {
            // super.toString() appends Object's class-name-and-hash form.
            return "StatisticReport{" +
                    "startDate=" + startDate +
                    ", endDate=" + endDate +
                    ", code=" + code +
                    ", success=" + success +
                    "} " + super.toString();
        }
    }
    
    @SuppressWarnings("deprecation")
	private Set<IssueKey> getNotBuiltIssues() {
        final String where = "command =? ";
        final String whereArgs[] = { String.valueOf( Command.MSG_BUILD_PAGE) };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.CommandStack.TABLE_NAME);
        final Cursor cursor = getContentResolver().query(
                uri,
                new String[] { "DISTINCT pub_name", "issue_date" },
                where,
                whereArgs,
                null
        );

        // Each issue key is built from one row's pub_name and issue_date. The set keeps one entry
        // per key.
        final Set<IssueKey> result = new HashSet<IssueKey>( 2);
        if ( cursor != null) {
            if ( cursor.moveToFirst()) {
                do {
                    final IssueKey issueKey = new IssueKey(
                            cursor.getString( cursor.getColumnIndex( "pub_name")),
                            cursor.getLong( cursor.getColumnIndex( "issue_date"))
                    );
                    if (!result.contains( issueKey)) {
                        result.add( issueKey);
                    }
                } while ( cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }
    
    /**
     * Sums issue_percent over every chunk row of the issue, then truncates. Example: rows 12.5 and
     * 30.7 give 43.2, returned as 43. With no rows it returns 0.
     */
    public static int getIssuePercent( Context context, IssueKey key) {
        float percent = 0;
        final ContentResolver cr = context.getContentResolver();

        final String where = "pub_name =?  AND issue_date =? ";
        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()) };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME);
        final Cursor cursor = cr.query(
                uri,
                new String[] { "issue_percent" },
                where,
                whereArgs,
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do{
                    percent += cursor.getFloat( cursor.getColumnIndex( "issue_percent"));
                } while ( cursor.moveToNext());
            }
            cursor.close();
        }
        return ( int) percent;
    }

    /**
     * Reads chunk_percent from the first matching row and truncates it. Returns 0 when no row
     * matches.
     */
    public static int getChunkPercent( Context context, IssueKey key, String name) {
        float percent = 0;
        final ContentResolver cr = context.getContentResolver();

        final String where = FIND_ISSUE_PROGRESS;
        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()), name };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME);
        final Cursor cursor = cr.query(
                uri,
                new String[] { "chunk_percent" },
                where,
                whereArgs,
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                percent = cursor.getFloat( cursor.getColumnIndex( "chunk_percent"));
            }
            cursor.close();
        }
        return ( int) percent;
    }

    /**
     * Deletes every progress row of the issue, across all chunk names.
     */
    public static void clearLogIssueProgress( Context context, IssueKey key) {
        final String where = "pub_name =?  AND issue_date =? ";
        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()) };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME);
        context.getContentResolver().delete( uri, where, whereArgs);
    }

    /**
     * Returns how many audio rows were deleted.
     */
    public static int deleteAudio( Context context, IssueKey key) {
        final String where = "pub_name =?  AND issue_date =? ";
        final String whereArgs[] = { key.getPubName(), String.valueOf(key.getIssDate().getTime()) };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.Audio.TABLE_NAME);
        return context.getContentResolver().delete( uri, where, whereArgs);
    }

    /**
     * True when at least one audio row exists for the issue.
     */
    public static boolean hasAudio( Context context, IssueKey key) {
        final ContentResolver cr = context.getContentResolver();

        final String where = "pub_name =?  AND issue_date =? ";
        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()) };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.Audio.TABLE_NAME);
        final Cursor cursor = cr.query( uri, new String[] { "_id" }, where, whereArgs, null);
        final boolean hasAudio = cursor.getCount() > 0;
        cursor.close();
        return hasAudio;
    }

    public static void logIssueProgress( Context context, IssueKey key, String name, float percent) {
        logProgress( context, key, name, "issue_percent", percent);
    }

    public static void logChunkProgress( Context context, IssueKey key, String name, float percent) {
        logProgress( context, key, name, "chunk_percent", percent);
    }

    /**
     * Updates only an existing row, so it has no effect unless logStartProgress created the row
     * first. success is stored as 1 or 0, which prepareStatistic compares with 1.
     */
    public static void logEndProgress( Context context, IssueKey key, String name, int code, boolean success) {
        final ContentResolver cr = context.getContentResolver();

        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()), name };
        final ContentValues cv = new ContentValues();
        cv.put( "code", code);
        cv.put( "success", success);
        cv.put( "end_date", System.currentTimeMillis());
        final Uri uri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME);
        cr.update(
                uri,
                cv,
                IssueManagerService.FIND_ISSUE_PROGRESS,
                whereArgs
        );
    }

    /**
     * Inserts a row only when none exists. A second call for the same chunk keeps the original
     * start_date.
     */
    public static void logStartProgress( Context context, IssueKey key, String name) {
        final ContentResolver cr = context.getContentResolver();

        final String where = FIND_ISSUE_PROGRESS;
        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()), name };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME);
        final Cursor cursor = cr.query(
                uri,
                new String[] { "_id" },
                where,
                whereArgs,
                null
        );
        if (cursor.getCount() == 0){
            cursor.close();
            final ContentValues cv = new ContentValues();
            cv.put( "pub_name", key.getPubName());
            cv.put( "issue_date", key.getIssDate().getTime());
            cv.put( "name", name);
            cv.put( "start_date", System.currentTimeMillis());
            cr.insert(
                    PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME),
                    cv
            );
        } else {
            cursor.close();
        }
    }

    /**
     * Takes the earliest start and latest end over all chunk rows. Example: rows (50, 700, failed,
     * 404), (100, 900, ok, 200) and (300, 1200, ok, 200) give start 50, end 1200, success false
     * and code 404.
     */
    public static StatisticReport prepareStatistic( Context context, IssueKey key) {
        final ContentResolver cr = context.getContentResolver();

        final String where = "pub_name =?  AND issue_date =? ";
        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()) };
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME);
        final Cursor cursor = cr.query(
                uri,
                new String[] {
                        "start_date",
                        "end_date",
                        "code",
                        "success"
                },
                where,
                whereArgs,
                null
        );

        final StatisticReport result = new StatisticReport();
        if( cursor != null) {
            if ( cursor.moveToFirst()) {
                do {
                    final long startDate = cursor.getLong( cursor.getColumnIndex( "start_date"));
                    final long endDate = cursor.getLong( cursor.getColumnIndex( "end_date"));
                    if ( startDate < result.startDate) {
                        result.startDate = startDate;
                    }
                    if ( endDate > result.endDate) {
                        result.endDate = endDate;
                    }

                    final boolean tmpSuccess;
                    tmpSuccess = cursor.getInt( cursor.getColumnIndex( "success")) == 1;

                    // The code of the first failed chunk is kept, and the scan goes on for the
                    // dates. Without a failure the code of the last row wins.
                    if ( !tmpSuccess && result.success) {
                        result.success = tmpSuccess;
                        result.code = cursor.getInt( cursor.getColumnIndex( "code"));
                    } else if ( result.success) {
                        result.code = cursor.getInt( cursor.getColumnIndex( "code"));
                    }
                } while ( cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Writes one column, either issue_percent or chunk_percent, into the chunk's existing row. It
     * has no effect when logStartProgress never created that row.
     */
    public static void logProgress( Context context, IssueKey key, String name, String field, float percent) {
        final ContentResolver cr = context.getContentResolver();

        final String whereArgs[] = { key.getPubName(), String.valueOf( key.getIssDate().getTime()), name };
        final ContentValues cv = new ContentValues();
        cv.put( field, percent);
        final Uri uri = PublicationContract.getURI( PublicationProvider.CONTENT_URI, PublicationContract.DownloadIssueProgress.TABLE_NAME);
        cr.update(
                uri,
                cv,
                IssueManagerService.FIND_ISSUE_PROGRESS,
                whereArgs
        );
    }

	/**
	 * Runs up to three queries and stops at the first command code found for the issue.
	 */
	public static boolean isIssueBeingLoaded(Context context, IssueKey key) {
		return inStack( context, key, IssueManagerService.Command.MSG_CREATE_ISSUE) 
			|| inStack( context, key, IssueManagerService.Command.MSG_DOWNLOAD_CHUNK) 
			|| inStack( context, key, IssueManagerService.Command.MSG_BUILD_PAGE);
	}

	/**
	 * The same three checks, each satisfied by any issue.
	 */
	public static boolean isIssueBeingLoaded(Context context) {
		return inStack( context, IssueManagerService.Command.MSG_CREATE_ISSUE) 
			|| inStack( context, IssueManagerService.Command.MSG_DOWNLOAD_CHUNK) 
			|| inStack( context, IssueManagerService.Command.MSG_BUILD_PAGE);
	}
}
