/*
 * Adds to the shared toolkit a Jackson-based conversion of a JSON string into any generic target
 * type.
 */
package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.common.service.internal.NebulaToolkitServiceImpl;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SolarToolkitService")
public class SolarToolkitService extends NebulaToolkitServiceImpl {

	@Autowired
	private ObjectMapper objectMapper;
	
	private static final Logger LOG = LoggerFactory.getLogger(SolarToolkitService.class);
	
	/**
	 * Returns null for null or empty input and also, after a warning log, for unparsable JSON.
	 * Callers therefore cannot tell the two cases apart. The TypeReference keeps generic targets
	 * such as lists intact.
	 */
	public <T> T json2Obj(String json, TypeReference<T> typeReference){
		if(StringUtils.isEmpty(json)){
			return null;
		}
		T t = null;
		try {
			t = objectMapper.readValue(json, typeReference);
		} catch (IOException e) {
			LOG.warn(e.getMessage(), e);
		}
		return t;
	}
	
}
