/*
 * Keeps whiteboard shapes as paths keyed by segment id, plus an optional matrix per id, and paints
 * them all on each draw pass. Freehand segments grow point by point through lineTo, while drawRect
 * and drawOval replace a segment outright with a shape whose fill and stroke paints come from a
 * PaintFactory. Both maps are concurrent, each path is locked while it is changed or copied, and
 * postInvalidate asks the UI thread to redraw. onDraw scales stored coordinates by half the view
 * size around its centre, so stored values from -1 to 1 span the whole view.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mivilin.rescuesdk.internal.streaming.whiteboard2.DrawingCanvas;
import com.mivilin.rescuesdk.internal.utils.Scalable;
import com.mivilin.rescuesdk.internal.utils.ViewScaler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedWhiteBoardAndDrawingCanvasView extends View implements AdvancedWhiteBoard, DrawingCanvas, Scalable {

    /**
     * Segment id to its path and paints; a ConcurrentHashMap, so writes from other threads do not
     * break the iteration in onDraw.
     */
    private final Map<Integer, StyledPath> pathMap = new ConcurrentHashMap<>();
    /**
     * Optional matrix per segment, applied before the canvas scale; segments with no entry are
     * drawn untransformed, and an entry may be stored before its path exists.
     */
    private final Map<Integer, Matrix> transformMap = new ConcurrentHashMap<>();
    /**
     * Scratch objects reused by every onDraw pass so drawing allocates nothing per segment.
     */
    private final Matrix tempScaleToCanvas = new Matrix();
    private final Path tempPath = new Path();
    private final ViewScaler scaler;
    private final Paint drawingPaint;
    /**
     * Builds the paints for drawRect and drawOval; the default one is set up with display metrics
     * in each constructor.
     */
    private PaintFactory paintFactory = new PaintFactoryImpl();

    public AdvancedWhiteBoardAndDrawingCanvasView(Context context) {
        super(context);
        scaler = ViewScaler.forClass(this);
        DefaultWhiteboardParams params = new DefaultWhiteboardParams(getContext());
        drawingPaint = params.getDrawingPaint();
        paintFactory.setup(context.getResources().getDisplayMetrics());
    }

    public AdvancedWhiteBoardAndDrawingCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = ViewScaler.forClass(this);
        DefaultWhiteboardParams params = new DefaultWhiteboardParams(getContext());
        drawingPaint = params.getDrawingPaint();
        paintFactory.setup(context.getResources().getDisplayMetrics());
    }

    public AdvancedWhiteBoardAndDrawingCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaler = ViewScaler.forClass(this);
        DefaultWhiteboardParams params = new DefaultWhiteboardParams(getContext());
        drawingPaint = params.getDrawingPaint();
        paintFactory.setup(context.getResources().getDisplayMetrics());
    }

    @Override
    public void lineTo(int segmentId, float x, float y) {
        // The first point of a new segment only moves the pen and triggers no redraw; each later
        // point adds a line and moves the pen there, so points (0,0) then (0.5,0) for one id store
        // a single line.
        StyledPath existingPath = pathMap.get(segmentId);
        if (existingPath != null) {
            // Locked because onDraw copies this same path under its lock, so it never sees a
            // half-updated path.
            synchronized (existingPath) {
                existingPath.lineTo(x, y);
                existingPath.moveTo(x, y);
            }
            pathMap.put(segmentId, existingPath);
            postInvalidate();
        } else {
            Path path = new Path();
            path.moveTo(x, y);
            // The default red drawing paint takes the fill slot and a plain new Paint the stroke
            // slot.
            pathMap.put(segmentId, new StyledPath(path, drawingPaint, new Paint()));
        }
    }

    @Override
    public void remove(int segmentId) {
        // Dropping the matrix too means a reused id starts untransformed.
        pathMap.remove(segmentId);
        transformMap.remove(segmentId);
        postInvalidate();
    }

    @Override
    public void transform(WhiteBoardSegmentTransformation transformation) {
        // Replaces any earlier matrix for the segment instead of composing with it.
        Matrix matrix = new Matrix();
        matrix.setValues(transformation.getMatrixValues());
        transformMap.put(transformation.getSegmentId(), matrix);
        postInvalidate();
    }

    @Override
    public void clear() {
        pathMap.clear();
        transformMap.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        tempScaleToCanvas.reset();
        int width = getWidth();
        int height = getHeight();
        // Integer division, so an odd size loses the half pixel: a width of 801 gives 400.
        float horizontalCenter = width / 2;
        float verticalCenter = height / 2;
        canvas.translate(horizontalCenter, verticalCenter);

        // With an 800x600 view the canvas is shifted by (400,300) and points scaled by (400,300),
        // so (-1,-1) lands at (0,0) and (1,1) at (800,600).
        tempScaleToCanvas.setScale(horizontalCenter, verticalCenter);

        for (Map.Entry<Integer, StyledPath> entry : pathMap.entrySet()) {
            tempPath.reset();

            StyledPath storedPath = entry.getValue();
            Matrix matrix = transformMap.get(entry.getKey());
            // The path is copied into tempPath under its lock; drawing then uses the copy outside
            // the lock.
            synchronized (storedPath) {
                if (matrix != null) {
                    // The segment matrix is applied first, in stored units, and the canvas scale
                    // second, so a matrix translation of 0.5 moves the shape a quarter of the view
                    // width.
                    storedPath.transform(matrix, tempPath);
                    tempPath.transform(tempScaleToCanvas);
                } else {
                    storedPath.transform(tempScaleToCanvas, tempPath);
                }
            }
            // Joins the last point back to the first, so freehand segments are drawn as closed
            // shapes.
            tempPath.close();
            // Fill is painted before stroke so the outline sits on top.
            canvas.drawPath(tempPath, storedPath.fillPaint);
            canvas.drawPath(tempPath, storedPath.strokePaint);
        }

    }

    @Override
    public void drawRect(int segmentId, float left, float top, float right, float bottom, float strokeWidth, int strokeColor, int fillColor) {
        Paint fillPaint = paintFactory.fillPaint(fillColor);
        Paint strokePaint = paintFactory.strokePaint(strokeColor, strokeWidth);

        Path path = new Path();
        path.addRect(left, top, right, bottom, Path.Direction.CCW);

        pathMap.put(segmentId, new StyledPath(path, fillPaint, strokePaint));
        postInvalidate();
    }

    @Override
    public void drawOval(int segmentId, float left, float top, float right, float bottom, float strokeWidth, int strokeColor, int fillColor) {
        Paint fillPaint = paintFactory.fillPaint(fillColor);
        Paint strokePaint = paintFactory.strokePaint(strokeColor, strokeWidth);

        Path path = new Path();
        path.addOval(new RectF(left, top, right, bottom), Path.Direction.CCW);

        pathMap.put(segmentId, new StyledPath(path, fillPaint, strokePaint));
        postInvalidate();
    }

    @Override
    public void removeDrawing(int segmentId) {
        pathMap.remove(segmentId);
        transformMap.remove(segmentId);
        postInvalidate();
    }

    @Override
    public void transform(int segmentId, float[] matrixValues) {
        Matrix matrix = new Matrix();
        matrix.setValues(matrixValues);
        transformMap.put(segmentId, matrix);
        postInvalidate();
    }

    /**
     * Shapes already stored keep their paints; only later drawRect and drawOval calls use the new
     * factory.
     */
    public void setPaintFactory(PaintFactory paintFactory) {
        this.paintFactory = paintFactory;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaler.onViewSizeChanged();
    }

    @Override
    public ViewScaler scaler() {
        return scaler;
    }

}
