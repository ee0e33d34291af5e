/*
 * Registers Spring beans at startup for the custom classes named by prefabricated data-auth
 * entries. init collects distinct class names from entries not marked deleted. registBeans loads
 * each class, checks that it implements DataAuthPrefabricateCustomService and removes any existing
 * definition of an annotated class. regist then adds a plain bean definition under the class's
 * uncapitalized simple name. The process reports sort 100, doProcess true and stopOnException
 * true.
 */
package com.torvevio.platform.core.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;
import com.torvevio.platform.core.service.dauth.DataAuthPrefabricateCustomService;
import com.torvevio.platform.core.service.dauth.DataAuthPrefabricateEntityService;

import java.beans.Introspector;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * 业务代码初始化流程
 *
 */
@Component
public class DataAuthPrefabricateCustomInitProcess implements InitProcessService {
  
  @Autowired
  private DataAuthPrefabricateEntityService dataAuthPrefabricateEntityService;
  
  @Override
  public int sort() {
    return 100;
  }

  @Override
  public boolean doProcess() {
    return true;
  }

  @Override
  public boolean stopOnException() {
    return true;
  }

  @Override
  public void init() {
    List<DataAuthPrefabricateEntity> presets = dataAuthPrefabricateEntityService.findAllOnlyNotDelete();
    // Each customClass is cut at its last dot, so "a.b.MyAuth.handle" gives "a.b.MyAuth"; a value
    // without a dot is kept whole, and the set drops repeats.
    Set<String> classPaths = presets.stream().map(e -> StringUtils.substringBeforeLast(e.getCustomClass(), ".")).collect(Collectors.toSet());
    this.registBeans(classPaths);
  }

  /**
   * @param classPaths 类名集合
   */
  private void registBeans(Set<String> classPaths) {
    if(CollectionUtils.isEmpty(classPaths)) {
      return;
    }
    //获取spring bean 工厂
    ApplicationContext context = ApplicationContextUtils.getApplicationContext();
    DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context.getAutowireCapableBeanFactory();
    for (String clzPath : classPaths) {
      if(StringUtils.isBlank(clzPath)) {
        continue;
      }
      try {
        //获取一个java类
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Passing false loads the class through the context class loader without running its
        // static initializers.
        Class<?> clz = Class.forName(clzPath, false, classLoader);
        // A class that does not implement the interface stops registration with an
        // IllegalArgumentException from Validate.
        Validate.isTrue(DataAuthPrefabricateCustomService.class.isAssignableFrom(clz), "【%s】类不是DataAuthPrefabricateCustomService的实现类，请检查！", clzPath);
        //查找Component注解，已注册的bean定义先移除再重新注册
        Component component = AnnotationUtils.findAnnotation(clz, Component.class);
        // Classes without Component skip the removal and are only registered.
        if(component != null) {
          // The bean name is worked out as Spring's default naming does unless the annotation names it.
          // The old definition must exist, because the factory throws when removing an unknown
          // name.
          beanFactory.removeBeanDefinition(
            StringUtils.isBlank(component.value()) 
              ? Introspector.decapitalize(ClassUtils.getShortName(clz)) 
              : component.value());
          // regist always names the bean after the simple class name, so when the annotation gives
          // an explicit value the new definition's name can differ from the removed one.
          this.regist(clz, beanFactory);
          continue;
        }
        this.regist(clz, beanFactory);
      } catch (ClassNotFoundException e) {
        // The message carries the class name that could not be found; the ClassNotFoundException
        // itself is not attached.
        throw new IllegalArgumentException(String.format("初始化时，未能发现指定类【%s】", clzPath));
      }
    }
  }

  /**
   * 将指定类加载到spring工厂 eg:a.b.c.DateUtils --> dateUtils
   * @param clz 类
   * @param beanFactory 工厂类
   */
  private void regist(Class<?> clz, DefaultListableBeanFactory beanFactory) {
    GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
    beanDefinition.setBeanClass(clz);
    // The name is the text after the last dot of the binary name, so a nested class
    // "a.b.Outer$Inner" becomes "outer$Inner".
    String beanName = StringUtils.uncapitalize(StringUtils.substringAfterLast(clz.getName(), "."));
    beanFactory.registerBeanDefinition(beanName, beanDefinition);
  }
}
