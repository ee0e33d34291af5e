package com.torvevio.platform.dictionary.service.local.repository.internal;

import org.springframework.stereotype.Repository;

/**
 * 字典项自定义方法接口类
 *
 */
@Repository("DictItemRepositoryCustom")
public interface DictItemRepositoryCustom {



}
