package com.torvevio.platform.imports.local.excel.reader;

import com.torvevio.platform.imports.local.excel.IRecordInterceptor;

/**
 * Reads one sheet by zero-based index and passes each row to the interceptor as an Object[]. The
 * array covers columnBeginIndex through columnEndIndex inclusive, so columns 2 to 4 give three
 * elements. classs gives the target type of each element by position.
 */
public interface IExcelReader {

    /**
     * 读取单个sheet中的数据
     * <p>
     * classs 是用于将excel 格式化后 的数据转换为指定的类型，必须和 columnEndIndex-columnBeginIndex+1及得到的数组元素相对于
     * </p>
     *
     * @param sheetIndex       sheet的索引
     * @param rowBeginIndex    读取的行开始索引
     * @param columnBeginIndex 读取的列开始索引
     * @param columnEndIndex   读取的列结束索引
     * @param classs           读取的对象的class对象
     * @param interceptor      excel 行数据处理拦截器
     */
    void readSheet(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor);

    /**
     * 读取单个sheet中的数据
     * <p>
     * classs 是用于将excel 格式化后 的数据转换为指定的类型，必须和 columnEndIndex-columnBeginIndex+1及得到的数组元素相对于
     * </p>
     *
     * @param sheetIndex       sheet的索引
     * @param columnBeginIndex 读取的列开始索引
     * @param columnEndIndex   读取的列结束索引
     * @param rowIndexs        指定的行索引数组
     * @param classs           读取的对象的class对象
     * @param interceptor      excel 行数据处理拦截器
     */
    void readSheet(Integer sheetIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) throws UnsupportedOperationException;

    /**
     * 读取单个sheet中的数据
     *
     * <p>
     * classs 是用于转换读取的行对象类型 ，必须和 columnEndIndex-columnBeginIndex+1及得到的数组元素相对于
     * </p>
     *
     * <p>
     * 注意不能同时读取多行
     * </p>
     */
    Object[] readRow(Integer sheetIndex, int rowIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs) throws UnsupportedOperationException;
}
