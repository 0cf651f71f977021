package com.cyronex.howard.taiwanMask;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;

import static org.junit.Assert.assertNull;

public class CsvReaderTest {

    private static Object parse(String row) {
        return CsvReader.getInstance(",", "UTF-8").getCSVData(new BufferedReader(new StringReader(MainActivityTest.HEADER + "A1,甲藥局,臺北市中正區一路1號,02-1,10,5,t\n" + row)));
    }

    @Test
    public void aShortRowOrANonNumericCountGivesNoList() {
        // A trailing empty field is dropped by split, so this row is short.
        assertNull(parse("A2,乙藥局,臺北市中正區二路2號,02-2,1,2,\n"));
        assertNull(parse("A2,乙藥局,臺北市中正區二路2號,02-2,一,2,t\n"));
    }
}
