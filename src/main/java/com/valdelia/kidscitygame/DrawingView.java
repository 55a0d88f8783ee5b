/*
 * Paints on a bitmap the size of the picked page, or of the view when no page is picked, and shows
 * that bitmap. A touch draws a round-capped line from the last point, rubs out by painting the
 * page back through a shader, or, with tool 0, flood-fills on the first touch. Every result goes
 * into canvasBitmap through drawCanvas, which stays null until the view has a size. Tool, colour
 * and widths are read from GameState on each touch.
 */
package com.valdelia.kidscitygame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;

/**
 * The colouring canvas. pageBitmap is the colouring page; canvasBitmap is the page with what the
 * child painted on it.
 */
public class DrawingView extends View {
    public Bitmap pageBitmap;
    public Bitmap canvasBitmap;
    private Canvas drawCanvas;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The previous touch point, so each move draws a segment that joins on from the last one.
     */
    private float lastX, lastY;

    public DrawingView(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        GameState.drawAreaWidth = w;
        GameState.drawAreaHeight = h;
        // A new size rebuilds the canvas, so anything painted before is lost.
        preparePage();
    }

    /** Builds canvasBitmap at the page's size, or the view's when no page was picked, with the page on it. */
    public void preparePage() {
        int width = pageBitmap != null ? pageBitmap.getWidth() : getWidth();
        int height = pageBitmap != null ? pageBitmap.getHeight() : getHeight();
        // Before layout the view is 0×0 and no page is set, so nothing is built and touches are
        // ignored until onSizeChanged.
        if (width <= 0 || height <= 0) return;
        canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        clearPage();
    }

    /** Brings back the bare page, or white when no page was picked. */
    public void clearPage() {
        if (drawCanvas == null) return;
        // White goes down first so transparent parts of the page show as white, and the fill then
        // sees one colour there.
        drawCanvas.drawColor(Color.WHITE);
        if (pageBitmap != null) drawCanvas.drawBitmap(pageBitmap, 0, 0, null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasBitmap != null) canvas.drawBitmap(canvasBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawCanvas == null) return false;
        float x = event.getX();
        float y = event.getY();
        if (GameState.selectedTool == 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) fill((int) x, (int) y);
            return true;
        }
        // On the first touch the segment starts and ends at the same point, so the round cap draws
        // a dot.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
        }
        if (GameState.eraserMode) {
            // The eraser paints the page itself back, or white where there is no page.
            strokePaint.setStrokeWidth(GameState.eraserRadius * 2);
            strokePaint.setColor(Color.WHITE);
            // The canvas is the page's size and the page sits at 0,0, so the shader puts each page
            // pixel back in its own place.
            strokePaint.setShader(pageBitmap == null ? null
                    : new BitmapShader(pageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            strokePaint.setStrokeWidth(GameState.strokeWidth);
            strokePaint.setColor(GameState.currentColor);
            strokePaint.setShader(null);
        }
        drawCanvas.drawLine(lastX, lastY, x, y, strokePaint);
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Floods the area of the touched pixel's colour with currentColor; the page's lines bound it. */
    private void fill(int x, int y) {
        int width = canvasBitmap.getWidth();
        int height = canvasBitmap.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        int[] pixels = new int[width * height];
        canvasBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only pixels of exactly this colour are filled, so the page's lines and the anti-aliased
        // edges of strokes stop the flood.
        int target = pixels[y * width + x];
        int color = GameState.currentColor;
        if (target == color) return;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * width + x);
        // Pixels are recoloured as they are queued, so none is queued twice and the loop ends.
        pixels[y * width + x] = color;
        while (!queue.isEmpty()) {
            int p = queue.poll();
            int px = p % width;
            // Left and right become -1 at a row's edge so a fill does not wrap onto the next row,
            // while up and down fall outside the array at the top and bottom. With width 100, p =
            // 250 has px 50 and neighbours 249, 251, 150 and 350.
            int[] neighbours = {px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1, p - width, p + width};
            for (int n : neighbours) {
                if (n >= 0 && n < pixels.length && pixels[n] == target) {
                    pixels[n] = color;
                    queue.add(n);
                }
            }
        }
        canvasBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        invalidate();
    }
}
