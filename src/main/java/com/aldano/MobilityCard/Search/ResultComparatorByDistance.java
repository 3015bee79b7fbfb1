/*
 * Orders results by numeric distance, nearest first, using Double.compare.
 */
package com.aldano.MobilityCard.Search;

import java.util.Comparator;

public class ResultComparatorByDistance implements Comparator<Result>
{
	@Override
	public int compare(Result result1, Result result2)
	{
		return Double.compare(result1.getDistanceInDouble(), result2.getDistanceInDouble());
	}
}
