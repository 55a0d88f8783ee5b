/*
 * Robolectric tests of the drawing screen, run with native graphics so bitmaps hold real pixels
 * that can be read back. Helpers open the screen, drag a finger along a row, answer the latest
 * AlertDialog and swap in a page with one black line. The tests then read canvasBitmap pixels,
 * tool positions and the MediaStore rows that saving leaves, including on hosts that lack file
 * access or run Android 10.
 */
package com.valdelia.kidscitygame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest extends AppTest {

    private DrawingView openDrawing() {
        launch();
        tap(7);
        idle(300);
        // Id 7 opens the drawing screen; the 300 ms wait lets it lay out, so the view has a size
        // and a canvas.
        return activity.drawingView;
    }

    private void stroke(View view, float fromX, float toX, float y) {
        // One move is enough: the view draws a straight segment from the down point to the move
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The short idle lets work posted by the button run before the test looks.
        idle(20);
    }

    /** A page with one black line down its middle, in place of a picked page. */
    private int openLinedPage(DrawingView view) {
        // The page is the view's size, so canvas coordinates and view coordinates match.
        view.pageBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(view.pageBitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setStrokeWidth(4);
        int middle = view.getWidth() / 2;
        canvas.drawLine(middle, 0, middle, view.getHeight(), black);
        // Without this call the canvas would still hold the old page.
        view.preparePage();
        return middle;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void drawingPaintsChosenColoursOnPickedPages() {
        DrawingView view = openDrawing();
        // Tool 1, the brush, is selected at the start and raised to y 0.
        assertEquals(1, GameState.selectedTool);
        assertEquals(0f, activity.brushTool.getY(), 0);
        assertEquals(view.getWidth(), GameState.drawAreaWidth);

        // Position 6 of the palette is blue; the click also swaps the brush and pen pictures to
        // their blue versions.
        activity.colorList.findViewHolderForAdapterPosition(6).itemView.performClick();
        int blue = activity.getResources().getColor(R.color.blue);
        assertEquals(blue, GameState.currentColor);
        assertEquals(R.drawable.brush_blue, pictureOf(activity.brushTool));
        assertEquals(R.drawable.pen_blue, pictureOf(activity.penTool));
        stroke(view, 20, 80, 20);
        // (50, 20) lies on the stroke from x 20 to x 80.
        assertEquals(blue, view.canvasBitmap.getPixel(50, 20));

        tap(504);
        idle(300);
        assertEquals(0f, activity.penTool.getY(), 0);
        // Picking the pen with 504 lifts it to y 0 and drops the brush by toolOffset.
        assertEquals(activity.toolOffset, activity.brushTool.getY(), 0);

        tap(507);
        // The neutral answer to the dialog opened by 507 clears the page back to white.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Color.WHITE, view.canvasBitmap.getPixel(50, 20));

        tap(509);
        idle(100);
        assertEquals(View.VISIBLE, activity.imageGrid.getVisibility());
        // 509 opens the page grid with one thumbnail per page, and Back returns to the drawing
        // screen instead of leaving it.
        assertEquals(GameState.drawingImages.length, activity.imageGrid.getChildCount());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.drawScreen.getVisibility());
        tap(509);
        idle(100);
        // Picking page 1 closes the grid, and the fresh canvas matches the page pixel for pixel.
        activity.imageGrid.performItemClick(activity.imageGrid.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, activity.drawScreen.getVisibility());
        assertEquals(View.GONE, activity.imageGrid.getVisibility());
        int[] page = pixels(view.pageBitmap);
        assertArrayEquals(page, pixels(view.canvasBitmap));
        assertTrue(Arrays.stream(page).anyMatch(pixel -> pixel == Color.BLACK));
        // The canvas takes the page's height, which here equals the draw area's height.
        assertEquals(GameState.drawAreaHeight, view.canvasBitmap.getHeight());
    }

    @Test
    public void fillStopsAtThePagesLines() {
        DrawingView view = openDrawing();
        int middle = openLinedPage(view);
        tap(502);
        // A fill acts on the down event alone. Starting left of the line, the starting green
        // reaches the bottom row on that side.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        int green = activity.getResources().getColor(R.color.green);
        assertEquals(green, view.canvasBitmap.getPixel(10, view.getHeight() - 1));
        // The line stays black and the right half stays white, so the flood did not cross the
        // line.
        assertEquals(Color.BLACK, view.canvasBitmap.getPixel(middle, 10));
        assertEquals(Color.WHITE, view.canvasBitmap.getPixel(middle + 10, 10));
    }

    @Test
    public void eraserRubsOutPaintButNotThePage() {
        DrawingView view = openDrawing();
        int middle = openLinedPage(view);
        // The stroke crosses the line at y 50 and paints over it.
        stroke(view, middle - 20, middle + 20, 50);
        assertEquals(GameState.currentColor, view.canvasBitmap.getPixel(middle, 50));
        tap(505);
        stroke(view, middle - 20, middle + 20, 50);
        // The eraser brings back the black line under the paint, and white beside it.
        assertEquals(Color.BLACK, view.canvasBitmap.getPixel(middle, 50));
        assertEquals(Color.WHITE, view.canvasBitmap.getPixel(middle - 15, 50));
    }

    @Test
    public void saveStoresTheDrawingInThePictures() throws Exception {
        // Gives the host an external storage folder for MediaStore to write to.
        ShadowEnvironment.addExternalDir("external");
        DrawingView view = openDrawing();
        stroke(view, 20, 80, 20);
        tap(508);
        // The positive answer saves: exactly one row titled "drawing" must exist, holding a JPEG
        // as wide as the view.
        answer(AlertDialog.BUTTON_POSITIVE);
        Uri pictures = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long id;
        try (Cursor cursor = activity.getContentResolver().query(pictures, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("drawing", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)));
            id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(pictures, id))) {
            assertEquals(view.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void saveWithoutAccessOpensTheSettingsInstead() {
        ShadowEnvironment.addExternalDir("external");
        DrawingView view = openDrawing();
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With all-files access denied, saving opens the settings screen and stores nothing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(508);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }

        stroke(view, 20, 80, 20);
        tap(507);
        // The positive answer to the dialog opened by 507 leaves the painting in place.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(GameState.currentColor, view.canvasBitmap.getPixel(50, 20));
    }

    @Test
    public void saveOnAndroid10AsksForTheWritePermission() {
        openDrawing();
        int hostSdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Q only for the save, and restored in finally so later tests see the
        // host's level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            tap(508);
            answer(AlertDialog.BUTTON_POSITIVE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", hostSdk);
        }
        // On Android 10, saving asks for the write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
