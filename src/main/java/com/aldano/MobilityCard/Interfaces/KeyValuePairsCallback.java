/*
 * Callback interface that delivers the result of loading key-value pairs as an Error.
 */
package com.aldano.MobilityCard.Interfaces;

import com.aldano.MobilityCard.Enums.Error;

public interface KeyValuePairsCallback {
	void keyValuePairsResult(Error error);
}
