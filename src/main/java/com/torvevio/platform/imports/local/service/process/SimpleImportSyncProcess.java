/*
 * Fallback synchronous import process, registered under the same name that getProcessCode returns.
 * It declares no import bean and rejects every dataHandle call with ImportsException.
 */
package com.torvevio.platform.imports.local.service.process;

import com.torvevio.platform.imports.local.exception.ImportsException;
import com.torvevio.platform.imports.local.instances.ImportSyncProcess;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component("SimpleImportSyncProcess")
public class SimpleImportSyncProcess implements ImportSyncProcess {

    @Override
    public void dataHandle(Object data, Map<String, Object> params) {
        throw new ImportsException("该业务编码无具体实现的导入业务请检查！");
    }

    @Override
    public Class<?> getImportBean() {
        return null;
    }


    @Override
    public String getProcessCode() {
        return "SimpleImportSyncProcess";
    }
}
