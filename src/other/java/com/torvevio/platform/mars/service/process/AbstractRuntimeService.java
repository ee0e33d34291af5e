/*
 * Turns a template node's configured source into a new runtime source object. Each parse method
 * reads one kind of source from the node. If that source is missing, it fails with a Validate
 * exception whose message names ruleCode. Otherwise it copies the source's fields into a fresh
 * runtime object. The script variant also loads the script body through the injected
 * ScriptService, so only it depends on container wiring.
 */
package com.torvevio.platform.mars.service.process;

import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;
import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;
import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.service.cache.RuntimeSourceAggregateDataView;
import com.torvevio.platform.mars.service.cache.RuntimeSourceScript;
import com.torvevio.platform.mars.service.cache.RuntimeSourceServicable;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 运行时服务接口公共抽象实现。
 */
public abstract class AbstractRuntimeService {

  /**
   * Spring field-injects this, so parseByRuntimeSourceScript only works on container-managed
   * subclasses; on an instance made with new it stays null.
   */
  @Autowired
  private ScriptService scriptService;

  /**
   * 将模板定义节点和模板定义的服务源，解析为运行时的服务源信息。
   * 
   * @param ruleNodeTemplate
   * @param ruleCode
   * @return
   */
  protected RuntimeSourceServicable parseByRuntimeSourceServicable(RuleTemplateNodeEntity ruleNodeTemplate, String ruleCode) {
    RuleSourceServicableEntity ruleSourceServicable = ruleNodeTemplate.getSourceServicable();
    // Validate.notNull throws NullPointerException with this message, and ruleCode fills the %s
    // placeholder.
    Validate.notNull(ruleSourceServicable, "解析处理源是“服务源”的节点定义/节点模板[%s]时，未发现指定的服务源信息", ruleCode);
    RuntimeSourceServicable runtimeSourceServicable = new RuntimeSourceServicable();
    runtimeSourceServicable.setServicableMethod(ruleSourceServicable.getServicableMethod());

    return runtimeSourceServicable;
  }

  /**
   * 将模板定义节点和模板定义的聚合数据视图，解析为运行时的数据视图信息。
   * 
   * @param ruleNodeTemplate
   * @param ruleCode
   * @return
   */
  protected RuntimeSourceAggregateDataView parseByRuntimeSourceAggregateDataView(RuleTemplateNodeEntity ruleNodeTemplate, String ruleCode) {
    RuleSourceAggregateDataViewEntity ruleSourceAggregateDataView = ruleNodeTemplate.getSourceAggregateDataView();
    Validate.notNull(ruleSourceAggregateDataView, "解析处理源是“数据视图（聚集）”的节点定义/节点模板[%s]时，未发现指定的数据视图信息", ruleCode);
    String viewCode = ruleSourceAggregateDataView.getViewCode();
    // Rejects null, empty or whitespace-only view codes: null gives NullPointerException and blank
    // gives IllegalArgumentException. The aggregate field, type and scale copied below are not
    // checked.
    Validate.notBlank(viewCode, "解析处理源是“数据视图（聚集）”的节点定义/节点模板[%s]时，未发现指定的数据视图code信息!!", ruleCode);

    RuntimeSourceAggregateDataView runtimeSourceAggregateDataView = new RuntimeSourceAggregateDataView();
    runtimeSourceAggregateDataView.setAggregateField(ruleSourceAggregateDataView.getAggregateField());
    runtimeSourceAggregateDataView.setAggregateType(ruleSourceAggregateDataView.getAggregateType());
    runtimeSourceAggregateDataView.setScale(ruleSourceAggregateDataView.getScale());
    runtimeSourceAggregateDataView.setViewCode(viewCode);

    return runtimeSourceAggregateDataView;
  }

  /**
   * 将模板定义节点和模板定义的后台脚本，解析为运行时的脚本信息。
   * 
   * @param ruleNodeTemplate
   * @param ruleCode
   * @return
   */
  protected RuntimeSourceScript parseByRuntimeSourceScript(RuleTemplateNodeEntity ruleNodeTemplate, String ruleCode) {
    RuleSourceScriptEntity ruleSourceScriptEntity = ruleNodeTemplate.getSourceScript();
    Validate.notNull(ruleSourceScriptEntity, "解析处理源是“后台脚本”的节点定义/节点模板[%s]时，未发现指定的脚本信息", ruleCode);

    ScriptEntity scriptEntity = ruleSourceScriptEntity.getScript();
    RuntimeSourceScript runtimeSourceGroovy = new RuntimeSourceScript();
    runtimeSourceGroovy.setFileCode(scriptEntity.getFileCode());
    runtimeSourceGroovy.setFileName(scriptEntity.getFileName());
    runtimeSourceGroovy.setLanguage(scriptEntity.getLanguage());
    runtimeSourceGroovy.setScriptId(scriptEntity.getId());

    // The entity supplies only the metadata; the body is fetched separately by script id, so the
    // returned object carries both metadata and content.
    String scriptContent = scriptService.findContentById(scriptEntity.getId());
    runtimeSourceGroovy.setScriptContent(scriptContent);

    return runtimeSourceGroovy;
  }

}
