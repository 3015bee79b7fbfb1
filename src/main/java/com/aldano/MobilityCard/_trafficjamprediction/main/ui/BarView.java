/*
 * Draws a bar chart of one route's travel times inside a RelativeLayout: a bottom-aligned button
 * per travel time, with its height scaled between the shortest and longest duration and its
 * departure time below it. A dashed line with a "Ø" label marks the route's average. updateBarView
 * rebuilds every child view from scratch, stores the trip, and ends by selecting the chosen travel
 * time of the trip's chosen route. That initial selection and each bar click both go through
 * travelTimePicked, which recolors every button from the ratio stored in its tag, bolds the
 * matching label and forwards the pick to the registered BarViewCallback.
 */
package com.aldano.MobilityCard._trafficjamprediction.main.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldano.MobilityCard.Model.Route;
import com.aldano.MobilityCard.Model.TravelTime;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BarView extends RelativeLayout {
	
	/**
	 * Left inset in dp before the first bar; it is multiplied by the dp-to-pixel factor wherever
	 * it is used.
	 */
	private static final int OFFSET_LEFT = 10;
	/**
	 * Height in dp of the tallest possible bar, and of the box from whose top the average line's
	 * offset is measured.
	 */
	private static final int DEFAULT_HEIGHT = 150;
	
	/**
	 * Pixel gap reserved per bar; it matches the two 5 dp side margins each button gets.
	 */
	private int spacing;
	/**
	 * Pixel width of each bar, recomputed on every rebuild from the view's measured width.
	 */
	private int equalDiv;
	private int currentIndex;

	private Trip mTrip;
	
	private BarViewCallback mCallback;
	
	/**
	 * Parallel lists: position i in both belongs to mTravelTimes.get(i). They are recreated on
	 * every rebuild so these positions stay in step with currentIndex.
	 */
	private List<TextView> travelTimesLabels;
	private List<Button> travelTimesButtons;
	
	public BarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BarView(Context context) {
		super(context);
	}
	
	public BarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Reuses the trip from the last two-argument call, so that call must run first; otherwise
	 * mTrip is null when the initial selection is read.
	 */
	public void updateBarView(Route chosenRoute) {
		this.updateBarView(mTrip, chosenRoute);
	}
	
	public interface BarViewCallback {
		public void travelTimePicked(TravelTime travelTime, int index);
	}
	
	public void setCallback(BarViewCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * i is the position in the current lists. Only that button gets the active color and only that
	 * label turns bold. Each button is colored by its own duration-to-average ratio, kept as its tag.
	 */
	public void travelTimePicked(TravelTime travelTime, int i, boolean show, int divisor, double relation) {
		
		currentIndex = i;
		
		int j = 0;
		for (Button button : travelTimesButtons) {
			setButtonBackground(button, j == currentIndex, divisor, (Double) button.getTag());
			j++;
		}
		
		j = 0;
		for (TextView textView : travelTimesLabels) {
			if (currentIndex == j)
				textView.setTypeface(null, Typeface.BOLD);
			else
				textView.setTypeface(null, Typeface.NORMAL);
			j++;
		}
		
		// The callback also fires at the end of every rebuild, because updateBarView finishes by
		// calling this method with an element of the chosen route's list.
		if (mCallback != null && travelTime != null)
			mCallback.travelTimePicked(travelTime, i);
		
	}
	
	public void updateBarView(Trip trip, Route chosenRoute) {
		
		this.travelTimesButtons = new ArrayList<Button>();
		
		this.travelTimesLabels = new ArrayList<TextView>();
		
		this.currentIndex = 0;
		this.mTrip = trip;
		
		// One dp in pixels, truncated to an int; for example, 2 on a screen of density 2.
		int pixelOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		
		removeAllViews();

		spacing = OFFSET_LEFT * pixelOffset; 									// compute spacing
		// Example: measured width 1000 px, dp factor 2, five travel times gives (1000 - 20) / 5 -
		// 20 = 176 px per bar. An empty travel-time list makes this integer division throw.
		equalDiv = (getMeasuredWidth() - OFFSET_LEFT * pixelOffset) / chosenRoute.mTravelTimes.size() - spacing;
		
		final int divisor = chosenRoute.averageTravelTime;
		
		int averageTravelTime = divisor;
	    int minimumTravelTime = Integer.MAX_VALUE;
	    int maximumTravelTime = Integer.MIN_VALUE;
	    
		for (int i = 0; i < chosenRoute.mTravelTimes.size(); i++) {
			final TravelTime travelTime = chosenRoute.mTravelTimes.get(i);
			if (travelTime.duration < minimumTravelTime)
				minimumTravelTime = travelTime.duration;
			if (travelTime.duration > maximumTravelTime)
				maximumTravelTime = travelTime.duration;
		}
		
		// Widening the range to include the average keeps the average line's ratio between 0 and
		// 1, so the line never falls outside the bars.
		if (minimumTravelTime > averageTravelTime)
			minimumTravelTime = averageTravelTime;
		
		if (maximumTravelTime < averageTravelTime)
			maximumTravelTime = averageTravelTime;
		
		int difference = maximumTravelTime - minimumTravelTime;
		
		// Dividing by DEFAULT_HEIGHT and multiplying back leaves scaledDifference at about
		// difference. So the gray floor is max(30, difference) and the colored floor is what remains
		// of 150 dp, never under 10. Example: difference 40 gives 40 and 110; difference 200 gives
		// 200 and 10.
		double minimumHeightRatio = difference / (double) DEFAULT_HEIGHT;
		final int scaledDifference = (int) (DEFAULT_HEIGHT * minimumHeightRatio);
		final int minimumGrayBarHeight = Math.max(30, scaledDifference);
		final int minimumGreenYellowRedBarHeight = Math.max(10, DEFAULT_HEIGHT - minimumGrayBarHeight);
		
		final int maxHeight = DEFAULT_HEIGHT;
		
		LinearLayout barViews = new LinearLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(OFFSET_LEFT * pixelOffset, 0, 0, 0);
		barViews.setLayoutParams(params);
		barViews.setOrientation(LinearLayout.HORIZONTAL);
		barViews.setBaselineAligned(false);
		addView(barViews);
		
		// When difference is 0 this ratio is not a number, which is why the next line ignores it
		// in that case.
		double averageLineRatio = ((double) averageTravelTime - minimumTravelTime) / difference;
		
		// Example: min 20, max 50 and average 30 give difference 30, a colored floor of 120 and
		// (int)(1/3 × 30) = 10, so the line sits at 130 dp.
		double averageLineHeight = difference == 0 ? 0 : (int) (averageLineRatio * (maxHeight - minimumGreenYellowRedBarHeight));
		averageLineHeight = minimumGreenYellowRedBarHeight + averageLineHeight;
		// Turns the height above the bottom into a top margin in pixels: 150 − 130 = 20 dp, which
		// lines up with a bar of the same duration when the tallest bar fills 150 dp.
		averageLineHeight = (DEFAULT_HEIGHT - averageLineHeight) * pixelOffset;
		
		View averageLine = new View(getContext());
		LayoutParams avLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, pixelOffset);
		avLineParams.setMargins(OFFSET_LEFT * pixelOffset, (int) averageLineHeight, 0, 0);
		averageLine.setLayoutParams(avLineParams);
		// Called by reflection so a View class without setLayerType is skipped through the empty
		// NoSuchMethodException catch rather than failing.
		try {
			Method method = averageLine.getClass().getMethod("setLayerType", int.class, Paint.class);
			method.invoke(averageLine, View.LAYER_TYPE_SOFTWARE, null);
		}
		catch (NoSuchMethodException nsme) { } 
		catch (IllegalArgumentException e) { e.printStackTrace(); } 
		catch (IllegalAccessException e) { e.printStackTrace(); } 
		catch (InvocationTargetException e) { e.printStackTrace(); }
		
		averageLine.setBackgroundResource(R.drawable.dashed_line);
		addView(averageLine);
		
		TextView averageLabel = new TextView(getContext());
		LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.setMargins(0, (int) averageLineHeight, 0, 0);
		averageLabel.setLayoutParams(labelParams);
		averageLabel.setText("\u00d8");
		// The label has not been laid out yet, so it is measured unconstrained to learn its
		// natural height before it is positioned.
		int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		averageLabel.measure(measureSpec, measureSpec);
		// Moves the label up by half its height so that it is centered vertically on the dashed
		// line.
		labelParams.setMargins(0, (int) (averageLineHeight - averageLabel.getMeasuredHeight() / 2), 0, 0);
		averageLabel.setLayoutParams(labelParams);
		addView(averageLabel);
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		for (int i = 0; i < chosenRoute.mTravelTimes.size(); i++) {
			
			final TravelTime travelTime = chosenRoute.mTravelTimes.get(i);
			
			// Same scale as the average line: with min 20 and max 50, duration 50 gives ratio 1
			// and 120 + 30 = 150 dp, and duration 20 gives 120 dp.
			double chosenRatio = (travelTime.duration - minimumTravelTime) / (double) difference;
			
			double greenBarHeight = difference == 0 ? 0 : (int) (chosenRatio * (maxHeight - minimumGreenYellowRedBarHeight));
			greenBarHeight = greenBarHeight + minimumGreenYellowRedBarHeight;
			greenBarHeight = greenBarHeight * pixelOffset;
			// Duration over the route average, for example 40 / 30 ≈ 1.33. It decides the bar's
			// color in setButtonBackground.
			final double barRelation = travelTime.duration / (double) divisor;
			
			LinearLayout barView = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM;
			barView.setLayoutParams(layoutParams);
			barView.setOrientation(LinearLayout.VERTICAL);
			
			barViews.addView(barView);
			
			final int index = i;
			
			Button button = new Button(getContext());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					travelTimePicked(travelTime, index, true, divisor, barRelation);
				}
			});
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(equalDiv, (int) greenBarHeight);
			buttonLayoutParams.gravity = Gravity.BOTTOM;
			buttonLayoutParams.setMargins(5 * pixelOffset, 0, 5 * pixelOffset, 0);
			button.setLayoutParams(buttonLayoutParams);
			// Stored so travelTimePicked can recolor every bar later without recomputing its
			// ratio.
			button.setTag(barRelation);
			
			barView.addView(button);
			travelTimesButtons.add(button);
			
			TextView text = new TextView(getContext());
			LinearLayout.LayoutParams paramas = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			paramas.setMargins(0, 5 * pixelOffset, 0, 0);
			text.setLayoutParams(paramas);
			text.setGravity(Gravity.CENTER);
			text.setText(sdf.format(travelTime.departureTime));
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			barView.addView(text);
			travelTimesLabels.add(text);
		}
		int measureSpec2 = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		barViews.measure(measureSpec2, measureSpec2);
		// The initial highlight comes from mTrip's own chosen route and its chosenTravelTime
		// index, not from the chosenRoute argument.
		double chosenRatio = (double) mTrip.mRoutes.get(mTrip.chosenRoute).mTravelTimes
				.get(mTrip.mRoutes.get(mTrip.chosenRoute).chosenTravelTime).duration / divisor;
		
		travelTimePicked(mTrip.mRoutes.get(mTrip.chosenRoute).mTravelTimes.get(mTrip.mRoutes.get(mTrip.chosenRoute).chosenTravelTime), 
				mTrip.mRoutes.get(mTrip.chosenRoute).chosenTravelTime, false, mTrip.mRoutes.get(mTrip.chosenRoute).averageTravelTime, chosenRatio);
	}
	
	/**
	 * Active bars get plain color resources and inactive ones the matching rectangle drawables.
	 * Green is the default unless the ratio crosses a threshold.
	 */
	private void setButtonBackground(Button button, boolean active, int divisor, double relation) {
		int greenBackground = active ? R.color.commuter_bar_green : R.drawable.commuter_bar_green_rect;
		int yellowBackground = active ? R.color.commuter_bar_yellow : R.drawable.commuter_bar_yellow_rect;
		int redBackground = active ? R.color.commuter_bar_red : R.drawable.commuter_bar_red_rect;
		button.setBackgroundResource(greenBackground);
		// Averages under 60 get looser thresholds. Example: average 30 and duration 40 give 1.33,
		// which is yellow. Average 90 and duration 125 give about 1.39, which is red.
		if ( divisor < 60 ) {
			if ( relation >= 1.5 ) {
				button.setBackgroundResource(redBackground);
			} else if ( relation >= 1.2 ) {
				button.setBackgroundResource(yellowBackground);
			}
		} else {
			if ( relation >= 1.35 ) {
				button.setBackgroundResource(redBackground);
			} else if ( relation >= 1.1 ) {
				button.setBackgroundResource(yellowBackground);
			}
		}
	}
	
}
