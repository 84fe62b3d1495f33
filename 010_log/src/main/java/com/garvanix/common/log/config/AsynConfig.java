/*
 * Holds asynchronous buffering settings: a log-count buffer size and a flush time, both -1 until
 * assigned.
 */
package com.garvanix.common.log.config;

public class AsynConfig {
    public int bufferSize = -1;// 缓冲设置为N条日志
    public int flushTime = -1;// 缓冲时间设置
    
    public static final int DEFAULT_FLUSH_TIME = 5000;
    public static final int DEFAULT_BUFFER_SIZE = 3000;
}
