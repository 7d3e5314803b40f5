/*
 * Holds one purchase record with default values. The annotation lets JSON mapping skip fields this
 * class lacks.
 */
package com.alroza.flipplanet.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Calendar;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Purchase {
	public boolean isSuccess = false; 
	public String transactionID = "";
	public float pricePaid = 0;
	public String buyer = "";
	/**
	 * Defaults to the moment of construction.
	 */
	public Calendar time = Calendar.getInstance();
	public boolean viewedByCreator = false;
	
	public Purchase() {}
}
