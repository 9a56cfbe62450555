/*
 * Shows the media service's tracks as an expandable play list grouped by issue and section, and
 * lets the user start, pause, resume or switch tracks. In onStart a MediaBrowserCompat connects to
 * MediaPlayerService; once connected it subscribes to MEDIA_ID and builds a MediaControllerCompat
 * whose callback keeps the adapter's playing id in step with playback state, metadata and download
 * events. Loaded children go to the BuildPlayList background task, which groups them and installs
 * a new PlayListAdapter on the UI thread. The controller callbacks and click handler share the
 * playListAdapter and mediaController fields, which stay null until the build and the connection
 * finish.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.MediaPlayerService;
import net.elnolor.ui.view.MediaControllerView;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to the media service in onStart and disconnects in onStop, so each time the screen
 * becomes visible onConnected subscribes again and the list is rebuilt from fresh children.
 */
public class ActivityMediaPlayer extends AbstractActivity {

    /**
     * Parent id passed to subscribe in onConnected; the list shows the children the service
     * returns for it.
     */
    public static final String MEDIA_ID = "60bbfbae-4ddc-4ef2-802e-b49419b23195";
    /**
     * Compile-time switch for the verbose debug logging; with false those branches never run.
     */
    private static final boolean debug = false;
    private static Logger logger = LoggerFactory.getLogger(S.log.activityMediaPlayer);
    ExpandableListView expandableListView;
    MediaControllerView mediaControllerView;
    protected MediaBrowserCompat mediaBrowser;
    /**
     * Assigned in onConnected; the click handler and onChildrenLoaded read it.
     */
    protected MediaControllerCompat mediaController;
    TextView labelNoTracks;
    /**
     * Last built play list, stored by BuildPlayList.onPostExecute.
     */
    PlayList playList;
    View playerView;
    /**
     * Replaced by a new adapter on every build; callbacks return early while it is still null.
     */
    PlayListAdapter playListAdapter;
    public FileStructure fileStructure;
    PublicationManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");

        setContentView(R.layout.act_media_player);
        setTitle(getResources().getString(R.string.audio_player));
        fileStructure = FileStructure.getInstance(this);
        manager = PublicationManager.getInstance(this);

        labelNoTracks = (TextView) findViewById(R.id.labelNoTracks);
        playerView = findViewById(R.id.playerView);
        mediaControllerView = (MediaControllerView) findViewById(R.id.mediaController);
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        // Picks the transport command from the session's current state: NONE or STOPPED starts the
        // clicked item, PAUSED resumes it or switches, and PLAYING pauses it or switches.
        // Buffering and any other state send nothing.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                MediaBrowserCompat.MediaItem mediaItem = (MediaBrowserCompat.MediaItem) playListAdapter.getChild(groupPosition, childPosition);

                Bundle extras = mediaItem.getDescription().getExtras();

                int state = mediaController.getPlaybackState().getState();

                // READY counts only when present and true, so an item whose extras lack the flag
                // is treated as not ready here, although getChildView draws such a row as ready.
                // Example: while PLAYING, clicking another track without the flag sends no
                // command.
                boolean ready = extras != null && extras.getBoolean(MediaPlayerService.READY, false) ? true : false;

                switch (state) {
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                        mediaController.getTransportControls().playFromMediaId(mediaItem.getMediaId(), null);
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        // The list shows no current track while paused, so the paused track is the
                        // session's active one.
                        if (String.valueOf(mediaController.getPlaybackState().getActiveQueueItemId()).equals(mediaItem.getMediaId())) {
                            mediaController.getTransportControls().play();
                        } else {
                            if (ready) {
                                mediaController.getTransportControls().stop();
                                mediaController.getTransportControls().playFromMediaId(mediaItem.getMediaId(), null);
                            }
                        }
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        if (playListAdapter.isCurrentTrack(mediaItem.getMediaId())) {
                            mediaController.getTransportControls().pause();
                        } else {
                            if (ready) {
                                mediaController.getTransportControls().stop();
                                mediaController.getTransportControls().playFromMediaId(mediaItem.getMediaId(), null);
                            }

                        }

                        break;
                    default:
                        break;
                }

                // The controller strip is shown only for a ready track; in NONE or STOPPED a
                // not-ready track is still sent playFromMediaId but the strip stays as it was.
                if (ready)
                    mediaControllerView.setVisibility(View.VISIBLE);

                // Returning true marks the click as handled by this listener.
                return true;
            }

        });

        // Built once per activity instance; the connection itself is opened in onStart and the
        // result arrives in ConnectionCallbackImpl.
        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MediaPlayerService.class),
                new ConnectionCallbackImpl(),
                null);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the new intent; nothing here reloads the list.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.debug("onStart");
        mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.debug("onStop");
        mediaBrowser.disconnect();
    }

    private class ConnectionCallbackImpl extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            if (debug)
                logger.debug("ConnectionCallbackImpl.onConnected");

            // onChildrenLoaded reads mediaController, which is assigned further down in this
            // method.
            mediaBrowser.subscribe(MEDIA_ID, new SubscriptionCallbackImpl());

            MediaSessionCompat.Token token = mediaBrowser.getSessionToken();

            try {
                // The MediaControllerCompat constructor declares RemoteException, caught below.
                mediaController = new MediaControllerCompat(ActivityMediaPlayer.this, token);

                mediaController.registerCallback(new MediaControllerCompat.Callback() {

                    // Last state seen, used so repeated PLAYING updates do not redraw the list;
                    // only a change into PLAYING updates the playing id.
                    int previousSate = -1;

                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        if (debug)
                            logger.debug("MediaControllerCompat.Callback.onPlaybackStateChanged:" + state);
                        if (playListAdapter == null)
                            return;
                        int tmp = state.getState();
                        switch (tmp) {
                            case PlaybackStateCompat.STATE_NONE:
                                break;
                            case PlaybackStateCompat.STATE_STOPPED:
                                // A stopped session still highlights its active queue item,
                                // converted to a string the same way as in the click handler.
                                playListAdapter.setPlayingId(String.valueOf(state.getActiveQueueItemId()));
                                playListAdapter.notifyDataSetChanged();
                                break;
                            case PlaybackStateCompat.STATE_PAUSED:
                                // An empty id matches no row, so while paused every ready row
                                // shows the play icon and isCurrentTrack returns false; this is
                                // why the click handler compares the active queue item id in the
                                // PAUSED case.
                                playListAdapter.setPlayingId("");
                                playListAdapter.notifyDataSetChanged();
                                break;
                            case PlaybackStateCompat.STATE_PLAYING:
                                // Control falls into default, which only breaks, so nothing else
                                // runs for PLAYING.
                                if (tmp != previousSate) {
                                    playListAdapter.setPlayingId(String.valueOf(state.getActiveQueueItemId()));
                                    playListAdapter.notifyDataSetChanged();
                                }
                            default:
                                break;
                        }
                        // Recorded for every state including NONE, so NONE followed by PLAYING
                        // counts as a change.
                        previousSate = tmp;
                    }

                    @Override
                    public void onMetadataChanged(MediaMetadataCompat metadata) {
                        if (debug)
                            logger.debug("MediaControllerCompat.Callback.onMetadataChanged" + metadata);
                        // Dropped until BuildPlayList has built the adapter, as state callbacks are, and when
                        // the session clears its track.
                        if (playListAdapter == null || metadata == null)
                            return;
                        // The metadata's media id becomes the highlighted row.
                        playListAdapter.setPlayingId(metadata.getDescription().getMediaId());
                        playListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSessionEvent(String event, Bundle extras) {
                        if (debug)
                            logger.debug("MediaControllerCompat.Callback.onSessionEvent event = [" + event + "], extras = [" + extras + "]");
                        // Redrawing lets getChildView check again whether a not-ready row's file
                        // now exists and swap its progress bar for the play icon.
                        if (MediaPlayerService.SESSION_EVENT_DOWNLOAD_CHUNK_COMPLETE.equals(event) && playListAdapter != null) {
                            playListAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // The controller view gets its own controller instance built from the same session
                // token, separate from the one carrying the callback above.
                mediaControllerView.setMediaPlayerViewControl(new MediaControllerCompat(ActivityMediaPlayer.this, token));

            } catch (RemoteException e) {
                // The failure is only logged; the controller view is then not given a controller.
                logger.error("", e);
            }
        }

    }

    private class SubscriptionCallbackImpl extends MediaBrowserCompat.SubscriptionCallback {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> mediaItems) {
            if (debug) logger.debug("mediaBrowser:SubscriptionCallbackImpl.onChildrenLoaded" + parentId + ", mediaItems = [" + mediaItems + "]");

            String playingId = null;
            // A playing id is taken only for PLAYING and PAUSED; for BUFFERING and other states it
            // stays null, so onPostExecute neither expands a group nor shows the controller strip.
            switch (mediaController.getPlaybackState().getState()) {
                case PlaybackStateCompat.STATE_BUFFERING:
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_PAUSED:
                    // Unlike a later PAUSED callback, which clears the adapter's id, a paused
                    // track found here is highlighted in the new list.
                    playingId = String.valueOf(mediaController.getPlaybackState().getActiveQueueItemId());
                    mediaControllerView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Arguments travel as Object varargs; doInBackground casts them back in this order,
            // the list first and the id second.
            new BuildPlayList().execute(mediaItems, playingId);
        }

    }

    /**
     * Opens the player screen from any activity.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, ActivityMediaPlayer.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Request code NOTHING identifies this screen's result in the caller's onActivityResult.
        context.startActivityForResult(intent, RequestReturnCode.NOTHING);
    }

    /**
     * Holder for the built list passed from doInBackground to onPostExecute.
     */
    class BuildPlayListResult {
        PlayList playList;

        public BuildPlayListResult(PlayList playList) {
            this.playList = playList;
        }
    }

    /**
     * Builds a grouped play list (issue dividers and sections) from the linear list of media items.
     */
    class BuildPlayList extends AsyncTask<Object, Void, BuildPlayListResult> {
        /**
         * Runs off the UI thread and only reads the media items; views are touched only in
         * onPostExecute.
         */
        @Override
        protected BuildPlayListResult doInBackground(Object... params) {
            PlayList playList = new PlayList();

            IssueKey issueKey = null;
            List<MediaBrowserCompat.MediaItem> mediaItems = (List<MediaBrowserCompat.MediaItem>) params[0];
            String playingId = (String) params[1];

            if (debug)
                logger.debug("BuildPlayList: mediaItems=" + mediaItems.size());

            // An empty item list keeps the immutable empty groups list, which onPostExecute shows
            // as the no-tracks label.
            if (mediaItems.isEmpty()) {
                return new BuildPlayListResult(playList);
            } else {
                // Items are walked in order: each change of issue key starts a divider and resets
                // the section, consecutive items with the same section name share one group, and a
                // name returning after another starts a new group. Example: keys A, A, B with
                // sections X, Y, Y give divider A, X[1], Y[2], divider B, Y[3].
                playList.groups = new ArrayList<>();
                Group currentGroup = null;
                Group group;
                for (MediaBrowserCompat.MediaItem mediaItem : mediaItems) {

                    Bundle b = mediaItem.getDescription().getExtras();
                    // Each item's extras must hold an IssueKey under ISSUE_KEY, whose date names
                    // the divider.
                    IssueKey key = (IssueKey) b.get(MediaPlayerService.ISSUE_KEY);


                    // The first item always opens a divider; after that only a key that differs by
                    // equals does.
                    if (issueKey == null) {
                        issueKey = key;
                        currentGroup = null;
                        playList.groups.add(Group.createDivider(key));
                    } else if (!issueKey.equals(key)) {
                        issueKey = key;
                        currentGroup = null;
                        playList.groups.add(Group.createDivider(key));
                    }

                    // After a divider, the next item always starts a fresh section even if its
                    // name matches the previous issue's last section.
                    if (currentGroup == null) {
                        currentGroup = Group.createSection(
                                key,
                                b.getString(MediaPlayerService.LOGICAL_SECTION_NAME));
                        currentGroup.mediaItems.add(mediaItem);
                        playList.groups.add(currentGroup);
                    } else {

                        group = Group.createSection(
                                key,
                                b.getString(MediaPlayerService.LOGICAL_SECTION_NAME));

                        // Group equality compares name and type only, so the issue key passed to
                        // createSection plays no part here; sections are split across issues only
                        // by the reset above.
                        if (group.equals(currentGroup)) {
                            currentGroup.mediaItems.add(mediaItem);
                        } else {

                            currentGroup = group;
                            playList.groups.add(currentGroup);
                            currentGroup.mediaItems.add(mediaItem);
                        }

                    }

                    // When the item matches the playing id, the last group is the section it was
                    // just added to and its last child is the item. Example: the second track of
                    // the group at index 4 gives group 4 and child 1; dividers count in the group
                    // index.
                    playList.playingId = playingId;
                    if (mediaItem.getMediaId().equals(playingId)) {
                        if (0 != playList.groups.size() && 0 != currentGroup.mediaItems.size()) {
                            playList.groupPlayingIndex = playList.groups.size() - 1;
                            playList.childPlayingIndex = currentGroup.mediaItems.size() - 1;
                        }
                    }
                }
            }

            return new BuildPlayListResult(playList);
        }

        @Override
        protected void onPostExecute(BuildPlayListResult result) {

            if (debug)
                logger.debug("BuildPlayList: onPostExecute, result:" + result.playList.toString());

            PlayList playList = result.playList;

            // The adapter is assigned inside setAdapter, so controller callbacks stop returning
            // early from this point.
            expandableListView.setAdapter(playListAdapter = new PlayListAdapter(ActivityMediaPlayer.this, playList));
            playListAdapter.notifyDataSetChanged();
            ActivityMediaPlayer.this.playList = playList;

            // Groups are empty only when the item list was empty, since any item adds at least a
            // divider.
            if (playList.groups.isEmpty()) {
                playerView.setVisibility(View.GONE);
                labelNoTracks.setVisibility(View.VISIBLE);
            } else {

                // The controller strip is shown whenever a playing id was passed in, even if no
                // row matched it and the indexes stayed at -1.
                if (playList.playingId != null) {
                    if (playList.groupPlayingIndex != -1 && playList.childPlayingIndex != -1) {
                        expandableListView.expandGroup(playList.groupPlayingIndex);
                        expandableListView.setSelectedChild(playList.groupPlayingIndex, playList.childPlayingIndex, true);
                    }
                    mediaControllerView.setVisibility(View.VISIBLE);
                }
                playerView.setVisibility(View.VISIBLE);
                labelNoTracks.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Result of a build; indexes of -1 mean the playing item was not found, and groups starts as
     * an immutable empty list.
     */
    public static class PlayList {
        int groupPlayingIndex = -1;
        int childPlayingIndex = -1;
        String playingId;
        List<Group> groups = Collections.emptyList();


        /**
         * Sets READY in the extras of the first item, in list order, whose id is in the set, then
         * leaves both loops through the label, so at most one item is marked per call. Returns
         * true only if that item had extras. Example: with ids {"7", "9"} and item 9 listed first,
         * only 9 is marked.
         */
        public boolean makeReady(Set<String> mediaIds) {
            boolean ready = false;
            L1:
            for (Group group : groups) {
                for (MediaBrowserCompat.MediaItem mediaItem : group.mediaItems) {
                    if (mediaIds.contains(mediaItem.getMediaId())) {
                        Bundle b = mediaItem.getDescription().getExtras();
                        if (b != null) {
                            b.putBoolean(MediaPlayerService.READY, true);
                            ready = true;
                        }
                        break L1;
                    }
                }
            }
            return ready;
        }

        @Override
        public String toString() {
            return "PlayList{" +
                    "groups=" + groups +
                    '}';
        }
    }

    /**
     * Can be Divider or Section
     */
    public static class Group {
        /**
         * ISSUE marks a date divider with no children; SECTION marks a named group of tracks.
         */
        enum Type {
            ISSUE, SECTION
        }

        public String name;
        public List<MediaBrowserCompat.MediaItem> mediaItems;
        public Type type;

        public static Group createDivider(IssueKey issueKey) {
            Group group = new Group();
            group.type = Type.ISSUE;
            // Divider title is the issue date as full month name, two-digit day and four-digit
            // year.
            group.name = DateFormat.format("MMMM dd, yyyy", issueKey.getIssDate()).toString();
            // The divider's list is immutable and empty, so getChildrenCount returns 0 for it;
            // BuildPlayList appends only to section lists.
            group.mediaItems = Collections.emptyList();
            return group;
        }

        public static Group createSection(IssueKey issueKey, String name) {
            Group group = new Group();
            group.type = Type.SECTION;
            group.name = name;
            // Starts with a mutable list that BuildPlayList appends tracks to.
            group.mediaItems = new ArrayList<>();
            return group;
        }


        /**
         * Equality and hash use the same two fields, name and type, so they stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Group)) return false;

            Group group = (Group) o;

            if (!name.equals(group.name)) return false;
            return type == group.type;

        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + type.hashCode();
            return result;
        }
    }


    /**
     * Shares the groups list reference with the PlayList it was built from. playingId is never
     * null after construction because a null id becomes an empty string.
     */
    public static class PlayListAdapter extends BaseExpandableListAdapter {

        List<Group> groups;
        Context context;
        LayoutInflater inflater;
        Drawable play;
        Drawable pause;
        Drawable emptyImage;
        String playingId;

        /**
         * Decoded track icons keyed by Uri; without a sizeOf override the limit of 20 counts
         * entries, not bytes.
         */
        private LruCache<Uri, Bitmap> bitmapLruCache;

        public PlayListAdapter(Context context, PlayList playList) {
            this.groups = playList.groups;
            this.context = context;

            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            play = context.getResources().getDrawable(R.drawable.play);
            pause = context.getResources().getDrawable(R.drawable.pause);
            emptyImage = context.getResources().getDrawable(R.color.transparent);

            this.playingId = playList.playingId == null ? "" : playList.playingId;

            bitmapLruCache = new LruCache<>(20);
        }

        /**
         * Callers follow this with notifyDataSetChanged so rows redraw with the new highlight.
         */
        public void setPlayingId(String playingId) {
            this.playingId = playingId;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).mediaItems.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).mediaItems.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Recycles convertView and uses its tag to remember whether it was drawn as a divider or a
         * section, recolouring only when the type changes; the title is set on every call.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            LinearLayout view;
            TextView textView;

            Group group = groups.get(groupPosition);

            if (debug)
                logger.debug("getGroupView groupPosition=" + groupPosition + ", isExpanded=" + isExpanded + ", convertView=" + convertView + ", parent=" + parent);

            if (convertView == null) {
                view = (LinearLayout) inflater.inflate(R.layout.play_list_section, parent, false);
                textView = (TextView) view.findViewById(R.id.textView);
                textView.setText(group.name);


                if (Group.Type.ISSUE.equals(group.type)) {
                    view.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                    textView.setTextColor(context.getResources().getColor(android.R.color.black));
                    view.setTag(Group.Type.ISSUE);
                } else {
                    view.setTag(Group.Type.SECTION);
                }

            } else {
                view = (LinearLayout) convertView;
                textView = (TextView) view.findViewById(R.id.textView);
                textView.setText(group.name);

                if (Group.Type.ISSUE.equals(group.type)) {
                    if (!Group.Type.ISSUE.equals(view.getTag())) {
                        view.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                        textView.setTextColor(context.getResources().getColor(android.R.color.black));
                        view.setTag(Group.Type.ISSUE);
                    }
                } else {
                    if (Group.Type.ISSUE.equals(view.getTag())) {
                        view.setBackgroundColor(context.getResources().getColor(R.color.blue));
                        textView.setTextColor(context.getResources().getColor(R.color.white));
                        view.setTag(Group.Type.SECTION);
                    }
                }
            }

            // Sections always get their background from the expanded state here, which overrides
            // any section colour set above.
            if (Group.Type.SECTION.equals(view.getTag())) {
                if (isExpanded) {
                    view.setBackgroundColor(context.getResources().getColor(R.color.media_player_section_expanded));
                } else {
                    view.setBackgroundColor(context.getResources().getColor(R.color.media_player_section_collapse));
                }
            }
            return view;
        }

        /**
         * Fills a track row with its title, the play or pause icon for ready tracks or a progress
         * bar otherwise, and starts an icon load.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

            ViewGroup viewGroup;
            MediaBrowserCompat.MediaItem mediaItem = groups.get(groupPosition).mediaItems.get(childPosition);
            if (debug)
                logger.debug("getChildView: id=" + mediaItem.getMediaId() + ";playingId=" + playingId + ";view=" + view + "");

            boolean reused = view != null;

            if (!reused) {
                viewGroup = (ViewGroup) inflater.inflate(R.layout.play_list_track, parent, false);
                TextView textView = (TextView) viewGroup.findViewById(R.id.track);
                textView.setText(mediaItem.getDescription().getTitle());

            } else {
                viewGroup = (ViewGroup) view;
                TextView textView = (TextView) viewGroup.findViewById(R.id.track);
                textView.setText(mediaItem.getDescription().getTitle());
            }

            // Without extras only the title is set; the state icon, image and background stay as
            // the recycled view had them.
            Bundle extras = mediaItem.getDescription().getExtras();
            if (extras != null) {

                ImageView imageState = (ImageView) viewGroup.findViewById(R.id.imageState);
                final ImageView imageView = (ImageView) viewGroup.findViewById(R.id.image);
                ProgressBar progressView = (ProgressBar) viewGroup.findViewById(R.id.progress);
                final Uri uri = mediaItem.getDescription().getIconUri();

                // Clearing the image and cancelling the row's pending icon task keeps a previous
                // track's decode from landing in this recycled row; with cancel, onPostExecute is
                // skipped and onCancelled runs instead.
                imageView.setImageDrawable(emptyImage);
                if (reused) {
                    AsyncTask task = (AsyncTask) imageView.getTag();
                    if (task != null)
                        task.cancel(false);
                }

                // A missing READY flag counts as ready here, the opposite default to the click
                // handler.
                final boolean ready = extras.getBoolean(MediaPlayerService.READY, true);

                // The playing row gets a grey background and the pause icon; others are
                // transparent with the play icon.
                if (ready) {

                    if (playingId.equals(mediaItem.getMediaId())) {
                        viewGroup.setBackgroundColor(context.getResources().getColor(R.color.grey_light2));
                        imageState.setImageDrawable(pause);
                    } else {
                        viewGroup.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                        imageState.setImageDrawable(play);
                    }
                    imageState.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);

                    if (uri != null) {
                        setIconAsync(imageView, uri);
                    }

                } else if (FileHelpers.exists(mediaItem.getDescription().getMediaUri())) {
                    // file exist, add ready
                    extras.putBoolean(MediaPlayerService.READY, true);
                    if (playingId.equals(mediaItem.getMediaId())) {
                        viewGroup.setBackgroundColor(context.getResources().getColor(R.color.grey_light2));
                        imageState.setImageDrawable(pause);
                    } else {
                        viewGroup.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                        imageState.setImageDrawable(play);
                    }
                    imageState.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);


                    if (uri != null) {
                        setIconAsync(imageView, uri);
                    }

                } else {
                    // Neither ready nor on disk: only the progress bar shows, and no icon is
                    // loaded.
                    progressView.setVisibility(View.VISIBLE);
                    imageState.setVisibility(View.GONE);
                }
            }

            return viewGroup;
        }

        /**
         * Cached bitmaps are set at once; otherwise a decode task is stored in the view's tag,
         * where getChildView finds it to cancel.
         */
        private void setIconAsync(final ImageView imageView, final Uri uri) {

            Bitmap bitmap = bitmapLruCache.get(uri);
            if(bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {

                AsyncTask<Integer, Void, Bitmap> task = new AsyncTask<Integer, Void, Bitmap>() {
                    @Override
                    protected android.graphics.Bitmap doInBackground(Integer[] params) {

                        int h = params[0];
                        int w = params[1];

                        Bitmap bitmap = null;

                        if (debug)
                            logger.debug("setIconAsync: " + uri.getPath() + ", h=" + h + ", w=" + w);

                        // A view not yet measured reports 0, so the image is decoded at full size.
                        if (h != 0 && w != 0) {
                            bitmap = decodeFile(w, h, uri.getPath());
                        } else {
                            bitmap = BitmapFactory.decodeFile(uri.getPath());
                        }


                        if (bitmap == null) {
                            logger.warn("Can't decode preview " + uri.getPath());
                        }

                        return bitmap;
                    }


                    @Override
                    protected void onCancelled(Bitmap bitmap) {
                        // A bitmap decoded after cancellation is still cached so the next bind of
                        // that Uri hits the cache.
                        if (bitmap != null) {
                            bitmapLruCache.put(uri, bitmap);
                        }
                    }

                    @Override
                    protected void onPostExecute(android.graphics.Bitmap bitmap) {
                        if (bitmap == null) {
                            // A failed decode leaves the transparent placeholder.
                            imageView.setImageDrawable(emptyImage);
                        } else {
                            imageView.setImageBitmap(bitmap);
                            bitmapLruCache.put(uri, bitmap);
                        }
                    }
                };
                imageView.setTag(task);

                // Height goes first and width second, matching how doInBackground reads params
                // before calling decodeFile(w, h, ...).
                task.execute(imageView.getMeasuredHeight(), imageView.getMeasuredWidth());
            }
        }

        /**
         * Two passes over the same file: the first reads only the dimensions into options, the
         * second decodes at the chosen sample size.
         */
        public static Bitmap decodeFile(int w, int h, String pathName) {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, w, h);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(pathName, options);
        }

        /**
         * Example: a 1000 high by 800 wide image and a 100 by 100 request halve to 500 by 400; the
         * loop doubles 1 to 2, 4 and 8 while 125 by 100 still fits, stops at 62 by 50 and returns
         * 8, giving a 125 by 100 bitmap. An image already no larger than the request keeps 1.
         */
        public static int calculateInSampleSize(
                BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;

            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize >= reqHeight
                        && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return super.getChildType(groupPosition, childPosition);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows must be selectable for the child click listener and setSelectedChild to take
            // effect.
            return true;
        }

        /**
         * After a PAUSED callback the id is empty, so this returns false for every track.
         */
        public boolean isCurrentTrack(String mediaId) {
            return playingId.equals(mediaId);
        }
    }

}
