package com.vallaza.informialink;

public class CommandStatus {
	
	private static boolean createCalled = true; 
	
	public static void setCreatecalled(boolean draft_created){
		createCalled = draft_created;
		
	}
	
	public static  boolean getCreateCalled(){
		return createCalled;
		
	}

}
