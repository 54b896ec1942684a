package com.Fendetix.familydevlive2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: shows the tracks of its PlaylistManager's playlist as a grid, downloads a
 * tapped track into the audio cache, and shows the track info of a long-pressed one. Dialog 3 is
 * shown while the tags are read, dialog 2 shows the track info.
 */
abstract class PlayerActivity extends Activity {
    /**
     * Columns of the grid in portrait.
     */
    private static final int COLUMNS = 2;

    private final TrackAdapter adapter = new TrackAdapter();
    private final Handler handler = new Handler();
    private Downloader downloader;
    /**
     * The text of dialog 2.
     */
    String trackInfoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandShippedPlaylist();
            else
                adapter.setTracks(getPlaylist().tracks);
        }
    };

    /**
     * The prefix of the actions and broadcasts of the screen's PlaylistManager.
     */
    abstract String getManagerPrefix();

    /**
     * The intent that loads the screen's playlist file.
     */
    abstract Intent createLoadIntent();

    /**
     * The playlist that the screen's PlaylistManager holds.
     */
    abstract Playlist getPlaylist();

    /**
     * Sets a base playlist in the screen's PlaylistManager, then has it expanded from the shipped
     * arrays and saved in the screen's playlist file.
     */
    abstract void expandShippedPlaylist();

    abstract String getCacheFileName();

    abstract Downloader.DownloadListener createDownloadListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /**
     * Shows the track info of an item that has no file to read.
     */
    abstract Runnable createItemInfoRunnable(AudioItem item);

    /**
     * Tells that the track info could not be read.
     */
    abstract Runnable createTrackInfoErrorRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        grid.setAdapter(adapter);
        setContentView(grid);

        IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        downloader = new Downloader(this, getCacheFileName());
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.release();
        super.onDestroy();
    }

    final void download(AudioItem item) {
        downloader.download(item.path, createDownloadListener(item));
    }

    /**
     * On success the track's path becomes its file in the cache; on failure the message kept for
     * the download is shown.
     */
    final void showDownloadResult(AudioItem item, DownloadResult result, String message) {
        if (result.success) {
            item.path = result.filePath;
            adapter.notifyDataSetChanged();
        } else if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    final void showTrackInfo(AudioItem item) {
        showDialog(3);
        if (new File(item.path).isFile())
            TrackInfo.read(item.path, createTrackInfoListener(item), createTrackInfoErrorRunnable());
        else
            handler.post(createItemInfoRunnable(item));
    }

    /**
     * Drops the text of the previous track's info.
     */
    final void clearTrackInfo() {
        trackInfoText = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The grid's tracks, each shown by its title: a tap downloads it, a long press shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> tracks) {
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> download(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
