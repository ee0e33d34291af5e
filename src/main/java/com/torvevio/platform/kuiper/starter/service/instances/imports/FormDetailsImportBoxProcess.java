/*
 * Import step in two parts: process turns raw data E into a T using a template code and version,
 * and execute accepts that T. importExt is a no-op by default.
 */
package com.torvevio.platform.kuiper.starter.service.instances.imports;

import java.util.Map;

/**
 * 导入流程
 */
public interface FormDetailsImportBoxProcess<T,E> {

    T process(E data, Map<String,Object> cxt,String templateCode,String templateVersion);

    void execute(T  data,Map<String,Object> cxt);

    default void importExt(Map<String,Object> cxt,String templateCode,String templateVersion){

    }

    default  String importProcessName(){
        return "";
    }
}
