/*
 * Declares an empty class with no fields or methods.
 */
package com.vallaza.informialink.utils;

public class QueryStringProcessor{
	
}
