/*
 * Replaces a menu item's icon with a 64x64 bitmap made by rendering the item's current icon plus a
 * numeric badge inside an off-screen FrameLayout. The constructor does all the work once: it
 * measures and lays out the views by hand at the bitmap size, attaches the badge, then copies the
 * layout's drawing cache into the bitmap and installs that bitmap as the item's icon.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.readystatesoftware.viewbadger.BadgeView;

public class CustomActionBarBadge {

    MenuItem mItem;
    public BadgeView mBadge;
    ImageView mImage;
    Context mContext;
    Activity activity;

    public CustomActionBarBadge(MenuItem item, int badgeNumber, Activity activity) {
        this.activity = activity;
        mItem = item;

        mContext = activity.getApplicationContext();
        final FrameLayout layout = new FrameLayout(mContext);
        // The drawing cache is what gets copied into the bitmap; without enabling it,
        // getDrawingCache would not build that snapshot.
        layout.setDrawingCacheEnabled(true);
        layout.setBackgroundColor(0xFF00FFFF);

        mImage = new ImageView(mContext);
        Drawable d = item.getIcon();
        mImage.setImageDrawable(d);
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // These views are never attached to a window, so they are measured and laid out explicitly
        // at exactly the canvas size, 64x64, to give the cache something to draw.
        layout.measure(MeasureSpec.makeMeasureSpec(canvas.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(canvas.getHeight(), MeasureSpec.EXACTLY));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        mImage.measure(MeasureSpec.makeMeasureSpec(canvas.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(canvas.getHeight(), MeasureSpec.EXACTLY));
        mImage.layout(0, 0, mImage.getMeasuredWidth(), mImage.getMeasuredHeight());

        layout.addView(mImage);

        mBadge = new BadgeView(mContext, mImage);
        setBadgeCount(badgeNumber);

        mBadge.show();

        Paint paint = new Paint();

        canvas.drawBitmap(layout.getDrawingCache(), 0, 0, paint);
        // The item keeps only this flattened bitmap, so later changes to mBadge do not reach the
        // icon unless a new instance is built.
        item.setIcon(new BitmapDrawable(activity.getResources(), bmp));
    }

    private void setBadgeCount(int count) {
        // Concatenating with an empty string gives the decimal text, for example 3 becomes "3" and
        // -1 becomes "-1".
        mBadge.setText(count + "");
    }

    private void setImageDrawable(int id) {
        Resources res = activity.getResources();
        // Decodes the resource into a new bitmap on each call and shows it in the inner image
        // view.
        BitmapDrawable drawable = new BitmapDrawable(res, BitmapFactory.decodeResource(res, id));
        mImage.setImageDrawable(drawable);
    }

    private static void recycleBitmap(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }
}
