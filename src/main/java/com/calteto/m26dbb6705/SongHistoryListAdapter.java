/*
 * Turns each Song in the caller's list into a song_item row showing title, artist, time and an
 * image fetched by its URL. The adapter keeps a reference to that list rather than a copy, so
 * changes to it show on the next redraw.
 */
package com.calteto.m26dbb6705;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;

    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows its row index, not the song.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when no recycled row is offered. A reused row keeps its old texts until
        // they are overwritten below.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // When the position is past the end of the list, the row is returned without changes.
        if (position < getCount()) {
            Song song = getSong(position);

            if (song != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);

                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }

    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
