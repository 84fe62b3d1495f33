/*
 * Pairs each target type keyword, file and console, with the fully qualified class name of its
 * target implementation.
 */
package com.garvanix.common.log.imp;

public class LogConstant {
    final static public String FileType = "file";
    final static public String FileTargetClassName = "com.garvanix.common.log.target.FileTarget";
    final static public String ConsoleType = "console";
    final static public String ConsoleTargetClassName = "com.garvanix.common.log.target.ConsoleTarget";
}
