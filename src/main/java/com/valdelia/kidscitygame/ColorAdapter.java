/*
 * Shows GameState's palette as square image buttons in a RecyclerView and keeps one of them
 * selected. A tap sets GameState.currentColor, passes the colour resource to the activity's brush,
 * and rebinds the old and new buttons so the tick moves. The index in selected is the only state,
 * and it lives only in this adapter.
 */
package com.valdelia.kidscitygame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The palette: a row of colour buttons as high as the colour bar. A tap picks that colour and
 * marks its button with the tick.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ButtonHolder> {
    private final MainActivity activity;
    private final ArrayList<ColorItem> colorItems;
    /**
     * Adapter position of the ticked button; every bind compares its own position against it.
     */
    private int selected;

    public ColorAdapter(MainActivity activity, ArrayList<ColorItem> colorItems) {
        this.activity = activity;
        this.colorItems = colorItems;
        // The starting colour is the first one, green.
        selected = 0;
    }

    static class ButtonHolder extends RecyclerView.ViewHolder {
        final ImageView button;

        ButtonHolder(ImageView button) {
            super(button);
            this.button = button;
        }
    }

    @Override
    public ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView button = new ImageView(activity);
        int size = GameState.colorBarHeight;
        button.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // A sixth of the side on each edge: with a 60 px bar, the tick fills the middle 40 px.
        button.setPadding(size / 6, size / 6, size / 6, size / 6);
        return new ButtonHolder(button);
    }

    @Override
    public void onBindViewHolder(final ButtonHolder holder, int position) {
        ColorItem colorItem = colorItems.get(position);
        holder.button.setBackgroundDrawable(colorItem.drawable);
        holder.button.setImageBitmap(position == selected ? activity.tickBitmap : null);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time rather than taken from the bound position, because a holder is
                // rebound to other rows as it is reused.
                int position = holder.getAdapterPosition();
                ColorItem colorItem = colorItems.get(position);
                GameState.currentColor = activity.getResources().getColor(colorItem.colorRes);
                activity.applyBrushColor(colorItem.colorRes);
                // Both rows rebind so the tick leaves the old button. When the same button is
                // tapped twice, both calls refresh that one row.
                int previous = selected;
                selected = position;
                notifyItemChanged(previous);
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colorItems.size();
    }
}
