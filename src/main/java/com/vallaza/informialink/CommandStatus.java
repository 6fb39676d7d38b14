/*
 * Keeps one static flag, true until changed, that every caller shares through this setter and
 * getter.
 */
package com.vallaza.informialink;

public class CommandStatus {
	
	private static boolean createCalled = true; 
	
	public static void setCreateCalled(boolean createCalled){
		CommandStatus.createCalled = createCalled;
		
	}
	
	public static  boolean getCreateCalled(){
		return createCalled;
		
	}

}
