/*
 * Converts one value of type T into one of type T1.
 */
package com.torvevio.platform.common.util.transfer;

/**
 * 单对象转换器，主要用于从某T对象转成T1类型对象
 */
public interface Transfer<T, T1> {
    T1 transfer(T t);
}
