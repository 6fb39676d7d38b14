/*
 * Tests whether value occurs inside the window [offset, offset+length) of a string.
 */
package com.vallaza.informialink.parser;

/**
 * 
 * The individual search pattern.
 * 
 * @see Patterns
 * 
 */
public class SearchPattern {
	public SearchPattern(int offset, int length, String value) {
		this.offset = offset;
		this.length = length;
		this.value = value;
	}
	
	private int offset = -1;
	private int length = -1;
	private String value = "";
	
	public int getLength() {
		return length;
	}
	public int getOffset() {
		return offset;
	}
	public String getValue() {
		return value;
	}
	
	/**
	 * For example, offset 2, length 3 and value "c" on "abcde" give window "cde", which returns
	 * true; a string shorter than 5 returns false. An empty value matches any string that is long
	 * enough.
	 */
	public boolean match (String string) {
		if (string == null) {
			return false;
		}
		if (string.length() < getOffset() + getLength()) {
			return false;
		}
		
		String sString = string.substring(getOffset(), getOffset() + getLength());
		
		return (sString.indexOf(getValue()) > -1);
	}
}
