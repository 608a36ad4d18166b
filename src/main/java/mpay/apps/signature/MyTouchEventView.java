/*
 * Collects finger strokes into one path that the view owns and redraws. Each touch callback
 * extends the path and calls invalidate(), and onDraw then paints the whole path with the stroke
 * paint. Subclasses reach both through the protected fields, so they can clear or export the same
 * drawing.
 */
package mpay.apps.signature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view the user draws on with a finger: each touch stroke is added to one path, drawn in black.
 */
public class MyTouchEventView extends View {

    protected final Paint paint = new Paint();
    protected final Path path = new Path();

    public MyTouchEventView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // A segment a tenth of a pixel long, so a tap with no movement still leaves a
                // round dot under the round cap.
                path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Other actions, such as a cancel, are not consumed and leave the path as it is.
                return false;
        }
        invalidate();
        return true;
    }
}
