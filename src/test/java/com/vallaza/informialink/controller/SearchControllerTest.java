/*
 * Tests the search command over a component's bytes and attrSearch over a description component
 * made of INDEX lines. search replies with a count followed by matching offsets, each ending in
 * ";". attrSearch replies with a count followed by the offset and length pairs of the matching
 * entries.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.vallaza.informialink.ServerTestSupport;

/** search in a component's bytes and attrSearch in a document's description. */
public class SearchControllerTest extends ServerTestSupport {

	private String search(String... params) throws Exception {
		return command("search", "A1", "SE1", params).getContentAsString().trim();
	}

	@Test
	public void searchFindsPatternOffsets() throws Exception {
		create("SE1", "data", "hello world, abc ABC abc");
		int calls = stat("ST_SEARCH");
		// "abc" without case sensitivity matches at 13, 17 ("ABC") and 21; numResults 2 keeps the
		// first two.
		assertEquals("2;13;17;", search("compId", "data", "pattern", "abc", "numResults", "2"));
		// Without numResults only one hit is returned.
		assertEquals("1;13;", search("compId", "data", "pattern", "abc"));
		// With case sensitivity, "ABC" at 17 is skipped, so the hits are 13 and 21.
		assertEquals("2;13;21;", search("compId", "data", "pattern", "abc", "numResults", "5", "caseSensitive", "Y"));
		// The search starts at offset 14, so 13 is passed over and 17 is found first.
		assertEquals("1;17;", search("compId", "data", "pattern", "abc", "fromOffset", "14"));
		assertEquals("0;", search("compId", "data", "pattern", "zzz"));
		// A search without a pattern is rejected with 400.
		assertEquals(400, command("search", "A1", "SE1", "compId", "data").getStatus());
		create("SE2", "data", "caf\u00e9 abc");
		// The hit is at 6 rather than 5 because offsets count bytes, and é takes two.
		assertEquals("1;6;", command("search", "A1", "SE2", "compId", "data", "pattern", "abc").getContentAsString().trim());
		assertEquals(calls + 7, stat("ST_SEARCH"));
	}

	@Test
	public void attrSearchMatchesDescriptionEntries() throws Exception {
		create("AS1", "descr", "INDEX\n0 100 DAINNAME=SMITH   CITY=BERLIN\n100 50 DAINNAME=JONES   CITY=PARIS\n"
				+ "150 70 DAINNAME=SMITHS  CITY=ROME\n");
		int calls = stat("ST_ATTRSEARCH");
		// Only SMITH matches, so the count is 1, followed by that entry's offset 0 and length 100
		// from its INDEX line.
		assertEquals("1;0;100", command("attrSearch", "A1", "AS1", "pattern", "0 11 SMITH").getContentAsString());
		// With numResults 5, SMITHS at 150 with length 70 also matches.
		assertEquals("2;0;100;150;70", command("attrSearch", "A1", "AS1", "pattern", "0 11 SMITH", "numResults", "5")
				.getContentAsString());
		// Criteria joined by "#" must all hold, so only the ROME entry is left.
		assertEquals("1;150;70", command("attrSearch", "A1", "AS1", "pattern", "0 11 SMITH#13 9 ROME", "numResults", "5")
				.getContentAsString());
		assertEquals("0", command("attrSearch", "A1", "AS1", "pattern", "0 11 MILLER").getContentAsString());
		assertEquals(calls + 4, stat("ST_ATTRSEARCH"));
	}
}
