package com.torvevio.platform.tcc.client.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.tcc.common.joinpoint.AbstractJoinPoinContentHolder;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointer;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerRequestTask;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponseTask;
import com.torvevio.platform.tcc.common.joinpoint.notify.NotifyMappingConsumer;
import com.torvevio.platform.tcc.common.joinpoint.template.ValueMappingTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * @comments Spring-启动时检索切点的实现
 */
@Component("SpringAspectJoinPoinContentHolder")
public class SpringAspectJoinPoinContentHolder extends AbstractJoinPoinContentHolder implements InitProcessService {

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private List<ValueMappingTemplate> valueMappingTemplates;
    /**
     * The qualifier names pick one ExecutorService bean each and must match the bean names
     * exactly.
     */
    @Autowired
    @Qualifier("joinPointerTaskExecutor")
    private ExecutorService joinPointerTaskExecutor;
    @Autowired
    @Qualifier("responseConsumerExecutor")
    private ExecutorService responseConsumerExecutor;
    @Autowired
    @Qualifier("notifyMappingConsumerExecutor")
    private ExecutorService notifyMappingConsumerExecutor;


    /**
     * <p>
     * 从Spring容器中获取全部的类
     * </p>
     *
     * @return 所有的加载类的class
     */
    @Override
    protected Class<?>[] scanClasses() {
        // Collects each bean's type as reported by the container, so a created proxied bean
        // contributes its proxy class, and beans sharing a class add that class more than once.
        ArrayList<Class<?>> classes = new ArrayList<>();
        // Types are resolved from the definitions without creating beans; names whose type
        // cannot be determined are skipped.
        String[] beanDefinitions = this.applicationContext.getBeanDefinitionNames();
        for (String beanDefinition : beanDefinitions) {
            Class<?> targetClass = this.applicationContext.getType(beanDefinition);
            if (targetClass != null) {
                classes.add(targetClass);
            }
        }
        return classes.toArray(new Class[]{});
    }

    /**
     * <p>
     * 通过{@link JoinPointer}类型容器中拿到指定的class，然后通过class从Spring容器中拿到对应的bean
     * </p>
     *
     * @param joinPointer 切入点信息存储器
     * @return Spring容器中对应的bean
     */
    @Override
    protected Object getTarget(JoinPointer joinPointer) {
        Validate.notNull(joinPointer, "joinpoint is null，please check!!");
        final Class<?> targetClass = joinPointer.getJoinPointClass();
        // Lookup by type needs exactly one matching bean; zero or several make Spring throw
        // instead of returning null.
        return this.applicationContext.getBean(targetClass);
    }

    /**
     * <p>
     * 获取所有注册的模板
     * </p>
     *
     * @return 注册的模板列表
     */
    @Override
    protected List<ValueMappingTemplate> getRegisteredMappingTemplates() {
        return this.valueMappingTemplates;
    }

    @Override
    public boolean doProcess() {
        return true;
    }

    /**
     * The join points must be scanned before TccClientProcess connects (default sort).
     */
    @Override
    public int sort() {
        return 1;
    }

    /**
     * <p>
     * 获取客户端接受响应信息的线程池
     * </p>
     *
     * @return {@link ExecutorService}
     */
    @Override
    protected ExecutorService getResponseConsumerExecutor() {
        return this.responseConsumerExecutor;
    }

    @Override
    protected ExecutorService getJoinPointerTaskExecutor() {
        return this.joinPointerTaskExecutor;
    }

    @Override
    protected JoinPointerRequestTask newRequestTask() {
        // The container is asked again on every call, so whether each task is a new instance
        // depends on how the "joinPointerRequestTask" bean is scoped.
        return this.applicationContext.getBean("joinPointerRequestTask", JoinPointerRequestTask.class);
    }

    @Override
    protected JoinPointerResponseTask newResponseTask() {
        return this.applicationContext.getBean("joinPointerResponseTask",
                JoinPointerResponseTask.class);
    }

    @Override
    protected ExecutorService getNotifyMappingExecutor() {
        return this.notifyMappingConsumerExecutor;
    }

    @Override
    protected NotifyMappingConsumer newNotifyMappingConsumer() {
        // Looked up by bean name and type; a missing "notifyMappingConsumer" bean fails on first
        // use, not at startup.
        return this.applicationContext.getBean("notifyMappingConsumer",
                NotifyMappingConsumer.class);
    }
}
