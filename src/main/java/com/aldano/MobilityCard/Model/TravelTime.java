/*
 * Serializable pair of a departure time and a duration.
 */
package com.aldano.MobilityCard.Model;

import java.io.Serializable;
import java.util.Date;

public class TravelTime implements Serializable {
	public TravelTime(){
		departureTime = new Date();
		duration = 0;
	}
	
	public Date departureTime;
	public int duration;
}
