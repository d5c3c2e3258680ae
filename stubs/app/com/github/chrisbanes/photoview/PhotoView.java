// Stand-in for com.github.chrisbanes.photoview.PhotoView of the PhotoView 2.x library (not served here):
// an ImageView that shows the whole picture; the app calls only ImageView members on it
// (setOnClickListener, and Glide loads into it).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
