/*
 * Checks that QDService.countJS, given year nd but an empty month yf, throws with the exact
 * Chinese message, after opening its own test database.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class QDServiceTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("QDServiceTest");
    }

    @Test
    public void yearAndMonthAreRequired() {
        assertEquals("必须指定年度和月份。", assertThrows(Exception.class, () -> QDService.countJS(TestRequest.of("nd", "2024", "yf", ""))).getMessage());
    }
}
