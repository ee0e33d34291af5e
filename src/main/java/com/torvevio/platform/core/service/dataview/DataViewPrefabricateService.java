/*
 * Gives implementing services a default lookup of built-in preset values, delegating each request
 * to SQLPresetValueAnalysis.
 */
package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.core.repository.dataview.analysis.SQLPresetValueAnalysis;

public interface DataViewPrefabricateService {

	/**
	 * 获取内置预置值<br/>
	 * @param paramKey
	 * @param dynamicType
	 * @return 预置值
	 */
	default Object getInnerPresetInfo(String paramKey, Integer dynamicType){
		// A fresh analysis object is built from the shared application context on every call, so
		// nothing is cached between lookups.
		SQLPresetValueAnalysis presetValueAnalysis = new SQLPresetValueAnalysis(ApplicationContextUtils.getApplicationContext());
		return presetValueAnalysis.getPresetValue(paramKey, dynamicType);
	}

}
