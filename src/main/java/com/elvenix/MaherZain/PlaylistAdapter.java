/*
 * Shows the tracks of a Playlist as RecyclerView rows and routes row input back to the screen.
 * Each ViewHolder listens to its own row: a tap reports the adapter position to
 * OnTrackSelectedListener, and a long press lets the screen's OnTrackMenuListener add its entries
 * before addPlaybackEntries appends the shared cache and playback entries. Binding reads the
 * playlist's current index and playbackState, and the optional CacheLoader, to build a one-line
 * state text. setPlaylist redraws every row. setCacheLoader does not, so cache states show only as
 * rows are next bound.
 */
package com.elvenix.MaherZain;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: a tap selects a track, a long press opens the track's menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnTrackSelectedListener
	{
		void onTrackSelected(int position);
	}

	public interface OnTrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private static final int CURRENT_ROW_COLOR= 0x331B5E20;

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener onSelect;
	private final OnTrackMenuListener onMenu;
	private final int rowLayoutResId;
	/**
	 * May be null; getItem then returns null and getItemCount returns 0, so the list shows no
	 * rows.
	 */
	private Playlist list;
	private CacheLoader cache;

	public PlaylistAdapter(Context context, OnTrackSelectedListener onSelect, OnTrackMenuListener onMenu, Playlist list, int rowLayoutResId)
	{
		this.inflater= LayoutInflater.from(context);
		this.onSelect= onSelect;
		this.onMenu= onMenu;
		this.list= list;
		this.rowLayoutResId= rowLayoutResId;
	}

	public void setPlaylist(Playlist list)
	{
		this.list= list;
		notifyDataSetChanged();
	}

	/** The cache whose download states the rows show; null shows none. */
	public void setCacheLoader(CacheLoader cache)
	{
		this.cache= cache;
	}

	public AudioItem getItem(int position)
	{
		return list == null ? null : list.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return list == null ? 0 : list.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item= getItem(position);
		// A null item binds as an empty title with hidden description and no download label.
		holder.title.setText(item == null ? "" : item.title);
		String description= item == null ? null : item.description;
		holder.description.setText(description);
		// A null or empty description is GONE rather than blank, so the row does not keep an empty
		// line.
		holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
		boolean current= list != null && list.isCurrentIndex(position);
		// Holders are recycled, so the selected flag and background are set on every bind, with 0
		// (transparent) for other rows; otherwise a reused view would keep the tint of the row it
		// last showed.
		holder.itemView.setSelected(current);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
		StringBuilder state= new StringBuilder();
		// The playing or paused label goes only on the current row. The download label follows,
		// joined with " · " when both are present, e.g. the current playing track that is also
		// cached shows the row_playing text, " · ", then the row_downloaded text.
		if (current && list.playbackState == AudioService.PlaybackState.Playing)
			state.append(holder.itemView.getContext().getString(R.string.row_playing));
		else if (current && list.playbackState == AudioService.PlaybackState.Paused)
			state.append(holder.itemView.getContext().getString(R.string.row_paused));
		// 0 means no download label: there is no item or no cache, or downloadText found nothing
		// to show.
		int download= item == null || cache == null ? 0 : downloadText(item.uri);
		if (download != 0)
			state.append(state.length() > 0 ? " · " : "").append(holder.itemView.getContext().getString(download));
		holder.state.setText(state);
		holder.state.setVisibility(state.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Callers ensure cache is non-null. A cached file wins over any status. Otherwise QUEUED,
	 * DOWNLOADING, ERROR and CANCELLED map to their labels, and every other status gives 0.
	 */
	private int downloadText(String uri)
	{
		if (cache.isCached(uri))
			return R.string.row_downloaded;
		switch (cache.getStatus(uri))
		{
			case QUEUED:
				return R.string.row_queued;
			case DOWNLOADING:
				return R.string.row_downloading;
			case ERROR:
				return R.string.row_download_failed;
			case CANCELLED:
				return R.string.row_download_cancelled;
			default:
				return 0;
		}
	}

	/**
	 * The cache and playback entries that the screens' onContextItemSelected handles, added after
	 * the screen's own entries: group = action, item id = row position.
	 */
	private void addPlaybackEntries(ContextMenu menu, int position)
	{
		AudioItem item= getItem(position);
		// Download entries are offered only for downloadable items that are not live streams;
		// cancel and delete are added for any existing item.
		if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (item != null)
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		boolean current= list != null && list.isCurrentIndex(position);
		// Play uses group 15 on the current row and 14 on other rows, so the handler can tell the
		// two apart by group alone.
		menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
		if (current)
		{
			// Pause and stop only make sense for the track the playlist holds as current, so other
			// rows never get them.
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		if (item != null)
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	}

	/**
	 * Registers itself as both click and context-menu listener of the row it wraps.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView state;

		ViewHolder(View row)
		{
			super(row);
			title= row.findViewById(R.id.title);
			description= row.findViewById(R.id.description);
			state= row.findViewById(R.id.state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row has no
			// adapter position, and that value is passed on unchanged.
			onSelect.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position= getAdapterPosition();
			// The screen's entries are added first, so the playback entries always appear after
			// them in the menu.
			onMenu.onCreateTrackMenu(menu, position);
			addPlaybackEntries(menu, position);
		}
	}
}
