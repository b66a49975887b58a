/*
 * Lists the rows of a cursor over the videos table, binding title, description, a formatted
 * publish date and a thumbnail loaded by Glide for each position. The cursor arrives through
 * changeCursor and is only read here, though binding moves its position. Each holder keeps the
 * video id of the row it last showed, and a tap builds a view intent from the watch prefix plus
 * that id, leaving it to the system to choose what opens it.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mivorio.dev137436.app256767.FeedContract.VideosTable;

import java.text.DateFormat;
import java.util.Date;

/**
 * The rows of the channel's videos, from the loader's cursor: title, date, description and
 * thumbnail. A tap opens the video's page.
 */
public class VideoCursorAdapter extends RecyclerView.Adapter<VideoCursorAdapter.ViewHolder> {
	/**
	 * Prefix of the page a tap opens; the row's video id is appended to it exactly as stored.
	 */
	private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

	private final Context context;
	private Cursor cursor;

	public VideoCursorAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Shows the rows of the new cursor. The loader that delivered the old one closes it.
	 */
	public void changeCursor(Cursor newCursor) {
		cursor = newCursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Before the loader delivers a cursor there are no rows.
		return (cursor == null) ? 0 : cursor.getCount();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_video_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Binding moves the shared cursor, so the column reads below must follow this call, and
		// nothing may rely on the cursor's position between binds.
		cursor.moveToPosition(position);
		// Kept on the holder because the click handler runs later, when the cursor may point at
		// another row.
		holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.VIDEO_ID));
		holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.TITLE)));
		holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.DESCRIPTION)));

		String pubdate = cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.PUBDATE));
		// A missing or unparsable date sets empty text, which also clears any date a recycled row
		// was showing.
		Date date = (pubdate != null) ? FeedDates.parseDate(pubdate) : null;
		// MEDIUM gives the middle-length date form of the device's locale.
		holder.date.setText((date != null) ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "");

		String thumb = cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.THUMB));
		// A new load into the same ImageView replaces the request a recycled row had started, so
		// an old thumbnail does not land on a new row.
		Glide.with(context).load(thumb).into(holder.thumbnail);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;
		final TextView date;
		final TextView description;
		final ImageView thumbnail;
		String videoId;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.video_title);
			date = (TextView) itemView.findViewById(R.id.video_date);
			description = (TextView) itemView.findViewById(R.id.video_description);
			thumbnail = (ImageView) itemView.findViewById(R.id.video_thumbnail);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WATCH_URL + videoId)));
		}
	}
}
