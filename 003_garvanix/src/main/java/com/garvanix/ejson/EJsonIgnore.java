package com.garvanix.ejson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记在序列化时应被忽略的方法或字段.
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface EJsonIgnore {
}
