/*
 * Spring service that stores, searches and deletes registered service-method definitions, and runs
 * one of them by name. invoke checks its input, loads the definition with its details by name,
 * wires a ServicableProxy from request filters, handlers and response filters, and returns what
 * the proxy's eve() yields. Several of those filters get this service itself, so they can call
 * back into it. create checks six required text fields and saves the method before its properties,
 * while deletion removes properties before methods. The search requires a usage scope and turns
 * the other non-blank arguments into a condition map.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodPropertyEntity;
import com.torvevio.platform.formengine.starter.repository.ServicableMethodPropertyRepository;
import com.torvevio.platform.formengine.starter.repository.ServicableMethodRepository;
import com.torvevio.platform.formengine.starter.service.InstanceActivityLogService;
import com.torvevio.platform.formengine.starter.service.InstanceActivityService;
import com.torvevio.platform.formengine.starter.service.InstanceService;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodPropertyService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.proxy.ServicableProxy;
import com.torvevio.platform.formengine.starter.service.proxy.filter.handler.FormDetailsRecordHandle;
import com.torvevio.platform.formengine.starter.service.proxy.filter.handler.JDKServicableHandler;
import com.torvevio.platform.formengine.starter.service.proxy.filter.request.PrincipalRequestFilter;
import com.torvevio.platform.formengine.starter.service.proxy.filter.request.SpringMVCParamsRequestFilter;
import com.torvevio.platform.formengine.starter.service.proxy.filter.response.ExceptionResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.filter.response.InstanceActivityUpdateResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.filter.response.InstanceDetailsLogResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.filter.response.SpringMVCResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;
import com.torvevio.platform.rbac.server.service.UserService;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * KuiperServiceMethod逻辑接口
 * 
 *
 */
@Service("KuiperServiceMethodServiceImpl")
public class ServicableMethodServiceImpl implements ServicableMethodService {

  @Autowired
  private ServicableMethodRepository servicableMethodRepository;
  @Autowired
  private ServicableMethodPropertyRepository servicableMethodPropertyRepository;
  @Autowired
  private ServicableMethodPropertyService servicableMethodPropertyService;
  /**
   * Used twice per invocation: passed into the Spring MVC parameter request filter, and its class
   * loader is handed to the proxy builder.
   */
  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private KuiperToolkitService kuiperToolkitService;
  /**
   * This handler is one injected bean shared by every proxy, while the other handlers and filters
   * are created new on each build.
   */
  @Autowired
  private JDKServicableHandler jdkServicableHandler;
  @Autowired
  private InstanceActivityService instanceActivityService;
  @Autowired
  private TemplateService templateService;
  @Autowired
  private InstanceService instanceService;
  @Autowired
  private UserService userService;
  @Autowired
  private InstanceActivityLogService instanceActivityLogService;

  @Override
  public Object invoke(InputParamsModel model, Principal opUser) {
    // A null model fails here with NullPointerException, and a null or blank service name fails on
    // the next line (null gives NullPointerException, blank gives IllegalArgumentException), so
    // nothing is looked up or built.
    Validate.notNull(model, "未接收到任何数据，请检查!!");
    Validate.notBlank(model.getServiceName(), "服务源名称不能为空，请检查!!");
    // The detail lookup can return null without throwing, which is why the result is checked on
    // the next line with a message naming the service.
    ServicableMethodEntity entity = this.queryDetailsByName(model.getServiceName());
    Validate.notNull(entity, "根据服务名%s，没有查询到服务的相关信息，请检查!!", model.getServiceName());
    ServicableProxy proxy = this.buildServicableProxy(model, opUser, entity);
    // The proxy's result is returned unchanged to the caller.
    Object result = proxy.eve();
    return result;
  }

  /**
   * 创建proxy对象
   * 
   * @param model 模型对象
   * @param opUser 调用者主体信息
   * @param entity 服务信息
   * @return 服务代理对象
   */
  private ServicableProxy buildServicableProxy(InputParamsModel model, Principal opUser,
      ServicableMethodEntity entity) {
    ServicableProxy.Build builder = new ServicableProxy.Build();
    // The same record handler type is registered before and after jdkServicableHandler, the second
    // built with an extra leading argument 2. Response filters come from two add calls: the
    // instance detail log filter is added first, then the exception, MVC response and activity
    // update filters. The activity update filter receives this service.
    builder
        .addServicableRequestFilter(new PrincipalRequestFilter(opUser),
            new SpringMVCParamsRequestFilter(applicationContext, opUser, model))
        .addServicableHandler(
            new FormDetailsRecordHandle(instanceService, templateService,
                kuiperToolkitService),
            jdkServicableHandler,
            new FormDetailsRecordHandle(2,
                instanceService, templateService, kuiperToolkitService))
        .addServicableResponseFilter(this.buildInstanceDetailsLog())
        .addServicableResponseFilter(new ExceptionResponseFilter(),
            new SpringMVCResponseFilter(),
            new InstanceActivityUpdateResponseFilter(instanceActivityService, this))
        .addClassLoader(applicationContext.getClassLoader())
        .addServicableMethodEntity(entity);
    // build() is called only after the class loader and method entity are set on the builder.
    ServicableProxy proxy = builder.build();
    return proxy;
  }

  /**
   * Unlike the other filters, this one is filled through setters, including a reference back to
   * this service.
   */
  @SuppressWarnings("rawtypes")
  private InstanceDetailsLogResponseFilter buildInstanceDetailsLog() {
    InstanceDetailsLogResponseFilter instanceLogFilter = new InstanceDetailsLogResponseFilter();
    instanceLogFilter.setInstanceActivityLogService(instanceActivityLogService);
    instanceLogFilter.setInstanceActivityService(instanceActivityService);
    instanceLogFilter.setServicableMethodService(this);
    instanceLogFilter.setTemplateService(templateService);
    instanceLogFilter.setUserService(userService);
    return instanceLogFilter;
  }

  /* (non-Javadoc)
   * @see com.torvevio.platform.formengine.starter.service.ServicableMethodService#create(com.torvevio.platform.formengine.entity.ServicableMethodEntity)
   */
  @Override
  @Transactional
  public void create(ServicableMethodEntity kuiperServiceMethod) {
    // Each of the six fields checked below must be non-blank. The first missing one throws before
    // anything is saved.
    String name = kuiperServiceMethod.getName();
    Validate.notBlank(name, "未发现KuiperServiceMethod中的name属性，请检查!!");

    String desc = kuiperServiceMethod.getDescription();
    Validate.notBlank(desc, "未发现KuiperServiceMethod中的desc属性，请检查!!");

    String methodName = kuiperServiceMethod.getMethodName();
    Validate.notBlank(methodName, "未发现方法信息，请检查!!");

    String interfaceName = kuiperServiceMethod.getInterfaceName();
    Validate.notBlank(interfaceName, "未发现接口方法定义信息，请检查!!");

    String returnClassName = kuiperServiceMethod.getReturnClassName();
    Validate.notBlank(returnClassName, "未发现接口方法定义返回信息，请检查!!");

    String simpleMethodName = kuiperServiceMethod.getSimpleMethodName();
    Validate.notBlank(simpleMethodName, "未发现方法简称信息，请检查!!");

    // The method is saved before its properties, so each property can be linked to a saved method.
    servicableMethodRepository.save(kuiperServiceMethod);
    // A null property collection just skips this step. A non-null one is copied into a list and
    // each element goes through the property service, not straight to the repository.
    if (kuiperServiceMethod.getProperties() != null) {
      List<ServicableMethodPropertyEntity> properties = new ArrayList<ServicableMethodPropertyEntity>(
          kuiperServiceMethod.getProperties());
      if (properties != null && !properties.isEmpty()) {
        for (ServicableMethodPropertyEntity kuiperServiceMethodProperty : properties) {
          // The back reference is set before each property is created. Because the method is
          // transactional, a runtime failure on any property rolls back the method save as well.
          kuiperServiceMethodProperty.setServiceMethod(kuiperServiceMethod);
          servicableMethodPropertyService.create(kuiperServiceMethodProperty);
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see com.torvevio.platform.formengine.starter.service.ServicableMethodService#deleteKuiperServiceMethodAndProperties()
   */
  @Override
  @Transactional
  public void deleteKuiperServiceMethodAndProperties() {
    // Properties are cleared first because each one refers to its method. Both deletes remove
    // every row, not a subset.
    servicableMethodPropertyRepository.deleteAll();
    servicableMethodRepository.deleteAll();
  }

  /* (non-Javadoc)
   * @see com.torvevio.platform.formengine.starter.service.ServicableMethodService#findByConditions(org.springframework.data.domain.Pageable, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */

  @Override
  public Page<ServicableMethodEntity> findByConditions(Pageable pageable, String name,
      String description,
      String interfaceName,
      String simpleMethodName,
      String returnClassName,
      String propertyClassName, String usedScope) {
    // usedScope is the only required filter. The others apply only when non-blank.
    Validate.notBlank(usedScope, "服务源的应用范围不能为空，请检查!!");
    // Example: name "orders" with every other optional argument blank gives a map with just
    // usedScope and name, so the repository filters on those two keys.
    Map<String, Object> conditions = new HashMap<String, Object>();
    conditions.put("usedScope", usedScope);
    if (StringUtils.isNotBlank(name)) {
      conditions.put("name", name);
    }
    if (StringUtils.isNotBlank(description)) {
      conditions.put("description", description);
    }
    if (StringUtils.isNotBlank(interfaceName)) {
      conditions.put("interfaceName", interfaceName);
    }
    if (StringUtils.isNotBlank(simpleMethodName)) {
      conditions.put("simpleMethodName", simpleMethodName);
    }
    if (StringUtils.isNotBlank(returnClassName)) {
      conditions.put("returnClassName", returnClassName);
    }
    if (StringUtils.isNotBlank(propertyClassName)) {
      conditions.put("propertyClassName", propertyClassName);
    }
    // With no paging given, the first page of 50 rows is returned.
    if (pageable == null) {
      pageable = new PageRequest(0, 50);
    }
    return servicableMethodRepository.queryPage(pageable, conditions);
  }

  /**
   * Unlike queryByName, a missing entry comes back as null here, not as an exception.
   */
  @Override
  public ServicableMethodEntity queryDetailsByName(String name) {
    Validate.notBlank(name, "服务源名称不能为空，请检查!!");
    return servicableMethodRepository.queryDetailsByName(name);
  }

  @Override
  public ServicableMethodEntity queryByName(String name) {
    Validate.notBlank(name, "服务源名称不能为空，请检查!!");
    ServicableMethodEntity entity = servicableMethodRepository.queryByName(name);
    // A name that matches nothing makes this method throw NullPointerException, so callers never
    // receive null.
    Validate.notNull(entity, "根据服务name值，未获取到服务信息，请检查!!");
    return entity;
  }
}
