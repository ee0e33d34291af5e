/*
 * Turns the processing source on a node template into a runtime node of the matching kind. A
 * service source becomes a servicable node carrying its method. An aggregate data view becomes an
 * aggregate node carrying field, type, scale and view code. A script source becomes a script node
 * carrying the script's file details plus content loaded through the script service. Subclasses
 * call whichever parse method fits the template's source, and each one fails through Validate,
 * quoting the rule code, when that source is absent.
 */
package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;
import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;
import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeAggregateDataViewNode;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeScriptNode;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeServicableNode;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 各运行期服务实现中公共的逻辑，目前为将节点模板中的各种处理源（服务源、数据视图（聚集）、后台脚本）解析为对应的运行期节点
 */
public abstract class AbstractRuntimeService {

  /**
   * Used only by the script parse, to load script content by the script's id.
   */
  @Autowired
  private ScriptService scriptService;

  /**
   * Only the servicable method is carried over; a missing service source makes Validate.notNull
   * throw NullPointerException with the rule code in the message.
   */
  protected RuntimeServicableNode parseByRuntimeSourceServicable(RuleTemplateNodeEntity ruleNodeTemplate, String ruleCode) {
    RuleSourceServicableEntity ruleSourceServicable = ruleNodeTemplate.getSourceServicable();
    Validate.notNull(ruleSourceServicable, "解析处理源是“服务源”的节点定义/节点模板[%s]时，未发现指定的服务源信息", ruleCode);
    RuntimeServicableNode runtimeSourceServicable = new RuntimeServicableNode();
    runtimeSourceServicable.setServicableMethod(ruleSourceServicable.getServicableMethod());
    return runtimeSourceServicable;
  }

  /**
   * Two checks in order: the view source must exist, and then its view code must be non-blank, so
   * a code of only spaces fails the second check. Field, type and scale are passed through without
   * checks.
   */
  protected RuntimeAggregateDataViewNode parseByRuntimeSourceAggregateDataView(RuleTemplateNodeEntity ruleNodeTemplate, String ruleCode) {
    RuleSourceAggregateDataViewEntity ruleSourceAggregateDataView = ruleNodeTemplate.getSourceAggregateDataView();
    Validate.notNull(ruleSourceAggregateDataView, "解析处理源是“数据视图（聚集）”的节点定义/节点模板[%s]时，未发现指定的数据视图信息", ruleCode);
    String viewCode = ruleSourceAggregateDataView.getViewCode();
    Validate.notBlank(viewCode, "解析处理源是“数据视图（聚集）”的节点定义/节点模板[%s]时，未发现指定的数据视图code信息!!", ruleCode);

    RuntimeAggregateDataViewNode runtimeSourceAggregateDataView = new RuntimeAggregateDataViewNode();
    runtimeSourceAggregateDataView.setAggregateField(ruleSourceAggregateDataView.getAggregateField());
    runtimeSourceAggregateDataView.setAggregateType(ruleSourceAggregateDataView.getAggregateType());
    runtimeSourceAggregateDataView.setScale(ruleSourceAggregateDataView.getScale());
    runtimeSourceAggregateDataView.setViewCode(viewCode);
    return runtimeSourceAggregateDataView;
  }

  protected RuntimeScriptNode parseByRuntimeSourceScript(RuleTemplateNodeEntity ruleNodeTemplate, String ruleCode) {
    RuleSourceScriptEntity ruleSourceScriptEntity = ruleNodeTemplate.getSourceScript();
    Validate.notNull(ruleSourceScriptEntity, "解析处理源是“后台脚本”的节点定义/节点模板[%s]时，未发现指定的脚本信息", ruleCode);
    // Only the source is checked; the nested script entity is used without a null check, so a
    // source without one stops at the getters below.
    ScriptEntity scriptEntity = ruleSourceScriptEntity.getScript();
    RuntimeScriptNode runtimeSourceGroovy = new RuntimeScriptNode();
    runtimeSourceGroovy.setFileCode(scriptEntity.getFileCode());
    runtimeSourceGroovy.setFileName(scriptEntity.getFileName());
    runtimeSourceGroovy.setLanguage(scriptEntity.getLanguage());
    runtimeSourceGroovy.setScriptId(scriptEntity.getId());
    // Content is fetched by the same id stored on the node, so the node ends up holding both the
    // id and the script text.
    String scriptContent = scriptService.findContentById(scriptEntity.getId());
    runtimeSourceGroovy.setScriptContent(scriptContent);
    return runtimeSourceGroovy;
  }

}
