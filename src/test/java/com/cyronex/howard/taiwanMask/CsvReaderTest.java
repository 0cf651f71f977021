/*
 * Feeds CsvReader a header, one fixed store row and one row under test, then checks how that
 * second row parses.
 */
package com.cyronex.howard.taiwanMask;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CsvReaderTest {

    /**
     * The header gives no bean, so A1 is index 0 and the row under test is index 1.
     */
    private static ArrayList<MaskBean> parse(String row) {
        return CsvReader.getInstance(",", "UTF-8").getCSVData(new BufferedReader(new StringReader(MainActivityTest.HEADER + "A1,甲藥局,臺北市中正區一路1號,02-1,10,5,t\n" + row)));
    }

    @Test
    public void anEmptyLastFieldOrAQuotedCommaKeepsTheRow() {
        MaskBean empty = parse("A2,乙藥局,臺北市中正區二路2號,02-2,1,2,\n").get(1);
        assertEquals("", empty.getUpdateTime());
        MaskBean quoted = parse("A2,乙藥局,\"臺北市中正區二路2號,1樓\",02-2,1,2,t\n").get(1);
        assertEquals("臺北市中正區二路2號,1樓", quoted.getAddress());
        assertEquals(2, quoted.getChildCount());
    }

    @Test
    public void aShortRowOrANonNumericCountGivesNoList() {
        // Either bad row makes the whole parse return null, so A1 is lost as well, not just the
        // bad row.
        assertNull(parse("A2,乙藥局,臺北市中正區二路2號,02-2,1\n"));
        assertNull(parse("A2,乙藥局,臺北市中正區二路2號,02-2,一,2,t\n"));
    }
}
