package com.torvevio.platform.formengine.starter.repository.internal;

import org.springframework.stereotype.Repository;

/**
 * 字典项持久层
 *
 */
@Repository("DictItemRepositoryCustom")
public interface DictItemRepositoryCustom {

}
