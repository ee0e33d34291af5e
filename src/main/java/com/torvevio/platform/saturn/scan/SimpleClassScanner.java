/*
 * Finds the model classes for the engine. For each configured root package, it lists class files
 * on the classpath through Spring's resource resolver and keeps those annotated with SaturnEntity
 * by reading class metadata without loading the class. It then loads each match without
 * initialising it and hands it to an OwnerTagJavassistAnalysis. Results are keyed by class name in
 * the order found, so overlapping packages or duplicate class files yield one model per class. The
 * class loader comes from the current thread, falling back to this class's own loader, and is
 * registered once with javassist's default pool before any analysis.
 */
package com.torvevio.platform.saturn.scan;

import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;
import com.torvevio.platform.saturn.model.PersistentClass;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javassist.ClassPool;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * 扫描上下文中设定的各个根包路径（包括子包），找到所有使用了SaturnEntity注解的类，并按照OwnerTag的规则解析为静态模型。
 * 类从当前线程的上下文类加载器中加载（引擎的eve(URL...)会为其线程设定包括给定路径的类加载器）
 */
public class SimpleClassScanner implements ClassScanner {

  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClassScanner.class);

  /**
   * Class loaders already added to javassist's default pool, which OwnerTagJavassistAnalysis also
   * uses.
   */
  private static final Set<ClassLoader> POOL_LOADERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

  @Override
  public Collection<PersistentClass> handle(SaturnContext context) {
    String[] rootScanPackages = context.getRootScanPackages();
    // Validate.isTrue throws IllegalArgumentException for a null or empty array. Blank entries
    // inside a non-empty array pass this check and are skipped below.
    Validate.isTrue(rootScanPackages != null && rootScanPackages.length > 0, "必须设定静态模型扫描根目录!!");
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if (classLoader == null) {
      classLoader = SimpleClassScanner.class.getClassLoader();
    }
    ClassPool classPool = ClassPool.getDefault();
    // ClassPool.getDefault is a shared singleton, so each loader's path is inserted at most once.
    // add returns false for a loader already seen, and the synchronized set makes this
    // check-and-add atomic across concurrent scans.
    if (POOL_LOADERS.add(classLoader)) {
      classPool.insertClassPath(new LoaderClassPath(classLoader));
    }

    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
    // The caching factory reuses parsed metadata when a resource is reached through more than one
    // root package.
    MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resolver);
    OwnerTagJavassistAnalysis analysis = new OwnerTagJavassistAnalysis();
    // one entry per class, even when the given packages overlap
    Map<String, PersistentClass> persistentClasses = new LinkedHashMap<>();
    for (String rootScanPackage : rootScanPackages) {
      if (StringUtils.isBlank(rootScanPackage)) {
        continue;
      }
      String pattern = "classpath*:" + StringUtils.replace(rootScanPackage.trim(), ".", "/") + "/**/*.class";
      Resource[] resources;
      try {
        resources = resolver.getResources(pattern);
      } catch (IOException e) {
        // A resolver failure aborts the whole scan instead of skipping the package.
        throw new IllegalArgumentException("扫描静态模型根目录[" + rootScanPackage + "]时发生错误：" + e.getMessage(), e);
      }
      for (Resource resource : resources) {
        String className;
        try {
          MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
          if (!metadataReader.getAnnotationMetadata().hasAnnotation(SaturnEntity.class.getName())) {
            continue;
          }
          className = metadataReader.getClassMetadata().getClassName();
        } catch (IOException e) {
          // An unreadable file is only logged and skipped, while a class that cannot be loaded or
          // analysed aborts the scan below.
          LOGGER.warn("无法读取类文件：{}", resource.getDescription());
          continue;
        }
        // Checked before loading, so a class reached from two roots is analysed once and keeps the
        // position where it was first found.
        if (persistentClasses.containsKey(className)) {
          continue;
        }
        try {
          // Passing false loads the class without running its static initialisers.
          Class<?> reflectClass = Class.forName(className, false, classLoader);
          persistentClasses.put(className, analysis.analysis(reflectClass, classPool));
        } catch (ClassNotFoundException | NotFoundException e) {
          throw new IllegalArgumentException("未能加载静态模型类[" + className + "]：" + e.getMessage(), e);
        }
        LOGGER.debug("已扫描静态模型：{}", className);
      }
    }
    // Returns the map's values in insertion order; the result is empty when no class carries
    // SaturnEntity.
    return persistentClasses.values();
  }
}
