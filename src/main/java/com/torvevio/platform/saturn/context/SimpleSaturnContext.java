/*
 * Holds the context as plain fields with one-line getters and setters, with no validation and no
 * copying. The four run-state fields are volatile, so a write on one thread is seen by later reads
 * on another. The mode flags, paths and services are ordinary fields that are meant to be set
 * before the object is shared. Nothing ties the fields together: setting exception does not fill
 * errorMgs, and setting completed does not touch inited.
 */
package com.torvevio.platform.saturn.context;

import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.context.service.PersistentQueryMethodService;
import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.context.service.PersistentUpdateMethodService;

/**
 * 上下文的简单实现。状态字段由引擎线程写入、由调用者线程读取，所以使用volatile；状态的初始值均为false
 */
public class SimpleSaturnContext implements SaturnContext {

  /**
   * Starts as false rather than null, so unboxing the getter straight after construction does not
   * throw.
   */
  private volatile Boolean inited = false;
  private volatile Boolean completed = false;
  private volatile Boolean exception = false;
  /**
   * Starts as null and only holds text once a caller sets it.
   */
  private volatile String errorMgs;
  /**
   * This field is not volatile, so a value set on one thread is guaranteed visible on another only
   * through some other happens-before edge, such as starting that thread after the set.
   */
  private Boolean onlyScan = false;
  private Boolean onlyBuildVo = false;
  private Boolean onlyBuildEntity = false;
  /**
   * Stored by reference, so later changes to the caller's array show through getRootScanPackages.
   */
  private String[] rootScanPackages;
  private String projectAbsolutePath;
  private String projectSrcPath;
  private String rootPackage;
  /**
   * The five service fields start as null and are filled only through their setters.
   */
  private PersistentClassService persistentClassService;
  private PersistentPropertyService persistentPropertyService;
  private PersistentQueryMethodService persistentQueryMethodService;
  private PersistentRelationService persistentRelationService;
  private PersistentUpdateMethodService persistentUpdateMethodService;

  @Override
  public Boolean getInited() {
    return inited;
  }

  @Override
  public void setInited(Boolean inited) {
    // A null argument is stored as is, after which any code that unboxes getInited throws.
    this.inited = inited;
  }

  @Override
  public Boolean getCompleted() {
    return completed;
  }

  @Override
  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }

  @Override
  public Boolean getException() {
    return exception;
  }

  @Override
  public void setException(Boolean exception) {
    // No check ties this flag to errorMgs; callers must set both.
    this.exception = exception;
  }

  @Override
  public String getErrorMgs() {
    return errorMgs;
  }

  @Override
  public void setErrorMgs(String errorMgs) {
    this.errorMgs = errorMgs;
  }

  @Override
  public Boolean getOnlyScan() {
    return onlyScan;
  }

  @Override
  public void setOnlyScan(Boolean onlyScan) {
    this.onlyScan = onlyScan;
  }

  @Override
  public Boolean getOnlyBuildVo() {
    return onlyBuildVo;
  }

  @Override
  public void setOnlyBuildVo(Boolean onlyBuildVo) {
    this.onlyBuildVo = onlyBuildVo;
  }

  @Override
  public Boolean getOnlyBuildEntity() {
    return onlyBuildEntity;
  }

  @Override
  public void setOnlyBuildEntity(Boolean onlyBuildEntity) {
    this.onlyBuildEntity = onlyBuildEntity;
  }

  @Override
  public String[] getRootScanPackages() {
    return rootScanPackages;
  }

  @Override
  public void setRootScanPackages(String[] rootScanPackages) {
    // The array is kept, not copied.
    this.rootScanPackages = rootScanPackages;
  }

  @Override
  public String getProjectAbsolutePath() {
    return projectAbsolutePath;
  }

  @Override
  public void setProjectAbsolutePath(String projectAbsolutePath) {
    this.projectAbsolutePath = projectAbsolutePath;
  }

  @Override
  public String getProjectSrcPath() {
    return projectSrcPath;
  }

  @Override
  public void setProjectSrcPath(String projectSrcPath) {
    this.projectSrcPath = projectSrcPath;
  }

  @Override
  public String getRootPackage() {
    return rootPackage;
  }

  @Override
  public void setRootPackage(String rootPackage) {
    this.rootPackage = rootPackage;
  }

  @Override
  public PersistentClassService getPersistentClassService() {
    return persistentClassService;
  }

  @Override
  public void setPersistentClassService(PersistentClassService persistentClassService) {
    // Replaces any earlier service without checking or releasing it.
    this.persistentClassService = persistentClassService;
  }

  @Override
  public PersistentPropertyService getPersistentPropertyService() {
    return persistentPropertyService;
  }

  @Override
  public void setPersistentPropertyService(PersistentPropertyService persistentPropertyService) {
    this.persistentPropertyService = persistentPropertyService;
  }

  @Override
  public PersistentQueryMethodService getPersistentQueryMethodService() {
    return persistentQueryMethodService;
  }

  @Override
  public void setPersistentQueryMethodService(PersistentQueryMethodService persistentQueryMethodService) {
    this.persistentQueryMethodService = persistentQueryMethodService;
  }

  @Override
  public PersistentRelationService getPersistentRelationService() {
    return persistentRelationService;
  }

  @Override
  public void setPersistentRelationService(PersistentRelationService persistentRelationService) {
    this.persistentRelationService = persistentRelationService;
  }

  @Override
  public PersistentUpdateMethodService getPersistentUpdateMethodService() {
    return persistentUpdateMethodService;
  }

  @Override
  public void setPersistentUpdateMethodService(PersistentUpdateMethodService persistentUpdateMethodService) {
    this.persistentUpdateMethodService = persistentUpdateMethodService;
  }
}
