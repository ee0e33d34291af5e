/*
 * Read-only lookups of data source entities, each delegating straight to the repository with no
 * caching or transformation. The id and code lookups return null for a blank argument without
 * querying.
 */
package com.torvevio.platform.formengine.starter.service.internal.dataview;

import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.starter.repository.dataview.DataSourceRepository;
import com.torvevio.platform.formengine.starter.service.dataview.DataSourceService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("DataSourceEntityServiceImpl")
public class DataSourceServiceImpl implements DataSourceService {

	/**
	 * The only collaborator; every method reads through this repository.
	 */
	@Autowired
	private DataSourceRepository dataSourceRepository;

	@Override
	public List<DataSourceEntity> findAll() {
		return dataSourceRepository.findAll();
	}
	
	@Override
	public DataSourceEntity findDetailsById(String id) {
		if(StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataSourceRepository.findDetailsById(id);
	}

	@Override
	public DataSourceEntity findDetailsByCode(String code) {
		if(StringUtils.isBlank(code)) {
			return null;
		}
		return this.dataSourceRepository.findDetailsByCode(code);
	}

	@Override
	public List<DataSourceEntity> findByStatus(Integer status) {
		// The status is passed through unchecked, including null, unlike the blank checks on id
		// and code above.
		return this.dataSourceRepository.findByTstatus(status);
	}

}
