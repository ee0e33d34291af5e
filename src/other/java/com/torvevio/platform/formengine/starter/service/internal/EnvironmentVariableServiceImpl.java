/*
 * Reads, saves and deletes environment variables, key/value pairs stored through the repository.
 * Saving with an empty id inserts a new variable but rejects a key that is already in use. Saving
 * with an id changes only the value of that stored variable, and its key must match. Deleting
 * requires the variable to exist.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.EnvironmentVariableEntity;
import com.torvevio.platform.formengine.starter.repository.EnvironmentVariableRepository;
import com.torvevio.platform.formengine.starter.service.EnvironmentVariableService;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("EnvironmentVariableServiceImpl")
public class EnvironmentVariableServiceImpl implements EnvironmentVariableService {

	@Autowired
	private EnvironmentVariableRepository environmentVariableRepository;

	@Override
	public List<EnvironmentVariableEntity> findAll() {
		return this.environmentVariableRepository.findAll();
	}

	@Override
	public EnvironmentVariableEntity findByKey(String key) {
		// Returns whatever the repository finds, which may be null when no variable has this key.
		EnvironmentVariableEntity result = this.environmentVariableRepository.findByEnvKey(key);
		return result;
	}

	@Override
	public EnvironmentVariableEntity findById(String id) {
		return this.environmentVariableRepository.findOne(id);
	}

	@Override
	@Transactional(rollbackOn = Exception.class)
	public EnvironmentVariableEntity save(EnvironmentVariableEntity entity) {
		Validate.notNull(entity,"环境变量不能为空！");
		Validate.notBlank(entity.getEnvKey(),"环境变量的键不能为空！");
		Validate.notNull(entity.getEnvValue(),"环境变量的值不能为Null！");
		// An empty id means insert. The key must not exist yet, and the entity is saved as given.
		if(StringUtils.isEmpty(entity.getId())) {
			EnvironmentVariableEntity exist = this.environmentVariableRepository.findByEnvKey(entity.getEnvKey());
			Validate.isTrue(null==exist, "保存环境变量的键已有重复，请检查！");
			return this.environmentVariableRepository.save(entity);
		}else {
			// An id means update. Only the value is copied onto the stored row, and a key
			// differing from the stored one is rejected, so keys cannot be renamed.
			EnvironmentVariableEntity exist = this.environmentVariableRepository.findOne(entity.getId());
			Validate.notNull(exist, "未找到环境变量，请检查！");
			Validate.isTrue(exist.getEnvKey().equals(entity.getEnvKey()), "修改环境变量，只能修改值！键不匹配，请检查！");
			exist.setEnvValue(entity.getEnvValue());
			return this.environmentVariableRepository.save(exist);
		}

	}

	@Override
	@Transactional(rollbackOn = Exception.class)
	public void delete(String id) {
		Validate.notBlank(id,"删除环境变量ID不能为空！");
		// Loads the row first so an unknown id fails with this message before the delete by id
		// runs.
		EnvironmentVariableEntity exist = this.environmentVariableRepository.findOne(id);
		Validate.notNull(exist, "未找到环境变量，请检查！");
		this.environmentVariableRepository.delete(id);
	}
}
