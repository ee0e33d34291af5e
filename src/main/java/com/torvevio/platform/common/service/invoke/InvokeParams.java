package com.torvevio.platform.common.service.invoke;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 *平台基础组件,请求入参对象封装
 * <p>
 * Description:
 *      平台基础组件,请求入参对象封装
 * </p>
 *
 */
public class InvokeParams implements Serializable {
    
    /**
     * <p>
     * Description:
     *      序列化版本号
     * </p>
     */
    private static final long serialVersionUID = 6217415824929398935L;
    
    /**
     * <p>
     * Description:
     *      需要携带在调用参数中顺延到后面的调用链中的K-V参数
     * </p>
     */
    private Map<String, Object> invokeParams = new HashMap<>();
    
    /**
     * <p>
     * Description:
     *      JSON格式的可序列化参数
     * </p>
     */
    private JSONObject jsonData = new JSONObject();
    
    /**
     * <p>
     * Description:
     *      变量列表
     * </p>
     */
    private List<Object> variables = new ArrayList<Object>(16);
    
    /**
     * <p>
     * Title: InvokeParams
     * </p>
     * <p>
     * Description:
     *      使用初始化调用时的K-V参数进行初始化调用参数对象的相关设置
     * </p>
     * @param invokeParams K-V形式的入参
     * @throws NullPointerException
     *          如果K-V形式的入参为null，将引发该异常            
     */
    public InvokeParams(Map<String, Object> invokeParams) {
        // Copies the entries, so later changes to the caller's map do not reach this object. A
        // null map is rejected with NullPointerException.
        Validate.notNull(invokeParams, "初始化调用参数时，K-V结构的入参信息不能为空");
        this.invokeParams.putAll(invokeParams);
    }
    
    /**
     * <p>
     * Title: InvokeParams
     * </p>
     * <p>
     * Description:
     *      使用初始化调用时的JSON参数进行初始化调用参数对象的相关设置
     * </p>
     * @param jsonData JSON形式的入参
     * @throws NullPointerException
     *          如果JSON形式的入参为null，将引发该异常            
     */
    public InvokeParams(JSONObject jsonData) {
        Validate.notNull(jsonData, "初始化调用参数时，json结构的入参信息不能为空");
        // Copies the entries rather than keeping the caller's JSON object.
        this.jsonData.putAll(jsonData);
    }
    
    public InvokeParams(List<Object> variables) {
        Validate.notNull(variables, "初始化调用参数时，非序列化参数variables结构的入参信息不能为空");
        // Keeps the given list itself, not a copy, so setVariables and addVariable also change the
        // caller's list.
        this.variables = variables;
    }
    
    /**
     * <p>
     * Title: InvokeParams
     * </p>
     * <p>
     * Description:
     *      构造方法，什么都不干
     * </p>
     */
    public InvokeParams() {
        
    }
    
    /**
     * <p>
     * Method: putInvokeParam
     * </p>
     * <p>
     * Description:
     *      用于添加调用参数的方法。该方法需要提供一个存储参数的key，
     *      该key对应的唯一一个值
     * </p>
     * @param key
     *      用于存储数据的key 
     * @param value
     *      用于对应到具体存储数据的值          
     */
    public void putInvokeParam(String key, Object value) {
        Validate.notBlank(key, "添加调用链参数时，必须传入key值");
        Validate.notBlank(key, "添加调用链参数时，必须传入value值");
        
        
        // Replaces any earlier value stored under the same key.
        this.invokeParams.put(key, value);
    }
    
    /**
     * <p>
     * Method: putInvokeParams
     * </p>
     * <p>
     * Description:
     *      用于添加调用参数的方法。该方法需要提供一个K-V格式的Map对象，
     *      该对象中存在的键值对将被保存
     * </p>
     * @param source
     *      用于存储数据的K-V格式的Map对象 
     */
    public void putInvokeParams(Map<String, Object> source) {
        // A null source is ignored instead of rejected, unlike the constructors.
        if(source == null) {
            return;
        }
        this.invokeParams.putAll(source);
    }
    
    /**
     * <p>
     * Method: getInvokeParams
     * </p>
     * <p>
     * Description:
     *      用于获取整个调用参数的方法
     * </p>
     * @return
     *      包含调用参数的参数结构          
     */
    public Map<String, Object> getInvokeParams() {
        // Returns the internal map, so changes made through it change this object's parameters.
        return this.invokeParams;
    }
    
    /**
     * <p>
     * Method: getInvokeParam
     * </p>
     * <p>
     * Description:
     *      获取指定KEY值下的调用参数，如果没有值返回null
     * </p>
     * @param key
     *      用于查询的指定KEY
     * @return
     *      指定key对应的调用参数         
     */
    public Object getInvokeParam(String key) {
        // Blank keys return null without a map lookup.
        if(StringUtils.isBlank(key)) {
            return null;
        }
        return this.invokeParams.get(key);
    }
    
    /**
     * <p>
     * Method: clearInvokeParam
     * </p>
     * <p>
     * Description:
     *      清除调用链参数
     * </p>
     */
    public void clearInvokeParam() {
        this.invokeParams.clear();
    }
    
    /**
     * <p>
     * Method: setJsonData
     * </p>
     * <p>
     * Description:
     *      使用指定的JSON对象覆盖JSON对象
     * </p>
     * @param jsonData
     *      用于覆盖的JSON对象 
     */
    public void setJsonData(JSONObject jsonData) {
        Validate.notNull(jsonData, "添加调用链json数据时，发现错误的json对象传入");

        // Keeps the given object itself; unlike the constructor and addJsonData, later changes to
        // it show up here.
        this.jsonData = jsonData;
    }

    /**
     * <p>
     * Method: addJsonData
     * </p>
     * <p>
     * Description:
     *      添加JSON对象到现有JSON对象中
     * </p>
     * @param jsonData
     *      需要添加的JSON对象 
     */
    public void addJsonData(JSONObject jsonData) {
        Validate.notNull(jsonData, "添加调用链json数据时，发现错误的json对象传入");

        // Keys already present are overwritten by the incoming values.
        this.jsonData.putAll(jsonData);
    }
    
    /**
     * <p>
     * Method: clearJsonData
     * </p>
     * <p>
     * Description:
     *      清空JSON数据
     * </p>
     */
    public void clearJsonData() {
        this.jsonData.clear();
    }

    /**
     * <p>
     * Method: getJsonData
     * </p>
     * <p>
     * Description:
     *      获取整个JSON对象
     * </p>
     */
    public JSONObject getJsonData() {
        // Returns the internal object, so changes made through it change this object.
        return this.jsonData;
    }
    
    /**
     * <p>
     * Method: setVariables
     * </p>
     * <p>
     * Description:
     *      设定全局参数列表
     * </p>
     * @param variables
     *      需要设定的全局参数列表 
     */
    public void setVariables(Object... variables) {
        // Only a null array is rejected; a call with no arguments just empties the list, and null
        // elements are stored.
        Validate.notNull(variables, "新设定的变量列表不能为null");

        // Clears first so the list holds exactly the new values in the given order.
        this.variables.clear();
        this.variables.addAll(Arrays.asList(variables));
    }
    
    /**
     * <p>
     * Method: addVariable
     * </p>
     * <p>
     * Description:
     *      添加全局参数列表
     * </p>
     * @param variables
     *      需要添加的全局参数列表 
     */
    public void addVariable(Object... variables) {
        Validate.notNull(variables, "新设定的变量列表不能为null");

        // Appends after existing entries, keeping their order.
        this.variables.addAll(Arrays.asList(variables));
    }
    
    /**
     * <p>
     * Method: getVariables
     * </p>
     * <p>
     * Description:
     *      获取整个全局变量列表
     * </p>
     */
    public Object[] getVariables() {
        // Returns a new array, so changing it does not change the stored list.
        return this.variables.toArray();
    }

}
