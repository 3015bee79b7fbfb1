/*
 * Callback interface that delivers the result of loading hints as an Error.
 */
package com.aldano.MobilityCard.Interfaces;

import com.aldano.MobilityCard.Enums.Error;

public interface HintsCallback {
	void hintsResult(Error error);
}
