/*
 * Runs the model pipeline in two phases on one shared context. First, each configured scanner
 * returns persistent classes, which are keyed by class name and handed to the class service. Then,
 * unless the run is scan-only, each generate handler runs in the order it was added. The run
 * happens either on a new thread with its own context class loader, returning a future that waits
 * on the context's completed flag, or synchronously in the caller. Failures are recorded on the
 * context instead of being thrown, and the nested builder validates settings and fills a fresh
 * context before creating the engine.
 */
package com.torvevio.platform.saturn.engine;

import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.context.SimpleSaturnContext;
import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.context.service.PersistentQueryMethodService;
import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.context.service.PersistentServiceFactory;
import com.torvevio.platform.saturn.context.service.PersistentUpdateMethodService;
import com.torvevio.platform.saturn.engine.handler.AbstractGenerateHandler;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.scan.ClassScanner;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 静态模型产生引擎的入口类
 * 
 * <p>
 * 本平台将启动一个线程来进行代码扫描与静态模型的生产以及相关过程
 * 
 * <p>
 * 静态模型的生产将分为以下几个阶段
 * <ul>
 * <li>1、持久类及其关联内容收集阶段</li>
 * <li>2、持久类属性信息收集阶段</li>
 * <li>3、方法信息收集阶段</li>
 * </ul>
 */
public final class SaturnEngine {

  private static final Logger LOGGER = LoggerFactory.getLogger(SaturnEngine.class);

  /**
   * 静态模型产生引擎的上下文对象，该对象的范围为整个引擎，属于全局对象，所有内容都将基于该上下文进行操作
   */
  private SaturnContext saturnContext;

  /**
   * 扫描器，该引擎的扫描器为一个扫描链
   */
  private Set<ClassScanner> classScanners;

  /**
   * 生成器，该引擎的代码生成器为一个生成链
   */
  private Set<AbstractGenerateHandler> generateHandlers;

  /**
   * Only the nested Builder creates engines, after it has filled the context with services and
   * paths.
   */
  private SaturnEngine(SaturnContext saturnContext) {
    this.saturnContext = saturnContext;
  }

  /**
   * 静态模型产生引擎的启动方法，该方法将启动产生引擎进入扫描，解析、输出的过程，该方法是一个异步过程，将启动单独线程来进行静态模型的生成动作
   * 
   * <p>
   * 本方法将输出静态模型生成的关键信息（如是否生成完毕、是否产生错误等信息），所有信息均可以从返回的参数对象中获取
   * 
   * <p>
   * 本方法将启动一个单独的线程来执行整个生成过程，本方法的主线程只负责线程启动以及反馈，而不会主动中断子线程，子线程的生命周期便是整个生成过程
   * 
   * @param classFolderUrls
   *          类加载器所需要的classPath
   */
  public SaturnFuture eve(URL... classFolderUrls) {
    // The future reads the same context that the worker thread writes, and the worker notifies
    // this future's monitor, which is the one waitForCompleted waits on.
    final SaturnFuture saturnFuture = new SaturnFutureImpl(saturnContext);
    // Only this Thread's run method is used: it is passed as the Runnable of saturnThread below,
    // so the work executes on the thread named Saturn Engine Thread.
    Runnable saturnRunnable = new Thread(() -> {
      // 扫描所有源代码java文件、class文件以及配置文件等
      List<PersistentClass> currentPersistentClasses = new LinkedList<>();
      try {
        // Scanners are held in a LinkedHashSet, so they run in the order they were added, and
        // their results are appended into one list.
        for (ClassScanner classScannerItem : classScanners) {
          currentPersistentClasses.addAll(classScannerItem.handle(saturnContext));
        }
        // 最后将所有找到的类送进上下文，随后可以处理句柄中找到该对象
        Map<String, PersistentClass> persistentClassMapping = currentPersistentClasses.stream().collect(Collectors.toMap(PersistentClass::getClassName, persistentClass -> persistentClass));
        PersistentClassService persistentClassService = this.saturnContext.getPersistentClassService();
        persistentClassService.refreshAllPersistent(persistentClassMapping);
        // Inited is set only after the refresh succeeds, so isInitiated being true means the class
        // service holds this scan's result.
        this.saturnContext.setInited(true);
      } catch (Exception e) {
        this.saturnContext.setException(true);
        this.saturnContext.setErrorMgs(e.getMessage());
        LOGGER.error(e.getMessage(), e);
        // Completed must be set before notify, because the waiter's loop exits only when it sees
        // the flag; the return below skips generation entirely.
        this.saturnContext.setCompleted(true);
        synchronized (saturnFuture) {
          saturnFuture.notify();
        }
        return;
      }

      try {
        // 如果已经在扫描以后不再继续后续处理，那么这里子线程运行结束
        if (this.saturnContext.getOnlyScan() || generateHandlers == null || generateHandlers.isEmpty()) {
          return;
        }
        // 将后续工作依次交由各个生成器来完成
        for (AbstractGenerateHandler generateHandler : this.generateHandlers) {
          generateHandler.handle(this.saturnContext);
        }
      } catch (Exception e) {
        this.saturnContext.setException(true);
        this.saturnContext.setErrorMgs(e.getMessage());
        LOGGER.error(e.getMessage(), e);
      } finally {
        // This finally block covers success, the early return and failure, so a waiting caller is
        // always released once generation ends.
        this.saturnContext.setCompleted(true);
        synchronized (saturnFuture) {
          saturnFuture.notify();
        }
      }
    });
    Thread saturnThread = new Thread(saturnRunnable, "Saturn Engine Thread");
    // With URLs given, the thread gets a URLClassLoader whose parent is the caller's context
    // loader; classes are looked up in the parent first, then in the given folders.
    if (classFolderUrls != null && classFolderUrls.length > 0) {
      URLClassLoader currentClassLoader = new URLClassLoader(classFolderUrls, Thread.currentThread().getContextClassLoader());
      saturnThread.setContextClassLoader(currentClassLoader);
    } else {
      saturnThread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
    }
    // Returns at once; callers block on waitForCompleted and then read the flags from the future.
    saturnThread.start();
    return saturnFuture;
  }

  /**
   * 在当前线程中同步执行扫描与生成过程
   */
  public void eve() {
    // 扫描所有源代码java文件、class文件以及配置文件等
    List<PersistentClass> currentPersistentClasses = new LinkedList<>();
    // Same two phases as the threaded version, but run on the caller's thread with its current
    // context class loader and no notify; the outcome is read from the context flags.
    try {
      for (ClassScanner classScannerItem : classScanners) {
        currentPersistentClasses.addAll(classScannerItem.handle(saturnContext));
      }
      // 最后将所有找到的类送进上下文，随后可以处理句柄中找到该对象
      Map<String, PersistentClass> persistentClassMapping = currentPersistentClasses.stream().collect(Collectors.toMap(PersistentClass::getClassName, persistentClass -> persistentClass));
      PersistentClassService persistentClassService = this.saturnContext.getPersistentClassService();
      persistentClassService.refreshAllPersistent(persistentClassMapping);
      this.saturnContext.setInited(true);
    } catch (Exception e) {
      this.saturnContext.setException(true);
      this.saturnContext.setErrorMgs(e.getMessage());
      LOGGER.error(e.getMessage(), e);
      // Completed is set on scan failure too, so readers of the context see the run as finished.
      this.saturnContext.setCompleted(true);
      return;
    } 

    try {
      // 如果已经在扫描以后不再继续后续处理，那么这里运行结束
      if (this.saturnContext.getOnlyScan() || generateHandlers == null || generateHandlers.isEmpty()) {
        return;
      }
      // 将后续工作依次交由各个生成器来完成
      for (AbstractGenerateHandler generateHandler : this.generateHandlers) {
        generateHandler.handle(this.saturnContext);
      }
    } catch (Exception e) {
      this.saturnContext.setException(true);
      this.saturnContext.setErrorMgs(e.getMessage());
      LOGGER.error(e.getMessage(), e);
    } finally {
      this.saturnContext.setCompleted(true);
    }
  }

  public SaturnContext getSaturnContext() {
    return saturnContext;
  }

  /**
   * Setters only store values and return this for chaining; every check happens in build.
   */
  public static class Builder {

    private PersistentServiceFactory persistentServiceFactory;
    private File projectRoot;
    private String[] rootScanPackages;
    private String projectRootPackage;
    /**
     * Default relative source folder, stored in the context only when the run is not scan-only.
     */
    private String projectSrcPath = "src/main/java";
    /**
     * Defaults to false, so build applies the full validation unless scan-only is switched on.
     */
    private Boolean onlyScan = false;
    private Boolean onlyBuildEntity = false;
    private Boolean onlyBuildVo = false;

    public Builder setProjectRoot(File projectRoot) {
      // A null root is ignored, which keeps any earlier value.
      if (projectRoot == null) {
        return this;
      }
      this.projectRoot = projectRoot;
      return this;
    }

    public Builder setPersistentServiceFactory(PersistentServiceFactory persistentServiceFactory) {
      this.persistentServiceFactory = persistentServiceFactory;
      return this;
    }

    public Builder setProjectSrcPath(String projectSrcPath) {
      this.projectSrcPath = projectSrcPath;
      return this;
    }

    public Builder onlyScan(Boolean onlyScan) {
      this.onlyScan = onlyScan;
      return this;
    }

    public Builder setProjectRootPackage(String projectRootPackage) {
      this.projectRootPackage = projectRootPackage;
      return this;
    }

    public Builder setRootScanPackages(String[] rootScanPackages) {
      this.rootScanPackages = rootScanPackages;
      return this;
    }

    public Builder onlyBuildEntity(Boolean onlyBuildEntity) {
      this.onlyBuildEntity = onlyBuildEntity;
      return this;
    }

    public Builder onlyBuildVo(Boolean onlyBuildVo) {
      this.onlyBuildVo = onlyBuildVo;
      return this;
    }

    /**
     * The set is created on the first add, so it stays null when no scanner is added; null
     * scanners are skipped, and adding the same instance again has no effect.
     */
    public Builder addClassScanners(ClassScanner classScanner) {
      if (classScanner == null) {
        return this;
      }
      if (classScanners == null) {
        classScanners = new LinkedHashSet<>();
      }
      classScanners.add(classScanner);
      return this;
    }

    /**
     * Same lazy set and null handling as the scanners; the order of insertion is the order the
     * handlers run in.
     */
    public Builder addGenerateHandlers(AbstractGenerateHandler generateHandler) {
      if (generateHandler == null) {
        return this;
      }
      if (generateHandlers == null) {
        generateHandlers = new LinkedHashSet<>();
      }
      generateHandlers.add(generateHandler);
      return this;
    }

    private Set<ClassScanner> classScanners;
    private Set<AbstractGenerateHandler> generateHandlers;

    public SaturnEngine build() {
      // Scan packages and the service factory are required in every mode. Project root, root
      // package, at least one scanner and source path are required only when onlyScan is not TRUE,
      // and a null onlyScan counts as false.
      Validate.isTrue((rootScanPackages != null) && (rootScanPackages.length > 0), "必须设定静态模型扫描根目录!!");
      Validate.notNull(persistentServiceFactory, "必须设定模型服务层工厂（否则无法向外部调用者提供服务）");
      if (!Boolean.TRUE.equals(onlyScan)) {
        Validate.notNull(projectRoot, "必须设定当前工程的完整工作目录!!");
        Validate.notBlank(projectRootPackage, "必须设定当前工程的根包路径!!");
        Validate.isTrue(classScanners != null && !classScanners.isEmpty(), "必须设定至少一个类扫描处理器!!");
        Validate.notBlank(projectSrcPath, "工程主源代码路径必须指定!!");
      }

      // Each factory method is called once per build, and a null result from any of them makes
      // build fail.
      PersistentClassService persistentClassService = persistentServiceFactory.createPersistentClassService();
      PersistentPropertyService persistentPropertyService = persistentServiceFactory.createPersistentPropertyService();
      PersistentQueryMethodService persistentQueryMethodService = persistentServiceFactory.createPersistentQueryMethodService();
      PersistentRelationService persistentRelationService = persistentServiceFactory.createPersistentRelationService();
      PersistentUpdateMethodService persistentUpdateMethodService = persistentServiceFactory.createPersistentUpdateMethodService();
      Validate.notNull(persistentClassService, "请在模型服务工厂中，完成persistentClassService实例的生成!!");
      Validate.notNull(persistentPropertyService, "请在模型服务工厂中，完成persistentClassService实例的生成!!");
      Validate.notNull(persistentQueryMethodService, "请在模型服务工厂中，完成persistentClassService实例的生成!!");
      Validate.notNull(persistentRelationService, "请在模型服务工厂中，完成persistentClassService实例的生成!!");
      Validate.notNull(persistentUpdateMethodService, "请在模型服务工厂中，完成persistentClassService实例的生成!!");

      // 创建上下文对象
      SaturnContext saturnContext = new SimpleSaturnContext();
      saturnContext.setPersistentClassService(persistentClassService);
      saturnContext.setPersistentPropertyService(persistentPropertyService);
      saturnContext.setPersistentQueryMethodService(persistentQueryMethodService);
      saturnContext.setPersistentRelationService(persistentRelationService);
      saturnContext.setPersistentUpdateMethodService(persistentUpdateMethodService);
      saturnContext.setRootScanPackages(rootScanPackages);
      // Paths and the root package are stored only when generation can follow, since only then
      // were they validated.
      if (!Boolean.TRUE.equals(onlyScan)) {
        saturnContext.setProjectAbsolutePath(projectRoot.getAbsolutePath());
        saturnContext.setProjectSrcPath(projectSrcPath);
        saturnContext.setRootPackage(projectRootPackage);
      }
      saturnContext.setOnlyScan(onlyScan);
      saturnContext.setOnlyBuildVo(onlyBuildVo);
      saturnContext.setOnlyBuildEntity(onlyBuildEntity);

      SaturnEngine saturnEngine = new SaturnEngine(saturnContext);
      saturnEngine.classScanners = this.classScanners;
      // In scan-only mode the handlers are not copied, so generateHandlers stays null and the
      // generation phase returns early even if handlers were added.
      if (!Boolean.TRUE.equals(onlyScan)) {
        saturnEngine.generateHandlers = this.generateHandlers;
      }
      saturnEngine.saturnContext = saturnContext;
      return saturnEngine;
    }

  }

}
