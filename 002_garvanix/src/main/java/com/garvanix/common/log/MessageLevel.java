/*
 * Log levels listed from all through off; declaration order gives their ordinal order.
 */
package com.garvanix.common.log;

public enum MessageLevel {
 all,
 trace,
 debug ,
 info ,
 warn ,
 error ,
 fatal ,
 off
}
