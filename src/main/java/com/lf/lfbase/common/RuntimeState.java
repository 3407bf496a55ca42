/*
 * Holds process-wide counters and status text as public static fields, with no methods or
 * synchronization.
 */
package com.lf.lfbase.common;

public final class RuntimeState { // 系统运行状态信息定义

  public static int requestCount = 0;
  public static int errorCount = 0;
  public static String lastMessage = ""; // 最后一次查询信息
  public static int sessionCount = 0;
  public static String lastErrorMessage = ""; // 最后一次错误信息
  public static long startTimeMillis = 0;
  public static boolean running = true;
  public static String statusText = ""; //系统状态信息

} /*class RuntimeState*/
