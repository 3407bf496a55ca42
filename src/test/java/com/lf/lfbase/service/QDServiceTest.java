package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** 数据库中的过程 qd_jstc_prc, qd_xztc 不在替身中: 调用到达数据库为止 */
public class QDServiceTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("QDServiceTest");
    }

    @Test
    public void yearAndMonthAreRequired() {
        assertEquals("必须指定年度和月份。", assertThrows(Exception.class, () -> QDService.countJS(TestRequest.of("nd", "2024", "yf", ""))).getMessage());
    }

    @Test
    public void countCallsTheDatabaseProcedure() {
        String error = assertThrows(RuntimeException.class, () -> QDService.countXZ(TestRequest.of("nd", "2024", "yf", "01"))).getMessage();
        assertTrue(error, error.contains("call qd_xztc '2024','01'"));
    }
}
