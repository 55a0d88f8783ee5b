package com.valdelia.kidscitygame;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Deals one level of the memory-pairs game on gameGrid and plays it: pairs of pictures, shuffled
 * and face down. A card that is up holds its item as its tag.
 */
public class PageLoader {
    // The grid of each level after the first, columns by rows; the last one repeats. Columns never
    // outnumber rows, so resizeGameGrid keeps the grid within the screen width.
    static final int[][] nextGrids = {{2, 3}, {3, 4}, {4, 4}, {4, 5}};
    /**
     * How long, in ms, a mismatched pair stays face up.
     */
    static final long turnBackDelay = 1000L;
    static final long nextLevelDelay = 2000L;

    private final MainActivity activity;
    private ImageView firstCard;
    private int cardsUp;
    private boolean turningBack;

    public PageLoader(MainActivity activity) {
        this.activity = activity;
    }

    public void start() {
        GameState.level++;
        activity.resizeGameGrid();
        activity.updateLevelLabel();
        // The pictures come from all three sets. A level needs cards / 2 different items, for
        // example 10 for 4×5, or items.get throws.
        ArrayList<CityItem> items = new ArrayList<>(GameState.cityItems);
        items.addAll(GameState.vehicleItems);
        items.addAll(GameState.occupationItems);
        Collections.shuffle(items, activity.random);
        int cards = GameState.gridColumns * GameState.gridRows;
        GameState.gridItems.clear();
        // Each item is added twice to form a pair. The card count must be even, or the last card
        // has no item.
        for (int i = 0; i < cards / 2; i++) {
            GameState.gridItems.add(items.get(i));
            GameState.gridItems.add(items.get(i));
        }
        Collections.shuffle(GameState.gridItems, activity.random);

        GridLayout grid = activity.gameGrid;
        grid.removeAllViews();
        grid.setColumnCount(GameState.gridColumns);
        grid.setRowCount(GameState.gridRows);
        // The cells are square: the grid is gridSize high and as wide as its columns need.
        int cellSize = GameState.gridSize / GameState.gridRows;
        for (int i = 0; i < cards; i++) {
            final int index = i;
            ImageView card = new ImageView(activity);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cellSize;
            lp.height = cellSize;
            card.setLayoutParams(lp);
            card.setPadding(cellSize / 20, cellSize / 20, cellSize / 20, cellSize / 20);
            Glide.with(activity).load(R.drawable.card_back).into(card);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up by index when the tap happens.
                    turnUp((ImageView) view, GameState.gridItems.get(index));
                }
            });
            grid.addView(card);
        }
    }

    private void turnUp(final ImageView card, CityItem cityItem) {
        // Taps are ignored while a mismatched pair is turning back, and on cards that are already
        // up.
        if (turningBack || card.getTag() != null) return;
        card.setTag(cityItem);
        Glide.with(activity).load(cityItem.imageRes).into(card);
        playSound(GameState.soundMemoryFlip);
        if (firstCard == null) {
            firstCard = card;
            return;
        }
        final ImageView otherCard = firstCard;
        firstCard = null;
        // The match is by identity. Both cards of a pair hold the same CityItem object, because
        // the same item was added twice.
        if (otherCard.getTag() != cityItem) {
            // Both cards turn back after a moment, and no card turns up meanwhile.
            turningBack = true;
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    turnDown(card);
                    turnDown(otherCard);
                    turningBack = false;
                }
            }, turnBackDelay);
            return;
        }
        // cardsUp counts the matched cards. The level is won when it reaches the number of cards.
        cardsUp += 2;
        if (cardsUp < GameState.gridItems.size()) {
            playSound(GameState.soundMemoryCorrect);
            return;
        }
        playSound(GameState.soundMemorySuccess);
        activity.showMemoryDialog();
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.hideMemoryDialog();
                // level is still the finished level here. After level 1, index 0 gives 2×3; from
                // level 4 on, the last grid, 4×5, is used.
                int[] grid = nextGrids[Math.min(GameState.level, nextGrids.length) - 1];
                GameState.gridColumns = grid[0];
                GameState.gridRows = grid[1];
                // A new loader starts with no first card, no matched cards and no pending turn
                // back.
                new PageLoader(activity).start();
            }
        }, nextLevelDelay);
    }

    private void turnDown(ImageView card) {
        card.setTag(null);
        Glide.with(activity).load(R.drawable.card_back).into(card);
    }

    private void playSound(int soundId) {
        // When muted, nothing is played and streamId keeps its last value.
        if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }
}
