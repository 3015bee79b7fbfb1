/*
 * Builds the callout for a tapped map marker: a text bubble with the result's name and address
 * plus a details button, and a separate small arrow popup that points at the pin. The constructor
 * does all the work. It selects the marker's result through ResultCommunication, converts the dp
 * sizes to pixels, and computes bubble and arrow screen positions from the marker's projected
 * location. Near the top of the screen it flips the bubble below the pin, and near the left or
 * right edge it clamps the bubble to that edge. Both popups are prepared but not shown here;
 * ResultMapFragment.showArrow shows the arrow at the stored position when a touch lands inside the
 * bubble.
 */
package com.aldano.MobilityCard.Search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.R;

public class MapPinCallout
{
    private PopupWindow bubble = new PopupWindow();
    private PopupWindow arrow = new PopupWindow();

    /**
     * Sizes start in dp and the constructor converts them to pixels in place, so after
     * construction they hold pixels; at density 3 the bubble becomes 750x225 and the arrow 78x54.
     */
    private Point bubbleSize = new Point(250, 75);
    private Point bubblePosition = new Point();

    private Point arrowPosition = new Point();
    private Point arrowSize = new Point(26, 18);

    private final DisplayMetrics displayMetrics;

    public MapPinCallout(Context ctx, final ResultCommunication mCallback, Marker marker,
                         Projection projection, final Fragment fragment, final String fragmentId, final ResultMapFragment mapFragment)
    {
        // Must be assigned before any dipsToPx call, because that conversion reads displayMetrics.
        displayMetrics = ctx.getResources().getDisplayMetrics();

        LogHelper.log(ctx, "Screen: " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);

        bubbleSize.x = dipsToPx(bubbleSize.x);//250
        bubbleSize.y = dipsToPx(bubbleSize.y);//75

        arrowSize.x = dipsToPx(arrowSize.x);
        arrowSize.y = dipsToPx(arrowSize.y);

        if(bubble != null)
            bubble.dismiss();

        // The selection is set first because the text filled in below reads getSelectedResult
        // rather than the marker.
        mCallback.setSelectedResult(mCallback.getResultByMarker(marker));

        LayoutInflater _inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Point screenSize = new Point();
        // Screen pixel position of the pin under the current camera; all placement below is
        // relative to it.
        Point markerPosition = projection.toScreenLocation(marker.getPosition());

        arrow.setOutsideTouchable(true);

        final View viewArrow = _inflater.inflate(R.layout.marker_popup_arrow, null);
        arrow.setContentView(viewArrow);
        arrow.setBackgroundDrawable(new BitmapDrawable());

        ImageView ivArrow = (ImageView)viewArrow.findViewById(R.id.ivArrow);

        int heightActionbar = 0;

        TypedValue tv = new TypedValue();
        // Action bar height in pixels, or 0 if the theme defines none; it enlarges the top zone
        // that forces the bubble below the pin.
        if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            heightActionbar = TypedValue.complexToDimensionPixelSize(tv.data,ctx.getResources().getDisplayMetrics());

        try
        {
            ((Activity)ctx).getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
        catch (NoSuchMethodError e)
        {
            // Display.getSize is absent on older platforms and raises NoSuchMethodError there; the
            // deprecated getWidth and getHeight give the same size.
            screenSize.x = ((Activity)ctx).getWindowManager().getDefaultDisplay().getWidth();
            screenSize.y = ((Activity)ctx).getWindowManager().getDefaultDisplay().getHeight();
        }

        boolean left, top, right;

        // Default case: bubble above the pin with the arrow at its bottom left; the top and right
        // branches below swap this drawable.
        ivArrow.setImageDrawable(ctx.getResources().getDrawable(R.drawable.callout_arrow_bottom_left));

        //calculate initial x position
        this.bubblePosition.x = (screenSize.x - this.bubbleSize.x) / 2;

        // calculate initial y position
        this.bubblePosition.y = projection.toScreenLocation(marker.getPosition()).y - dipsToPx(50);

        // calculate arrow position
        arrowPosition.x = markerPosition.x;
        // 75 dp equals the bubble height, so the arrow sits just under the bubble's bottom edge.
        arrowPosition.y = bubblePosition.y + dipsToPx(75);

        // Example at density 3 on a 1080 px wide screen: the 750 px bubble is centred at x=165, so
        // a pin at x=100 is left of it, and a pin at x=900 passes the right test because 900 >
        // 165+750-90 = 825.
        left = (markerPosition.x < bubblePosition.x);

        right = (markerPosition.x > bubblePosition.x + bubbleSize.x - dipsToPx(30));

        // Top when the bubble would start less than 40 dp below the action bar; e.g. pin y=300
        // gives bubble y=300-150=150, and with a 168 px action bar 150 < 120+168, so the bubble
        // flips.
        top = (bubblePosition.y < dipsToPx(40) + heightActionbar );

        // Flipped case: the bubble starts 85 dp below the pin and the arrow sits directly above
        // it; in the example bubble y=300+255=555 and arrow y=555-54=501.
        if(top){
            //calculate initial y position
            bubblePosition.y = projection.toScreenLocation(marker.getPosition()).y + dipsToPx(85);
            ivArrow.setImageDrawable(ctx.getResources().getDrawable(R.drawable.callout_arrow_top_left));

            arrowPosition.y = bubblePosition.y - arrowSize.y;
        }

        if(left){
            // The bubble's left edge lines up with the pin, and the bottom-left or top-left arrow
            // already chosen stays.
            bubblePosition.x = markerPosition.x;
        }else if(right)
        {
            // Clamped to the right screen edge; in the example bubble x=1080-750=330.
            bubblePosition.x = screenSize.x - bubbleSize.x;

            ivArrow.setImageDrawable(ctx.getResources().getDrawable(R.drawable.callout_arrow_bottom_right));

            if(top){
                ivArrow.setImageDrawable(ctx.getResources().getDrawable(R.drawable.callout_arrow_top_right));
            }
           // Moves the arrow left by its own width so its right edge lands on the pin's x:
           // 900-78=822.
           arrowPosition.x -= arrowSize.x;
        }

        // Replaces the PopupWindow created at field initialisation; the arrow keeps its field
        // instance.
        bubble = new PopupWindow(ctx);
        bubble.setBackgroundDrawable(new BitmapDrawable());
        bubble.setOutsideTouchable(true);

        // The interceptor reads bubbleSize and arrowPosition at touch time, so setters called
        // later change what it uses; returning false lets the popup go on handling the touch as
        // usual.
        bubble.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // touch lies inside the bubble
                boolean in = (0 < event.getX() && event.getX() < bubbleSize.x && event.getY() > 0 && event.getY() < bubbleSize.y);

                if (in) {
                    mapFragment.showArrow(arrowPosition, arrowSize);
                }
                return false;
            }
        });


        final View view = _inflater.inflate(R.layout.marker_popup, null);

        TextView tvName = (TextView)view.findViewById(R.id.tvName);
        TextView tvAdress = (TextView)view.findViewById(R.id.tvAdress);
        ImageButton btnDetails = (ImageButton)view.findViewById(R.id.btnDetails);
        btnDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both popups close before navigating so neither stays over the next screen.
                bubble.dismiss();
                arrow.dismiss();

                mCallback.navigateTo(fragment, fragmentId, true);
            }
        });

        String name = mCallback.getSelectedResult().getName();
        String street = mCallback.getSelectedResult().getStreet();
        String city = mCallback.getSelectedResult().getCity();

        // Name and street are cut to their first 24 characters to fit the bubble while city stays
        // whole; name, street and city must be non-null here.
        if (name.length() > 24)
            name = name.substring(0, 24);

        if (street.length() > 24)
            street = street.substring(0, 24);

        tvName.setText(name);
        tvAdress.setText(street + "\n" + city);

        bubble.setContentView(view);
    }

    /**
     * Converts dp to pixels using the screen density and truncates toward zero; e.g. 50 dp at
     * density 1.5 is 75 px, and 75 dp at 1.33 is 99 px.
     */
    int dipsToPx(int dip)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
    }

    /**
     * Dismissing a popup that is not showing has no effect, so this can be called in any state.
     */
    public void dismiss()
    {
        bubble.dismiss();
        arrow.dismiss();
    }

    public PopupWindow getBubble() {
        return bubble;
    }

    public void setBubble(PopupWindow bubble) {
        this.bubble = bubble;
    }

    public PopupWindow getArrow() {
        return arrow;
    }

    public void setArrow(PopupWindow arrow) {
        this.arrow = arrow;
    }

    /**
     * The getters return the stored Point objects themselves, so a caller that changes one also
     * moves the callout's geometry.
     */
    public Point getBubbleSize() {
        return bubbleSize;
    }

    public void setBubbleSize(Point bubbleSize) {
        this.bubbleSize = bubbleSize;
    }

    public Point getBubblePosition() {
        return bubblePosition;
    }

    public void setBubblePosition(Point bubblePosition) {
        this.bubblePosition = bubblePosition;
    }

    public Point getArrowPosition() {
        return arrowPosition;
    }

    public void setArrowPosition(Point arrowPosition) {
        this.arrowPosition = arrowPosition;
    }

    public Point getArrowSize() {
        return arrowSize;
    }

    public void setArrowSize(Point arrowSize) {
        this.arrowSize = arrowSize;
    }
}
