/*
 * Keeps compiled Groovy script objects in an in-memory map keyed by class name, so a script does
 * not need compiling again for each run. The factory builds one store when it is created and hands
 * out that same store on every call. All callers of this component therefore share what is saved,
 * and entries last until they are deleted or the process ends.
 */
package com.torvevio.platform.core.service.script.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 提供进程内（内存）保存已编译groovy脚本对象的服务；所有调用者共享同一个保存区
 */
@Component("SimplePersistentGroovyServiceFactory")
public class SimplePersistentGroovyServiceFactory {

  /**
   * Created once together with the factory; every caller works on this one store.
   */
  private final PeristentGroovyClassService peristentGroovyClassService = new MemoryPeristentGroovyClassService();

  /**
   * Returns the same instance on each call rather than a new store, so an object saved through one
   * caller is found by every other.
   */
  public PeristentGroovyClassService createPeristentGroovyClassService() {
    return this.peristentGroovyClassService;
  }

  private static class MemoryPeristentGroovyClassService implements PeristentGroovyClassService {

    /**
     * ConcurrentHashMap lets concurrent script runs read and write without extra locking; it
     * rejects null keys and values, so a null className or groovyObject throws
     * NullPointerException.
     */
    private final Map<String, Object> groovyObjects = new ConcurrentHashMap<>();

    @Override
    public Object findByClassName(String className) {
      return this.groovyObjects.get(className);
    }

    @Override
    public void save(String className, Object groovyObject) {
      // put replaces any object saved earlier under the same name.
      this.groovyObjects.put(className, groovyObject);
    }

    @Override
    public void delete(String className) {
      // Removing a name that is not present does nothing.
      this.groovyObjects.remove(className);
    }
  }
}
