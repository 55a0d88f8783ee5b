/*
 * Feeds the page picker grid: one thumbnail per resource id in GameState.drawingImages, with the
 * id as the item and the position as the item id.
 */
package com.valdelia.kidscitygame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * The thumbnails of the colouring pages in GameState.drawingImages.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final MainActivity activity;

    public ImageGridAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return GameState.drawingImages.length;
    }

    @Override
    public Object getItem(int position) {
        return GameState.drawingImages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView thumbnail = (ImageView) convertView;
        if (thumbnail == null) {
            // Two thumbnails a row, in the pages' 3:4 shape.
            int width = GameState.screenWidth * 2 / 5;
            thumbnail = new ImageView(activity);
            thumbnail.setLayoutParams(new AbsListView.LayoutParams(width, width * 4 / 3));
        }
        // This also runs on reused views, so Glide replaces the picture the view showed before.
        Glide.with(activity).load(GameState.drawingImages[position]).into(thumbnail);
        return thumbnail;
    }
}
