package com.torvevio.platform.imports.local.excel;

/**
 * 解析读业务接口
 * 此处可封装自己的业务逻辑
 * @param <T> 实体类
 */
public interface IRecordInterceptor<T> {
    /**
     * 数据封装作
     * @param data 已封装好实体类对象
     * @param index 表格行
     */
    void handle(T data,int index);
}
