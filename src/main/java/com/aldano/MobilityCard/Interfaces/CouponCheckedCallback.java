/*
 * Reports the outcome of a coupon code check as one Error value.
 */
package com.aldano.MobilityCard.Interfaces;

import com.aldano.MobilityCard.Enums.Error;

public interface CouponCheckedCallback {
	void couponCodeChecked(Error error);
}
