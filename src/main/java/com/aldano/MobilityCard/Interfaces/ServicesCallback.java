/*
 * Callback interface that delivers the result of loading services as one Error.
 */
package com.aldano.MobilityCard.Interfaces;

import com.aldano.MobilityCard.Enums.Error;

public interface ServicesCallback {
	void servicesResult(Error error);
}
