/*
 * Provides one global map whose individual calls are each synchronized.
 */
package com.lf.lfbase.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SharedStore { // 同步数据全局存储
  public static Map sharedMap =
         Collections.synchronizedMap(new HashMap());

} /*class SharedStore*/
