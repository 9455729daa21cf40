/*
 * Builds a set of horizontal dot rows, each row a LinearLayout of dot ImageViews in which exactly
 * one dot is drawn in the tint color and the rest in gray. The two dot bitmaps are drawn once and
 * kept in static fields, so every later row reuses them. Dot views and bitmaps share one 20dp
 * size, computed from the display metrics.
 */
package com.velrovia.apps.android.conference.lib.ui.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.mlc.R;

/**
 * Factory class for rows of tiny dot widgets
 */
public class DotRowFactory {
    /**
     * Created lazily on first use and never redrawn, so the tint and density of the first Context
     * used stay in effect for every later call.
     */
    private static Bitmap checkedDot;
    private static Bitmap uncheckedDot;

    /**
     * Returns rowLength rows of rowLength dots each, and row i checks dot i. For rowLength 3: row
     * 0 is checked-gray-gray, row 1 gray-checked-gray, row 2 gray-gray-checked. A rowLength of 0
     * returns an empty array.
     */
    public static View[] createDotRow(Context context, int rowLength) {
        View[] dotRow = new View[rowLength];
        // create initial dots
        for (int row=0; row<rowLength; row++) {
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            LinearLayout rowLayout = new LinearLayout( context );
            rowLayout.setLayoutParams( rowParams );
            rowLayout.setBackgroundColor( context.getResources().getColor( android.R.color.transparent ) );
            for (int col=0; col<rowLength; col++) {
                View dot;
                if (col==row) {
                    dot = createCheckedDot(context);
                } else {
                    dot = createUncheckedDot(context);
                }
                rowLayout.addView( dot, col );
            }
            dotRow[row] = rowLayout;
        }
        return dotRow;
    }

    private static View createCheckedDot(Context context) {
        ImageView checked = createDotView(context);
        if (checkedDot==null) {
            checkedDot = createDotBitmap( context, ConfAppPlistReader.getTintColor(context.getResources()) );
        }
        checked.setImageBitmap( checkedDot );
        checked.setBackgroundColor( context.getResources().getColor( android.R.color.transparent ) );
        return checked;
    }

    private static View createUncheckedDot(Context context) {
        if (uncheckedDot==null) {
            uncheckedDot = createDotBitmap( context, context.getResources().getColor( R.color.gray ) );
        }
        ImageView dotView = createDotView(context);
        dotView.setImageBitmap( uncheckedDot );
        dotView.setBackgroundColor( context.getResources().getColor( android.R.color.transparent ) );
        return dotView;
    }

    private static Bitmap createDotBitmap(Context context, int color) {
        int dotSize = getDotSize(context);
        Bitmap dotBitmap = Bitmap.createBitmap( dotSize, dotSize, Bitmap.Config.ARGB_8888 );
        drawDot( color, dotSize, dotBitmap );
        return dotBitmap;
    }

    /**
     * The radius parameter receives the full dot size, so halving it gives a circle that fills the
     * bitmap: a 40px bitmap gets a 20px circle centered at (20, 20).
     */
    private static void drawDot(int color, int radius, Bitmap dotBitmap) {
        Canvas canvas = new Canvas( dotBitmap );
        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setColor( color );
        canvas.drawCircle( dotBitmap.getWidth() / 2, dotBitmap.getHeight() / 2, radius / 2, paint );
    }

    private static ImageView createDotView(Context context) {
        ImageView dotView = new ImageView( context );
        // Five dp of padding on every side inside the 20dp square leaves a 10dp area for the dot
        // image.
        final int padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics() );
        dotView.setPadding( padding, padding, padding, padding );
        dotView.setLayoutParams( new ViewGroup.LayoutParams( getDotSize( context ), getDotSize( context ) ) );
        return dotView;
    }

    private static int getDotSize( Context context ) {
        // Converts 20dp to whole pixels, truncating the fraction; at density 1.5 this gives 30.
        return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics() );
    }

}
