package com.norvira.savemysnapsplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Finger drawing over the editors. Each stroke is one or more (Path, Paint) segments: normal mode
 * draws a stroke in one colour, rainbow mode turns the hue along the stroke, and bumblebee and
 * christmas modes stripe it yellow/black and red/green. Undo removes the last whole stroke.
 * A touch while the caption is being edited only ends the editing; an empty caption is then
 * removed through the listener.
 */
public class DrawingView extends View {

    private static final int MODE_NORMAL = 0;
    private static final int MODE_RAINBOW = 1;
    private static final int MODE_BUMBLEBEE = 2;
    private static final int MODE_CHRISTMAS = 3;

    private EditTextBackEvent caption;
    private RelativeLayout container;
    private DrawViewCaptionListener captionListener;

    private ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();
    // index in paths of the first segment of each stroke
    private ArrayList<Integer> strokeStarts = new ArrayList<Integer>();

    private Path mPath;
    private int color = Color.RED;
    private int mode = MODE_NORMAL;
    private int segmentCount = 0;
    private float hue = 0;
    private float lastX, lastY, segmentLength;
    private boolean ignoreTouch = false;

    private float strokeWidth;
    private float stripeLength;

    public DrawingView(Context context, EditTextBackEvent caption, RelativeLayout container) {
        super(context);
        this.caption = caption;
        this.container = container;
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 6 * density;
        stripeLength = 16 * density;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setDrawViewCaptionListener(DrawViewCaptionListener listener) {
        this.captionListener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void enableNormalMode() {
        mode = MODE_NORMAL;
    }

    public void enableRainbowMode() {
        mode = MODE_RAINBOW;
    }

    public void enableBumbleBeeMode() {
        mode = MODE_BUMBLEBEE;
    }

    public void enableChristmasMode() {
        mode = MODE_CHRISTMAS;
    }

    /**
     * Removes the last stroke, or tells the user there is nothing to undo.
     */
    public void onClickUndo() {
        if (strokeStarts.isEmpty()) {
            Toast.makeText(getContext(), R.string.undo_nothing, Toast.LENGTH_SHORT).show();
            return;
        }
        int start = strokeStarts.remove(strokeStarts.size() - 1);
        while (paths.size() > start) {
            paths.remove(paths.size() - 1);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Pair<Path, Paint> p : paths) {
            canvas.drawPath(p.first, p.second);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                ignoreTouch = caption.hasFocus();
                if (ignoreTouch) {
                    stopCaptionEditing();
                    break;
                }
                strokeStarts.add(paths.size());
                segmentCount = 0;
                startSegment(x, y);
                // a tap without a move still leaves a dot
                mPath.lineTo(x + 0.1f, y);
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (ignoreTouch || mPath == null) {
                    break;
                }
                mPath.lineTo(x, y);
                segmentLength += Math.hypot(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                // the effect modes change colour every few pixels along the stroke
                float step = mode == MODE_RAINBOW ? stripeLength / 4 : stripeLength;
                if (mode != MODE_NORMAL && segmentLength >= step) {
                    startSegment(x, y);
                }
                break;
        }
        invalidate();
        return true;
    }

    private void startSegment(float x, float y) {
        mPath = new Path();
        mPath.moveTo(x, y);
        lastX = x;
        lastY = y;
        segmentLength = 0;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(segmentColor());
        segmentCount++;

        paths.add(new Pair<Path, Paint>(mPath, paint));
    }

    private int segmentColor() {
        switch (mode) {
            case MODE_RAINBOW:
                hue = (hue + 10) % 360;
                return Color.HSVToColor(new float[]{hue, 1f, 1f});
            case MODE_BUMBLEBEE:
                return segmentCount % 2 == 0 ? Color.YELLOW : Color.BLACK;
            case MODE_CHRISTMAS:
                return segmentCount % 2 == 0 ? Color.RED : Color.GREEN;
            default:
                return color;
        }
    }

    /**
     * Hides the keyboard and takes focus off the caption; an empty caption is removed.
     */
    private void stopCaptionEditing() {
        InputMethodManager inputmgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmgr.hideSoftInputFromWindow(caption.getWindowToken(), 0);
        caption.clearFocus();
        caption.setCursorVisible(false);
        container.requestFocus();
        if (caption.getText().toString().length() == 0 && captionListener != null) {
            captionListener.onDoRemoveCaption();
        }
    }

}
