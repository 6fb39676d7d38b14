/*
 * Scans an index file for lines containing "DAIN" and uses the first two space-separated tokens of
 * each line as numeric begin and end positions. A line is kept when its begin lies within the
 * offset window and the text after "DAIN" satisfies the Patterns. getResult returns the hit count
 * followed by ";begin;end" pairs; for example, two hits 10/20 and 30/40 give "2;10;20;30;40". When
 * nothing is found it returns "0".
 */
package com.vallaza.informialink.parser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * 
 * Parse the descriptions from the given Index file.
 * 
 */
public class DescriptionParser {
	
	String filename = "";
	Patterns patterns;
	int fromOffset;
	int toOffset;
	int numResults;
	
	public DescriptionParser(String filename, Patterns patterns, 
			int fromOffset, int toOffset, int numResults) {
		this.filename = filename;
		this.patterns = patterns;
		this.fromOffset = fromOffset;
		this.toOffset = toOffset;
		this.numResults = numResults;
	}
	
	/**
	 * The reader is closed in the finally block on every path, including the early "0" returns.
	 */
	public String getResult() throws FileNotFoundException, IOException {
		BufferedReader br = new BufferedReader(new FileReader(filename));
		try {
			String dainLine = null;
			StringBuffer result = new StringBuffer("");
			int dainStart;
			int results = 0;
		
			// This empty-bodied loop skips every line before the first one containing "DAIN"; a
			// null line means the file has none.
			while ((dainLine = br.readLine()) != null &&
					dainLine.indexOf("DAIN") == -1) {
			}
		
			if (dainLine == null) {
				return "0";
			}
		
			// A do-while is used so that the line found above is examined first; each continue
			// jumps to the readLine condition.
			do {
				dainStart = dainLine.indexOf("DAIN");
				if (dainStart == -1) {
					continue;
				}
			
				StringTokenizer boundaryst = new StringTokenizer(dainLine, " ");
				String beginning = boundaryst.nextToken();
			
				if (tooEarly(beginning)) {
					continue;
				}
			
				String end = boundaryst.nextToken();
			
				// The begin token is checked against toOffset, and the first line past it ends the
				// whole scan rather than being skipped.
				if (tooLate(beginning)) {
					break;
				}
			
				if (patterns.match(dainLine.substring(dainStart + 4))) {
					results++;
					result.append(";").append(beginning).append(";").append(end);
					// results is at least 1 here, so a numResults of zero or less never stops the
					// scan early.
					if (results == numResults) {
						break;
					}
				}
			} while ((dainLine = br.readLine()) != null);
				
			if (result.length() == 0) {
				return "0";
			}
		
			return results + result.toString();
		} finally {
			br.close();
		}
	}
	
	/**
	 * A negative toOffset disables the upper bound; a non-numeric token throws
	 * NumberFormatException out of getResult.
	 */
	private boolean tooLate(String end) {
		if (toOffset < 0) {
			return false;
		}
		
		return Integer.parseInt(end) > toOffset;
	}
	
	private boolean tooEarly(String beginning) {
		if (Integer.parseInt(beginning) < fromOffset) {
			return true;
		}
		
		return false;
	}

}
