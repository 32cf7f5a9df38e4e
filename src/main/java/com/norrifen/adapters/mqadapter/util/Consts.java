/*
 * Integer codes shared through an interface; MQUtil implements it and puts the first group into
 * its fatal list and the last code into its reconnect list.
 */
package com.norrifen.adapters.mqadapter.util;

public interface Consts {

 
	/**
	 * Interface fields are implicitly public static final, so implementing classes use them
	 * unqualified.
	 */
	public final int ERROR_2009 = 2009;
	public final int ERROR_2018 = 2018;
	public final int ERROR_2053 = 2053;
	public final int ERROR_2056 = 2056;
	public final int ERROR_2059 = 2059;
	public final int ERROR_2063 = 2063;
	public final int ERROR_2071 = 2071;
	public final int ERROR_2101 = 2101;
	public final int ERROR_2102 = 2102;
	public final int ERROR_2162 = 2162;
	public final int ERROR_2195 = 2195;
	public final int ERROR_2203 = 2203;
	public final int ERROR_2223 = 2223;
	public final int ERROR_2224 = 2224;
	public final int ERROR_2285 = 2285;
	public final int ERROR_2289 = 2289;
	
	 
	//Reconnect Errors
	
	public final int ERROR_2017 = 2017;
	
	
}
