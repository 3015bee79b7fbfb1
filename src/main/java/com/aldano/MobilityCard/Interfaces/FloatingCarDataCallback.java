/*
 * Reports the outcome of a floating car data transfer as one Error.
 */
package com.aldano.MobilityCard.Interfaces;

import com.aldano.MobilityCard.Enums.Error;

public interface FloatingCarDataCallback {
	void floatingCarDataResult(Error error);
}
