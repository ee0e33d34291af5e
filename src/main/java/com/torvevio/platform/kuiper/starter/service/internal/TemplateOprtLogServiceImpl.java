/*
 * Reads and records template operation logs; each create inserts a fresh row tied to a template.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.kuiper.entity.TemplateOprtLogEntity;
import com.torvevio.platform.kuiper.starter.repository.TemplateOprtLogRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateOprtLogService;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 模板操作记录信息服务
 */
@Service("TemplateOprtLogServiceImpl")
public class TemplateOprtLogServiceImpl implements TemplateOprtLogService {

  @Autowired
  private TemplateOprtLogRepository templateOprtLogRepository;

  @Override
  public Set<TemplateOprtLogEntity> findByTemplateId(String templateId) {
    // A blank template id returns an empty set without a query.
    if (StringUtils.isBlank(templateId)) {
      return new HashSet<>();
    }
    return templateOprtLogRepository.findByTemplateId(templateId);
  }

  @Override
  @Transactional
  public TemplateOprtLogEntity create(TemplateOprtLogEntity templateOprtLog) {
    Validate.notNull(templateOprtLog, "模板操作记录必须传入");
    Validate.notNull(templateOprtLog.getTemplate(), "模板操作记录必须指定模板");
    // Clearing the id makes the save insert a new row, even when the caller passes an entity that
    // already has one.
    templateOprtLog.setId(null);
    // A caller-supplied createTime is kept; only a missing one is set to now.
    if (templateOprtLog.getCreateTime() == null) {
      templateOprtLog.setCreateTime(new Date());
    }
    return templateOprtLogRepository.save(templateOprtLog);
  }
}
