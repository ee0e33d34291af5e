package com.torvevio.platform.imports.local.instances;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 数据导入导出模板处理
 *
 *
 */
public interface ImportTemplateProcess {

    /**
     * 业务处理
     *
     * @param workbook 文件
     */
    void handl(Workbook workbook);

    /**
     * 获取导入的Code
     *
     * @return 返回导入的Code
     */
    String getImportCode();

}
