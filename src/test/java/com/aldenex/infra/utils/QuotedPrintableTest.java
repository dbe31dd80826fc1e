/*
 * Checks that QuotedPrintable.decode drops a soft line break and decodes each escape.
 */
package com.aldenex.infra.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuotedPrintableTest
{
	@Test
	public void aSoftLineBreakJoinsTheLines()
	{
		// Each =XX becomes one char of that byte's value, so =C4=9F yields two chars.
		assertEquals("Ba\u00c4\u009fdat Cad.", QuotedPrintable.decode("Ba=C4=9Fdat=\r\n=20Cad."));
	}
}
