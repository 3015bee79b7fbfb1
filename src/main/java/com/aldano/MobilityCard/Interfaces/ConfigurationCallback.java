/*
 * Receives the result of a configuration load as one Error value.
 */
package com.aldano.MobilityCard.Interfaces;

import com.aldano.MobilityCard.Enums.Error;

public interface ConfigurationCallback {
	void configurationResult(Error error);
}
