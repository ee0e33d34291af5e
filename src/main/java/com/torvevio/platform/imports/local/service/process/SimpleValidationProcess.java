/*
 * Default validation process that ignores params and returns the inherited Excel read unchanged;
 * since getValidationBean returns null, sheet 0 is read from row and column 0 with raw cell rows.
 */
package com.torvevio.platform.imports.local.service.process;

import com.torvevio.platform.imports.local.dto.ImportDto;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component("SimpleValidationProcess")
public class SimpleValidationProcess extends AbstractValidationProcess {

    @Override
    public Object validationHandle(ImportDto importDto, Map<String, Object> params) {

        return handlExcel(importDto);
    }


    @Override
    public Class<?> getValidationBean() {
        return null;
    }


    @Override
    public String getProcessCode() {
        return "SimpleValidationProcess";
    }
}
