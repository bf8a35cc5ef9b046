/*
 * Callback receiving per-task execution records and total project execution time.
 */
package com.qx.wz.external.alpha;

import java.util.Map;

public interface OnGetMonitorRecordCallback {
  void onGetTaskExecuteRecord(Map<String, Long> taskExecuteRecord);
  void onGetProjectExecuteTime(long projectExecuteTime);
}
