/*
 * Declares the data view SQL operations, which return fastjson JSONArray results, a Page of
 * JSONObject, or an updated DataViewEntity, plus a table check. Most operations come in two forms,
 * one taking a SQLAnalysis or entity directly and one whose first parameter is a dataViewCode.
 * executeSQLEcho has a third form, which also receives newSql.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.starter.repository.dataview.analysis.SQLAnalysis;
import com.torvevio.platform.formengine.starter.service.dataview.model.SQLParamModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("DataViewRepositoryCustom")
public interface DataViewRepositoryCustom {
    //带替换参数查询
    JSONArray executeSQLEcho(DataViewEntity dataViewEntity, KuiperInvokeParams invokeParams, Map<String, Object> paramMap, String sql, JSONArray customParams);

    /**
     * Takes only a SQLAnalysis, and its dataViewCode counterpart is declared further down.
     */
    JSONArray executeSQLTop1(SQLAnalysis sqlAnalysis);

    /**
     * Receives a DataViewEntity and returns a DataViewEntity.
     */
    DataViewEntity executeResource(DataViewEntity dataView);

    JSONArray executeSQL(SQLAnalysis sqlAnalysis);

    /**
     * This form has no Pageable parameter, unlike the dataViewCode overload, which receives one
     * explicitly.
     */
    Page<JSONObject> executeSQLPageAble(SQLAnalysis sqlAnalysis);

    /**
     * Declared as void, so any outcome can be reported only by throwing.
     */
    void checkTable(String table);


    /**
     * This echo overload takes a dataViewCode and a list of SQLParamModel instead of the entity,
     * invoke parameters and parameter map of the first form.
     */
    JSONArray executeSQLEcho(String dataViewCode, List<SQLParamModel> sqlParamModels);

    JSONArray executeSQLTop1(String dataViewCode, SQLAnalysis sqlAnalysis);

    DataViewEntity executeResource(String dataViewCode, DataViewEntity dataView);

    /**
     * Receives both a dataViewCode and a DataViewEntity alongside the SQLAnalysis.
     */
    JSONArray executeSQL(String dataViewCode, SQLAnalysis sqlAnalysis, DataViewEntity dataViewEntity);

    Page<JSONObject> executeSQLPageAble(String dataViewCode, SQLAnalysis sqlAnalysis, Pageable pageable);

    void checkTable(String dataViewCode, String table);

    /**
     * Differs from the other dataViewCode echo overload only in the extra newSql argument placed
     * before the parameter models.
     */
    JSONArray executeSQLEcho(String dataViewCode, String newSql, List<SQLParamModel> sqlParamModels);
}
