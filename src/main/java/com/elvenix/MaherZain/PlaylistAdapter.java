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
	private Playlist list;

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
		holder.title.setText(item == null ? "" : item.title);
		String description= item == null ? null : item.description;
		holder.description.setText(description);
		holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
		boolean current= list != null && list.isCurrentIndex(position);
		holder.itemView.setSelected(current);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
	}

	/**
	 * The cache and playback entries that the screens' onContextItemSelected handles, added after
	 * the screen's own entries: group = action, item id = row position.
	 */
	private void addPlaybackEntries(ContextMenu menu, int position)
	{
		AudioItem item= getItem(position);
		if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (item != null)
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		boolean current= list != null && list.isCurrentIndex(position);
		menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
		if (current)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		if (item != null)
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		ViewHolder(View row)
		{
			super(row);
			title= (TextView) row.findViewById(R.id.title);
			description= (TextView) row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			onSelect.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position= getAdapterPosition();
			onMenu.onCreateTrackMenu(menu, position);
			addPlaybackEntries(menu, position);
		}
	}
}
