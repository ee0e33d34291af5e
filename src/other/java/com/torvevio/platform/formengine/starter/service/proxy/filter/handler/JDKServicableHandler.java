/*
 * Performs the target business call by reflection. It takes the JDKServiableMethodModel from the
 * context's chain parameters and resolves a public method on the bean's runtime class from the
 * entity's simple method name and the model's parameter types. It invokes that method with the
 * model's arguments and stores the return value as the context result. Failures are logged and
 * rethrown as a ServicableException that carries only the message.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.handler;

import com.torvevio.platform.formengine.starter.service.proxy.ServicableHandler;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;
import com.torvevio.platform.formengine.starter.service.proxy.model.JDKServiableMethodModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Title: JDKServicableHandler
 * </p>
 * <p>
 * Description: JDK反射执行业务逻辑
 * </p>
 *
 */
@Component
public class JDKServicableHandler implements ServicableHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JDKServicableHandler.class);

    @Override
    public int getSortIndex() {
        // Fixed at 1, which differs from the default 0 that FormDetailsRecordHandle treats as its
        // before position.
        return 1;
    }

    @Override
    public void doHandler(ServicableContext context) throws ServicableException {
        // Skips the call once the context is flagged as failed, leaving the result untouched.
        if (context.isException()) {
            return;
        }
        try{
            Map<String, Object> analysisResult = context.getChainParams();
            JDKServiableMethodModel jdkServiableMethodModel = (JDKServiableMethodModel) analysisResult
                    .get(JDKServiableMethodModel.class.getName());
            Object obj = jdkServiableMethodModel.getIocBean();

            Method method = obj.getClass().getMethod(jdkServiableMethodModel.getEntity().getSimpleMethodName(), jdkServiableMethodModel.getClzs());
            Object result = null;
            result = method.invoke(obj, jdkServiableMethodModel.getArgs());
            context.setResult(result);
            return;
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // An exception from the business method itself arrives wrapped in
            // InvocationTargetException, so the target's message is surfaced instead.
            if(e instanceof InvocationTargetException){
                InvocationTargetException invocation = (InvocationTargetException)e;
                Throwable throwableException = invocation.getTargetException();
                throw new ServicableException(context, throwableException.getMessage());
            }else{
                throw new ServicableException(context, e.getMessage());
            }
        }
    }


}
