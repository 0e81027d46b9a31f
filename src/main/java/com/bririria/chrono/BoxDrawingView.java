/*
 * Lets the user either drag out a rectangle or tap a series of points, and draws both on a canvas.
 * onTouchEvent updates the box or finger point being drawn on press and move. On lift it commits
 * the result and reports it through OnCustomEventListener. onDraw paints the committed points and
 * then whatever gesture is in progress. mMode picks box dragging (0) or point placing (1), Undo
 * and Clear edit the committed point list, and line and marker sizes step with the screen density
 * read once in the constructor.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Custom View for drawing a selection box or a series of points.
 */
public class BoxDrawingView extends View {

    public static final String TAG = "BoxDrawingView";

    /**
     * May stay null; every place that calls the listener checks it first.
     */
    OnCustomEventListener mListener;

    /**
     * Committed points in the order they were placed; onDraw, Undo and the mode 1 lift read it,
     * and Clear replaces it with an empty list.
     */
    private ArrayList<PointF> mPoints = new ArrayList<>();

    /**
     * Finger position while a mode 1 gesture is pressed; null otherwise, which hides the finger
     * marker and the line to it.
     */
    private PointF mCurrentPoint = null;

    /**
     * 0 drags a box and 1 places points; with any other value a touch sets up no box or point and
     * draws nothing new.
     */
    private int mMode = 0;

    /**
     * Box being dragged in mode 0; null between gestures.
     */
    private Box mCurrentBox = null;

    /**
     * densityDpi captured in the constructor; onDraw uses it to size crosses and circles.
     */
    private int mDensity = DisplayMetrics.DENSITY_DEFAULT;

    /**
     * Shared by every line, cross, circle and rectangle this view draws.
     */
    private Paint mBoxPaint;
    private Paint mBackgroundPaint;

    public BoxDrawingView(Context context) {
        this(context, null);
    }

    public BoxDrawingView(Context context, AttributeSet attr) {
        super(context, attr);

        DisplayMetrics outMetrics = new DisplayMetrics ();
        // The context must be an Activity; any other context fails this cast.
        final Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        int density = outMetrics.densityDpi;
        float strokeWidth = 10.0f;
        // Stroke width steps with density: 5 for low and medium, 10 for high, xhigh and tv, and 15
        // for xxhigh, 560 and xxxhigh; unlisted densities keep 10.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                strokeWidth = 5.0f;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                strokeWidth = 5.0f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                strokeWidth = 10.0f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                strokeWidth = 10.0f;
                break;
            case DisplayMetrics.DENSITY_TV:
                strokeWidth = 10.0f;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                strokeWidth = 15.0f;
                break;
            case DisplayMetrics.DENSITY_560:
                strokeWidth = 15.0f;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                strokeWidth = 15.0f;
                break;
        }

        mDensity = density;
        // Paint the boxes translucent red
        mBoxPaint = new Paint();
        mBoxPaint.setColor(0x99ff0000);
        mBoxPaint.setStrokeWidth(strokeWidth);

        // Paint the background off-white
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(0xfff8efe0);
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and passing null turns
     * reporting off.
     */
    public void setCustomEventListener(OnCustomEventListener eventListener) {
        mListener = eventListener;
    }

    /**
     * Paints the committed points first, then the box in progress and the finger marker over them.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Sizes follow the same density steps as the stroke: crossSize is 10 for low and medium,
        // 20 by default and 30 from xxhigh up. zeroBoxRadius always equals crossSize, so at xxhigh
        // crosses span 30, point circles have radius 30 and the finger marker has radius 60.
        float crossSize = 20.0f;
        float crossSizeHalf = crossSize/2f;
        float zeroBoxRadius = crossSizeHalf*2f;
        switch( mDensity ){
            case DisplayMetrics.DENSITY_LOW:
                crossSize = 10.0f;
                crossSizeHalf = crossSize/2f;
                zeroBoxRadius = crossSizeHalf*2f;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                crossSize = 10.0f;
                crossSizeHalf = crossSize/2f;
                zeroBoxRadius = crossSizeHalf*2f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                break;
            case DisplayMetrics.DENSITY_TV:
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                crossSize = 30.0f;
                crossSizeHalf = crossSize/2f;
                zeroBoxRadius = crossSizeHalf*2f;
                break;
            case DisplayMetrics.DENSITY_560:
                crossSize = 30.0f;
                crossSizeHalf = crossSize/2f;
                zeroBoxRadius = crossSizeHalf*2f;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                crossSize = 30.0f;
                crossSizeHalf = crossSize/2f;
                zeroBoxRadius = crossSizeHalf*2f;
                break;
        }

        // Copies the list so points can be reached by index.
        PointF pts[] = new PointF[mPoints.size()];
        pts = mPoints.toArray(pts);
        
        // Draw an X over a single drop
        if( pts.length == 1 ) {
            canvas.drawLine(
                    pts[0].x - crossSizeHalf, pts[0].y - crossSizeHalf,
                    pts[0].x + crossSizeHalf, pts[0].y + crossSizeHalf,
                    mBoxPaint);

            canvas.drawLine(
                    pts[0].x + crossSizeHalf, pts[0].y - crossSizeHalf,
                    pts[0].x - crossSizeHalf, pts[0].y + crossSizeHalf,
                    mBoxPaint);

            // The line from the single point to the finger appears only while exactly one point is
            // committed.
            if( mCurrentPoint != null ){
                canvas.drawLine(
                        pts[0].x, pts[0].y,
                        mCurrentPoint.x, mCurrentPoint.y,
                        mBoxPaint);
            }
        }
        
        // With two or more points, the first two get crosses and are joined by a line.
        if( pts.length >= 2 ) {
            canvas.drawLine(
                    pts[0].x - crossSizeHalf, pts[0].y - crossSizeHalf,
                    pts[0].x + crossSizeHalf, pts[0].y + crossSizeHalf,
                    mBoxPaint);

            canvas.drawLine(
                    pts[0].x + crossSizeHalf, pts[0].y - crossSizeHalf,
                    pts[0].x - crossSizeHalf, pts[0].y + crossSizeHalf,
                    mBoxPaint);
            canvas.drawLine(
                    pts[1].x - crossSizeHalf, pts[1].y - crossSizeHalf,
                    pts[1].x + crossSizeHalf, pts[1].y + crossSizeHalf,
                    mBoxPaint);

            canvas.drawLine(
                    pts[1].x + crossSizeHalf, pts[1].y - crossSizeHalf,
                    pts[1].x - crossSizeHalf, pts[1].y + crossSizeHalf,
                    mBoxPaint);

            canvas.drawLine(
                    pts[0].x, pts[0].y,
                    pts[1].x, pts[1].y,
                    mBoxPaint);
        }
        
        // Points from the third onward are drawn as circles of radius zeroBoxRadius.
        for( int i = 2 ; i < pts.length ; i++ ){
            canvas.drawCircle(
                    pts[i].x, pts[i].y, zeroBoxRadius, mBoxPaint);
        }
        
        if( mCurrentBox != null ){
            // Min and max put the corners in order whatever the drag direction: origin (100,50)
            // dragged to (40,80) gives left 40, top 50, right 100, bottom 80.
            float left = Math.min(
                    mCurrentBox.getOrigin().x, mCurrentBox.getCurrent().x);
            float right = Math.max(
                    mCurrentBox.getOrigin().x, mCurrentBox.getCurrent().x);
            float top = Math.min(
                    mCurrentBox.getOrigin().y, mCurrentBox.getCurrent().y);
            float bottom = Math.max(
                    mCurrentBox.getOrigin().y, mCurrentBox.getCurrent().y);

            canvas.drawRect(left, top, right, bottom, mBoxPaint);
        }
        
        // Drawn last, over everything else, at twice zeroBoxRadius.
        if( mCurrentPoint != null ){
            canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y,  zeroBoxRadius*2f, mBoxPaint);
        }
    }

    /**
     * Read on each touch event, so a change takes effect from the next event, even in the middle
     * of a gesture.
     */
    public void SetMode( int mode )
    {
        mMode = mode;
    }

    public void Undo()
    {
        // Assumes at least one point exists. The listener then gets the remaining points, oldest
        // first, and the view redraws.
        mPoints.remove( mPoints.size() - 1 );
        // Convert previous drops to their equivalent point(s).
        PointF pts[] = mPoints.toArray(new PointF[mPoints.size()]);
        if( mListener != null ) {
            mListener.onUndoEvent(pts);
        }

        invalidate();
    }

    public void Clear(){
        // Drops all committed points without calling the listener; a box or finger point still
        // being drawn is kept.
        mPoints = new ArrayList<>();
        invalidate();
    }

    /**
     * Returns true for every event, so the view keeps receiving the move and up events of a
     * gesture it started.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ){
        // A new PointF for each event, so a Box never shares its origin object with later drag
        // points.
        PointF current_pt = new PointF(event.getX(), event.getY());
        PointF pts[] = null;
        PointF save_origin = null;
        PointF save_current = null;

        // Handle state change of touch event
        switch( event.getAction() ){
            // Fires on every press, before any mode-specific state is set.
            case MotionEvent.ACTION_DOWN:
                // Signal user is about to draw.
                if( mListener != null ) {
                    mListener.onWillDrawEvent();
                }

                // Handle updating state of drawing or selector
                switch( mMode )
                {
                    case 0:
                        // Origin and current start equal, so lifting without moving reports a
                        // zero-size box.
                        mCurrentBox = new Box(current_pt);
                        break;
                    case 1:
                        mCurrentPoint = new PointF(current_pt.x, current_pt.y);
                        break;
                }

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // Update state of drawing or selector
                switch( mMode )
                {
                    case 0:
                        // Moves that arrive with no box started are ignored.
                        if( mCurrentBox != null ){
                            mCurrentBox.setCurrent(current_pt);
                        }
                        break;
                    case 1:
                        mCurrentPoint = new PointF(current_pt.x, current_pt.y);
                        break;
                }

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // Update and redraw the drawing or selector
                switch( mMode )
                {
                    // Reports the top-left and bottom-right corners rather than the raw origin and
                    // drag point.
                    case 0:
                        float left = Math.min(
                                mCurrentBox.getOrigin().x, mCurrentBox.getCurrent().x);
                        float right = Math.max(
                                mCurrentBox.getOrigin().x, mCurrentBox.getCurrent().x);
                        float top = Math.min(
                                mCurrentBox.getOrigin().y, mCurrentBox.getCurrent().y);
                        float bottom = Math.max(
                                mCurrentBox.getOrigin().y, mCurrentBox.getCurrent().y);
                        save_origin = new PointF( left, top );
                        save_current = new PointF( right, bottom );
                        break;
                    case 1:
                        // The committed point is where the finger lifts, which may differ from
                        // where it went down.
                        mPoints.add(new PointF(current_pt.x, current_pt.y));
                        break;
                }

                // Reset all of the selection/drawing state information
                mCurrentPoint = null;
                mCurrentBox = null;
                // Gesture state is cleared and a redraw queued before the listener runs, so the
                // listener sees the view already reset.
                invalidate();

                if( mListener != null ) {
                    switch (mMode) {
                        case 0:
                            pts = new PointF[2];
                            pts[0] = save_origin;
                            pts[1] = save_current;
                            break;
                        case 1:
                            // Convert previous drops to their equivalent point(s).
                            // Mode 1 reports every point placed so far, oldest first. In other
                            // modes pts stays null.
                            pts = mPoints.toArray(new PointF[mPoints.size()]);
                            break;
                    }

                    mListener.onDidDrawEvent(pts);
                }
                break;

            // A cancelled gesture is dropped: nothing is committed and onDidDrawEvent is not
            // called.
            case MotionEvent.ACTION_CANCEL:
                // Reset all of the selection/drawing state information
                mCurrentBox = null;
                mCurrentPoint = null;
                invalidate();
                break;
        }

        return true;
    }

    // Listener for drawing events
    public interface OnCustomEventListener {
        /**
         * Called on each finger lift, with two corners in mode 0 or all committed points in mode
         * 1.
         */
        public void onDidDrawEvent(PointF[] pts);
        /**
         * Called at each touch-down, before the view sets up the new gesture.
         */
        public void onWillDrawEvent();
        /**
         * Called after Undo with the points that remain, possibly none.
         */
        public void onUndoEvent(PointF[] pts);
    }
}
