/*
 * Looks up data source entities through one injected repository, returning null before any query
 * when a code or id argument is blank. Most methods pass their argument straight to a single
 * repository call. findByConditions instead turns a partly filled entity into a query-by-example
 * filter with paging.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.repository.dataview.DataSourceRepository;
import com.torvevio.platform.core.service.dataview.DataSourceService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service("DataSourceEntityServiceImpl")
public class DataSourceServiceImpl implements DataSourceService {
	/**
	 * Field injection means the repository is only set when Spring builds this bean; an instance
	 * created with new keeps it null and every method fails.
	 */
	@Autowired
	private DataSourceRepository dataSourceRepository;

	@Override
	public List<DataSourceEntity> findAll() {
		// Unpaged, so the whole table is returned in one list.
		return this.dataSourceRepository.findAll();
	}

	@Override
	public DataSourceEntity findById(String id) {
		// Blank or null ids return null without any query, so callers must handle null as well as
		// a missing row.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataSourceRepository.findDetailsById(id);
	}

	@Override
	public DataSourceEntity findDetailsByCode(String code) {
		// Whitespace-only codes such as "  " also count as blank and return null.
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return this.dataSourceRepository.findDetailsByCode(code);
	}

	@Override
	public List<DataSourceEntity> findByStatus(Integer status) {
		// The status goes to the repository unchecked, null included.
		return this.dataSourceRepository.findByTstatus(status);
	}

	@Override
	public DataSourceEntity findByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return this.dataSourceRepository.findByCode(code);
	}

	@Override
	public Page<DataSourceEntity> findByConditions(DataSourceEntity dataSource, Pageable pageable) {
		// Properties left null are not conditions; text properties match by containment.
		DataSourceEntity probe = dataSource == null ? new DataSourceEntity() : dataSource;
		// Example.of needs a non-null probe, which is why a null filter was replaced by a fresh
		// entity above; with CONTAINING, a text value "ab" matches a stored "xaby".
		ExampleMatcher matcher = ExampleMatcher.matching().withIgnoreNullValues()
				.withStringMatcher(ExampleMatcher.StringMatcher.CONTAINING);
		return this.dataSourceRepository.findAll(Example.of(probe, matcher), pageable);
	}
}
