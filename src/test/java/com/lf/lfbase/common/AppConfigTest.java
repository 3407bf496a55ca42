/*
 * Checks that AppConfig.loadPreferences copies the default-password preference into the static
 * AppConfig.defaultPassword, and then resets that field to 111111 in a finally block.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertEquals;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.db.DbExecutor;

import org.junit.Test;

public class AppConfigTest {

    @Test
    public void preferencesSetTheDefaultPassword() {
        TestDb.open("AppConfigTest");
        DbExecutor.execute("update xt_preference set value='222222' where name='用户默认密码'");
        try {
            AppConfig.loadPreferences();
            assertEquals("222222", AppConfig.defaultPassword);
        } finally {
            AppConfig.defaultPassword = "111111";
        }
    }
}
