/*
 * Receives each progress message from the service as a single text line.
 */
package com.ralvalor.reckon.function;

/**
 * 服务运行状态回调，接收统计服务的过程信息
 */
public interface StateListener {

    void reportState(String state);
}
