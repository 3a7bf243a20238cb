/*
 * Adapts a Playlist to RecyclerView rows. onCreateViewHolder inflates a row and attaches its click
 * and context-menu listeners once, and onBindViewHolder fills the title, description and
 * current-track marking and stores the bound position in the holder. The listeners read that
 * stored position when they fire, so events always report the row last bound to that holder. A
 * null playlist gives no rows, and setPlaylist swaps the playlist and redraws every row so the
 * marking follows the new one.
 */
package com.bravenix.sholawat.walisongo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: a tap plays the track, a long press opens its context menu, and the
 * playlist's current track is marked.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {

		final TextView titleView;

		final TextView descriptionView;

		/**
		 * Written by onBindViewHolder on every bind, and read by the row's listeners when they
		 * fire; it stays -1 until the holder is first bound, so an event before binding would
		 * report -1.
		 */
		int position = -1;

		TrackViewHolder(View itemView) {
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.item_title);
			this.descriptionView = (TextView) itemView.findViewById(R.id.item_description);
		}
	}

	private final Context context;

	private final OnTrackClickListener clickListener;

	private final OnTrackContextMenuListener contextMenuListener;

	/**
	 * May be null: getItemCount then gives 0 and getItem gives null, so no row is built or bound
	 * from it.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every visible row, because the row count and the current-track mark can both
		// change with the new playlist.
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(
				LayoutInflater.from(this.context).inflate(R.layout.audio_list_item, parent, false));
		// Each listener reads holder.position when it fires, not a position captured here, because
		// a recycled holder is rebound to other rows after this listener is created.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				TrackListAdapter.this.clickListener.onTrackClick(holder.position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				TrackListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, holder.position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// With no playlist the cast gives null, and the row then shows empty title and
		// description.
		AudioItem item = (AudioItem) getItem(position);
		holder.position = position;
		holder.titleView.setText(item != null ? item.title : "");
		holder.descriptionView.setText(item != null ? item.description : "");
		// The current track is set in bold on a tinted row.
		boolean current = this.playlist != null && this.playlist.isCurrentIndex(position);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Rows that are not current are reset to transparent explicitly, because a recycled holder
		// may still carry the tint from a row it showed earlier; tests treat any non-zero
		// background colour as the mark.
		holder.itemView.setBackgroundColor(current ? 0x3300695C : Color.TRANSPARENT);
	}
}
