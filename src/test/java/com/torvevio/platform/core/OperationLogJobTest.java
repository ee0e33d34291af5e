package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.entity.log.LoggerInfoEntity;
import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;
import com.torvevio.platform.core.service.LoggerInfoEntityService;
import com.torvevio.platform.core.service.LoggerTemplateEntityService;
import com.torvevio.platform.user.common.service.position.PositionLevelService;
import com.torvevio.platform.user.common.vo.PositionLevelVo;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.test.context.support.WithMockUser;

/** Operation logs: a stored, enabled template makes a call of the matching method write a log record. */
@WithMockUser("admin")
class OperationLogJobTest extends PlatformTestBase {

  @Autowired
  private LoggerTemplateEntityService loggerTemplateEntityService;

  @Autowired
  private LoggerInfoEntityService loggerInfoEntityService;

  @Autowired
  private PositionLevelService positionLevelService;

  private LoggerTemplateEntity template(String code) {
    LoggerTemplateEntity template = new LoggerTemplateEntity();
    template.setCode(code);
    template.setName("新增职级日志");
    template.setType("create");
    template.setModule("positionLevel" + code);
    template.setMethodName("com.torvevio.platform.user.service.local.service.internal.PositionLevelServiceImpl.create");
    template.setMethodParamIndex(0);
    template.setMethodParamProperty("code");
    template.setExpression("{user}新增了职级");
    template.setCompare(false);
    return template;
  }

  private PositionLevelVo level(String code) {
    PositionLevelVo level = new PositionLevelVo();
    level.setCode(code);
    level.setName("职级" + code);
    level.setCreateUser("admin");
    level.setModifyUser("admin");
    return level;
  }

  @Test
  void matchingCallWritesALogRecord() {
    String code = "log" + System.nanoTime();
    LoggerTemplateEntity template = loggerTemplateEntityService.create(template(code));
    positionLevelService.create(level(code));
    List<LoggerInfoEntity> logs = loggerInfoEntityService.findByOpidAndModule(code, template.getModule(), "create", PageRequest.of(0, 10)).getContent();
    assertEquals(1, logs.size());
    assertEquals("admin新增了职级", logs.get(0).getMsg());

    // a template without its expression is refused
    LoggerTemplateEntity incomplete = template(code + "c");
    incomplete.setExpression(null);
    assertThrows(RuntimeException.class, () -> loggerTemplateEntityService.create(incomplete));
  }
}
