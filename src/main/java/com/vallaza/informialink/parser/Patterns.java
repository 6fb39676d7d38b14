/*
 * Holds an ordered list of SearchPattern objects, filled by addPattern or by parse. match requires
 * every pattern to hit, and an empty list matches any string.
 */
package com.vallaza.informialink.parser;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * Parses String for the Patterns.
 * 
 */
public class Patterns {	
	Vector<SearchPattern> patterns;
	
	public Patterns() {
		patterns = new Vector<SearchPattern>();
	}
	
	public void addPattern(int offset, int length, String value) {
		
		patterns.addElement(new SearchPattern(offset, length, value));
	}
	
	/**
	 * Each '#'-separated segment must hold offset, length and a UTF-8 URL-encoded value; for
	 * example, "2 4 AB" adds offset 2, length 4, value "AB". Extra tokens are ignored. A missing
	 * token throws NoSuchElementException and a bad number throws NumberFormatException.
	 */
	public void parse(String pattern) throws IOException {
		StringTokenizer st = new StringTokenizer(pattern, "#");
		String token = null;
		
		while(st.hasMoreTokens()) {
			token = st.nextToken();
			
			StringTokenizer st2 = new StringTokenizer(token, " ");
			
			int offset;
			int length;
			
			token = st2.nextToken();
			offset = Integer.parseInt(token);
			
			token = st2.nextToken();
			length = Integer.parseInt(token);
			
			token = st2.nextToken();
			String value = URLDecoder.decode(token, "UTF-8");
			
			addPattern(offset, length, value);
		}
	}
	
	public int getLength() {
		return patterns.size();
	}
	
	/**
	 * All patterns are evaluated, with no short-circuit after the first failure.
	 */
	public boolean match(String string) {
		boolean match = true;
		
		for (Enumeration<SearchPattern> e1 = patterns.elements(); e1.hasMoreElements();) {
			SearchPattern pattern = e1.nextElement();
			
			match &= pattern.match(string);
		}
		return match;
	}
}
