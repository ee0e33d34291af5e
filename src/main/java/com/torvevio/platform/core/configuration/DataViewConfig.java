/*
 * Supplies the default ExcelExportTemplate bean used for data view export.
 */
package com.torvevio.platform.core.configuration;

import com.torvevio.platform.core.service.dataview.ExcelExportTemplate;
import com.torvevio.platform.core.service.dataview.internal.DefaultExcelExportTemplate;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 数据视图配置
 *
 */
@Configuration
public class DataViewConfig {

    /**
     * 获取Excel数据视图实现类，仅在没有其他实现时生效
     */
    @Bean
    @ConditionalOnMissingBean(ExcelExportTemplate.class)
    public ExcelExportTemplate getExcelExportTemplate() {
        // Because of the missing-bean condition, any ExcelExportTemplate bean defined elsewhere
        // takes the place of this one, and DefaultExcelExportTemplate is then never created.
        return new DefaultExcelExportTemplate();
    }
}
