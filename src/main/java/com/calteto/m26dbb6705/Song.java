/*
 * Holds one song-history entry; the constructor order is title, artist, imageUrl, bigImageUrl,
 * time, which differs from the field order.
 */
package com.calteto.m26dbb6705;

public class Song {

    String title,artist,time,imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String imageUrl, String bigImageUrl,String time)
    {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }

}
