/*
 * Shows the list of recently played songs. Each onResume starts a background thread that fetches
 * "History", turns every track into a Song, and swaps the result into the list behind
 * SongHistoryListAdapter on the UI thread. The activity saved in onAttach is used to post that
 * swap back to the UI thread.
 */
package com.calteto.m26dbb6705;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    /* Main view of fragment. */
    View v;

    /* Parent activity of fragment. */
    Activity activity;

    /* An array list to hold custom song objects that correspond to the songs in the JSON. */
    ArrayList<Song> songs = new ArrayList<>();

    /* A list adapter that will handle the display of song objects. */
    SongHistoryListAdapter songHistoryListAdapter;

    /**
     * activity is set only when the attached context is an Activity; getHistory posts its result
     * through it.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;

    }



    /**
     * The history is fetched again on every resume, so returning to this screen shows the latest
     * tracks.
     */
    @Override
    public void onResume()
    {
        Log.d("RESUMING","RESUMING");
        getHistory();
        super.onResume();
    }

    /* Instantiates the list adapter and attaches it to the ListView. */
    private void initListView()
    {
        // The adapter is built over the songs field, which is only ever changed in place
        // afterwards, so clear, addAll and notifyDataSetChanged are enough to refresh it.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ((ListView) v.findViewById(R.id.lvMain)).setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {

            // The network fetch runs on a new thread each time, leaving the main thread free.
            new Thread() {
                @Override
                public void run() {
                    JSONObject res = APIManager.getDataFromServer("History");
                    ConfigSingleton config = ConfigSingleton.getInstance();
                    if (res != null) {
                        try {
                            JSONArray arr = res.getJSONArray("tracks");
                            // The tracks are read into a list of this fetch's own; the shown list
                            // changes only on the UI thread, with its refresh. A JSONException on
                            // any track leaves the shown list as it was.
                            final ArrayList<Song> fetched = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                String songArtist;
                                String songTitle;
                                JSONObject track = arr.getJSONObject(i);
                                // Example: "Artist - Song" gives artist "Artist" and title "Song";
                                // a title without " - " is used whole with an empty artist.
                                if (!track.getString("title").contains(" - ")) {
                                    songArtist = "";
                                    songTitle = track.getString("title");
                                } else {
                                    String[] title = track.getString("title").split(" - ");

                                    if (title.length == 0)
                                    {
                                        songTitle = ""; songArtist = "";
                                    }
                                    else if (title.length == 1)
                                    {
                                        songTitle = title[0]; songArtist = "";
                                    }
                                    else
                                    {
                                        songTitle = title[1]; songArtist = title[0];
                                    }
                                }

                                // Thumbnail URLs are read only for a live stream; otherwise the
                                // image URL is empty. bigImageUrl and time are always empty
                                // strings here.
                                if (config.getLive()) {

                                    fetched.add(new Song(songTitle, songArtist,
                                            track.getString("artwork_url"), "", ""));
                                }
                                else
                                {
                                    fetched.add(new Song(songTitle, songArtist,
                                            "", "", ""));
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songs.clear();
                                    songs.addAll(fetched);
                                    songHistoryListAdapter.notifyDataSetChanged();
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();


    }
}
