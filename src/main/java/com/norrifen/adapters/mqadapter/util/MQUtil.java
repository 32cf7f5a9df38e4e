/*
 * Classifies integer error codes by looking them up in two fixed lists built once when the class
 * loads: the sixteen first-group codes from Consts as fatal and the single reconnect code.
 */
package com.norrifen.adapters.mqadapter.util;

import gnu.trove.TIntArrayList;

public class MQUtil implements Consts{

	private static TIntArrayList fatalErros;
	private static TIntArrayList reconnectErrors;
	
	/**
	 * Both lists are private and are filled only here.
	 */
	static
	{
		//Fatal Errors
		fatalErros = new TIntArrayList();
		fatalErros.add(ERROR_2009);
		fatalErros.add(ERROR_2018);
		fatalErros.add(ERROR_2053);
		fatalErros.add(ERROR_2056);
		fatalErros.add(ERROR_2059);
		fatalErros.add(ERROR_2063);
		fatalErros.add(ERROR_2071);
		fatalErros.add(ERROR_2101);
		fatalErros.add(ERROR_2102);
		fatalErros.add(ERROR_2162);
		fatalErros.add(ERROR_2195);
		fatalErros.add(ERROR_2203);
		fatalErros.add(ERROR_2223);
		fatalErros.add(ERROR_2224);
		fatalErros.add(ERROR_2285);
		fatalErros.add(ERROR_2289);
		
		//Reconnect Errors
		
		reconnectErrors = new TIntArrayList();
		reconnectErrors.add(ERROR_2017);
		
	
	}
	
	public static boolean isFatalMQError(int value)
	{
		// For example, 2009 returns true here, while 2017 returns false because it sits only in
		// the reconnect list.
		return fatalErros.contains(value);
		
	}
	
	public static boolean isReconnectMQError(int value)
	{
		return reconnectErrors.contains(value);
		
	}
	

	
}
