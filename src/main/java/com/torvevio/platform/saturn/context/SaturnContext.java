/*
 * Declares one mutable holder for the model-generation engine: run-state flags and an error
 * message, mode flags, project location settings, and the five persistent-model services. It fixes
 * no defaults, order of calls or threading rules; implementations such as SimpleSaturnContext
 * decide those.
 */
package com.torvevio.platform.saturn.context;

import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.context.service.PersistentQueryMethodService;
import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.context.service.PersistentUpdateMethodService;

/**
 * 静态模型产生引擎的上下文，范围为整个引擎。其中记录引擎的运行状态（是否初始化、是否完成、是否出错）、工程设定以及静态模型的各个服务
 */
public interface SaturnContext {

  /**
   * Boolean wrappers allow null, so callers that unbox these flags must handle a null value.
   */
  Boolean getInited();

  void setInited(Boolean inited);

  Boolean getCompleted();

  void setCompleted(Boolean completed);

  Boolean getException();

  void setException(Boolean exception);

  /**
   * Holds the failure text that goes with the exception flag; nothing in this contract forces the
   * two to be set together.
   */
  String getErrorMgs();

  void setErrorMgs(String errorMgs);

  Boolean getOnlyScan();

  void setOnlyScan(Boolean onlyScan);

  Boolean getOnlyBuildVo();

  void setOnlyBuildVo(Boolean onlyBuildVo);

  Boolean getOnlyBuildEntity();

  void setOnlyBuildEntity(Boolean onlyBuildEntity);

  /**
   * The type is an array, so an implementation may hand out the same instance its setter received.
   */
  String[] getRootScanPackages();

  void setRootScanPackages(String[] rootScanPackages);

  String getProjectAbsolutePath();

  void setProjectAbsolutePath(String projectAbsolutePath);

  String getProjectSrcPath();

  void setProjectSrcPath(String projectSrcPath);

  String getRootPackage();

  void setRootPackage(String rootPackage);

  /**
   * The service slots are plain properties, so they stay empty until someone calls the setters.
   */
  PersistentClassService getPersistentClassService();

  void setPersistentClassService(PersistentClassService persistentClassService);

  PersistentPropertyService getPersistentPropertyService();

  void setPersistentPropertyService(PersistentPropertyService persistentPropertyService);

  PersistentQueryMethodService getPersistentQueryMethodService();

  void setPersistentQueryMethodService(PersistentQueryMethodService persistentQueryMethodService);

  PersistentRelationService getPersistentRelationService();

  void setPersistentRelationService(PersistentRelationService persistentRelationService);

  PersistentUpdateMethodService getPersistentUpdateMethodService();

  void setPersistentUpdateMethodService(PersistentUpdateMethodService persistentUpdateMethodService);
}
