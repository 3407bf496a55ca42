package com.lf.lfbase.service;

import com.lf.lfbase.db.BillForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Service class that runs the QD stored procedures for a given year and month.
 */
public class QDService {

    /** Runs the qd_jstc_prc procedure for the specified year and month. */
    public static void countJS(HttpServletRequest request) {
        try {
            String nd = request.getParameter("nd");
            String yf = request.getParameter("yf");
            // Year and month must both be non-empty; otherwise LFException carries the message to
            // the caller.
            if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0) {
                throw new LFException("必须指定年度和月份。");
            }
            // JDBC call escape, with both values passed as quoted string literals.
            BillForm.execute("{call qd_jstc_prc '" + escapeQuotes(nd) + "','" + escapeQuotes(yf) + "'}");
        } catch (Throwable t) {
            // Passes the checked LFException, and anything execute throws, out of a method that
            // declares no exceptions, keeping the original type.
            throw sneakyThrow(t);
        }
    }

    /** Runs the qd_xztc procedure for the specified year and month. */
    public static void countXZ(HttpServletRequest request) {
        try {
            String nd = request.getParameter("nd");
            String yf = request.getParameter("yf");
            if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0) {
                throw new LFException("必须指定年度和月份。");
            }
            BillForm.execute("{call qd_xztc '" + escapeQuotes(nd) + "','" + escapeQuotes(yf) + "'}");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Doubles single quotes so the value stays inside its SQL string literal. */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged. The
        // return type only lets callers write "throw".
        throw (T) thrown;
    }

}
