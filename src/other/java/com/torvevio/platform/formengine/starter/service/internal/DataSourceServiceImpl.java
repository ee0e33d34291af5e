/*
 * Implements the data-source lookups by handing each call straight to the injected repository. The
 * id and code lookups return null for a blank argument without querying it.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.starter.repository.DataSourceRepository;
import com.torvevio.platform.formengine.starter.service.DataSourceService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("DataSourceEntityServiceImpl")
public class DataSourceServiceImpl implements DataSourceService {

	@Autowired
	private DataSourceRepository dataSourceRepository;

	@Override
	public List<DataSourceEntity> findAll() {
		return this.dataSourceRepository.findAll();
	}

	@Override
	public DataSourceEntity findDetailsById(String id) {
		// A null, empty or whitespace-only id short-circuits to null, so callers get null here
		// rather than an exception.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataSourceRepository.findDetailsById(id);
	}

	@Override
	public DataSourceEntity findDetailsByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return this.dataSourceRepository.findDetailsByCode(code);
	}

	@Override
	public List<DataSourceEntity> findByStatus(Integer status) {
		// The status is passed through unchanged, null included, and the repository's
		// findByTstatus decides which rows match.
		return dataSourceRepository.findByTstatus(status);
	}
}
