/*
 * Listener notified when a project starts, each task finishes, and it ends.
 */
package com.qx.wz.external.alpha;

public interface OnProjectExecuteListener {
    void onProjectStart();
    void onTaskFinish(String taskName);
    void onProjectFinish();
}
