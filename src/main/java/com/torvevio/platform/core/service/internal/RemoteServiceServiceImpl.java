/*
 * Maintains remote service definitions. Each record holds a request path, method and content
 * types, optionally under a remote call-source address, and its field schema is kept as a JSON
 * file in VenusFileService referenced by path and name. Create and update validate the entity and
 * schema, send a live request through validConnection, then write the schema to a new file and
 * point the record at it. valid, execute and importJson let callers try a definition, call a
 * stored one by code, and turn sample JSON into the schema's field-list format. jsonToFormat and
 * resolveJson build that format with hyphen-joined position keys.
 */
package com.torvevio.platform.core.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.RemoteServiceEntity;
import com.torvevio.platform.core.repository.RemoteServiceRepository;
import com.torvevio.platform.core.service.RemoteServiceService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("RemoteServiceServiceImpl")
public class RemoteServiceServiceImpl implements RemoteServiceService {

    private static final String JSON_FILE_SUFFIX = "json";
    /**
     * The *Value keys hold the concrete values that validConnection sends. Head, RequestParam,
     * RequestBody and ResponseBody hold the field definitions that validJson checks.
     */
    private static final String REQUEST_PARAM = "RequestParam";
    private static final String REQUEST_PARAM_VALUE = "RequestParamValue";
    private static final String HEAD = "Head";
    private static final String HEAD_VALUE = "HeadValue";
    private static final String REQUEST_BODY = "RequestBody";
    private static final String REQUEST_BODY_VALUE = "RequestBodyValue";
    private static final String RESPONSE_BODY = "ResponseBody";
    /**
     * Keys inside each field definition, read by validObjectJson and written by jsonToFormat and
     * resolveJson.
     */
    private static final String NULLABLE = "nullable";
    private static final String FIELD_NAME = "fieldName";
    private static final String TYPE = "type";
    private static final String DESC = "desc";
    private static final String CONTENT = "content";
    private static final String OBJECT = "Object";
    private static final String OBJECT_ARRAY = "ObjectArray";
    private static final String KEY = "key";
    private static final String SERVICE_E_ERROR = "入参远程服务实体JSON不能为空";
    private static final String SERVICE_P_ERROR = "入参远程服务参数JSON不能为空";
    private static final String SERVICE_C_ERROR = "参数执行转化时发生错误，请检查！";
    private static final String SERVICE_S_ERROR = "远端服务源不能为空!";

    /**
     * Allowed type labels. Request fields may use the four scalar labels (text, number, time,
     * boolean) and the two object labels. Response fields may also use the five labels for paging
     * total, page data, current page, last page and error message.
     */
    private static final HashSet<String> REQUEST_TYPES = Sets.newHashSet("文本", "数字", "时间", "布尔值", OBJECT, OBJECT_ARRAY);
    private static final HashSet<String> RESPONSE_TYPES = Sets.newHashSet("文本", "数字", "时间", "布尔值", OBJECT, OBJECT_ARRAY, "分页总数据", "分页单页数据", "分页当前页码", "分页最后页码", "错误信息");
    /**
     * Accepted method names, compared case-sensitively by validEntity. validConnection later
     * passes the name to Feign's HttpMethod.valueOf.
     */
    private static final HashSet<String> REQUEST_METHOD = Sets.newHashSet("POST", "GET", "PATCH", "DELETE", "PUT", "COPY", "HEAD");

    @Autowired
    private RemoteServiceRepository remoteServiceRepository;
    @Autowired
    private VenusFileService venusFileService;
    @Autowired
    private PlatformContext platformContext;

    /**
     * 校验接口定义并调用远程服务，返回解析后的返回结构
     *
     * @param entityJson    远程服务实体JSON
     * @param jsonStr       接口定义的JSON
     * @return 远程服务返回内容解析后的结构
     */
    @Override
    public JSON valid(String entityJson, String jsonStr) {
        Validate.notBlank(entityJson, SERVICE_E_ERROR);
        Validate.notBlank(jsonStr, SERVICE_P_ERROR);
        RemoteServiceEntity entity;
        JSONObject json;
        try {
            entity = JSON.parseObject(entityJson, RemoteServiceEntity.class);
            json = JSON.parseObject(jsonStr);
        } catch (Exception e) {
            throw new IllegalArgumentException(SERVICE_C_ERROR, e);
        }
        validJson(json);
        // Sends a real request. The parsed response is converted to the field-list format, with
        // top-level keys starting at 1 and no prefix.
        JSONObject result = validConnection(entity, json);
        return resolveJson(result, "");
    }

    /**
     * 新增远程服务源，并对接口定义的服务进行验证
     *
     * @param entityJson    接口定义的远程服务实体
     * @param jsonStr       接口定义的服务Json
     * @return the remoteservice entity
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public RemoteServiceEntity create(String entityJson, String jsonStr) {
        Validate.notBlank(entityJson, SERVICE_E_ERROR);
        Validate.notBlank(jsonStr, SERVICE_P_ERROR);
        RemoteServiceEntity entity;
        try {
            entity = JSON.parseObject(entityJson, RemoteServiceEntity.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(SERVICE_C_ERROR, e);
        }
        // Delegates after parsing the entity. The private overload parses jsonStr itself.
        return this.create(entity, jsonStr);
    }

    private RemoteServiceEntity create(RemoteServiceEntity entity, String jsonStr) {
        Validate.notBlank(jsonStr, SERVICE_P_ERROR);
        JSONObject json = JSON.parseObject(jsonStr);
        validEntity(entity, true);
        // The code must be unused, because validEntity does not check uniqueness.
        RemoteServiceEntity exsit = this.remoteServiceRepository.findByCode(entity.getCode());
        Validate.isTrue(exsit == null, "指定的业务编号已存在，请进行更换!!");
        validJson(json);
        // The live request runs before any file is written, so a failing remote service leaves no
        // stored file.
        this.validConnection(entity, json);
        Date nowDate = new Date();
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        String fileRename = new StringBuilder().append(uuid).append(".").append(JSON_FILE_SUFFIX).toString();
        //文件存储路径
        String relativePath = StringUtils.join("/remoteServiceJson/", folderName, "/", new Random().nextInt(100) % 10);
        // The stored file is the re-serialized parsed object, not the caller's original text.
        byte[] jsonContent = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        venusFileService.saveFile(relativePath, fileRename, fileRename, jsonContent);
        entity.setJsonRelativePath(relativePath);
        entity.setJsonName(fileRename);
        // New services start enabled (1), whereas new addresses start at 2.
        entity.setRemoteServiceStatus(1);
        entity.setProjectName(platformContext.getAppName());
        return this.remoteServiceRepository.save(entity);
    }

    /**
     * 新增远端服务源
     *
     * @param remoteServiceEntity 远端服务源
     * @return the remoteservice entity
     */
    @Override
    @Transactional
    public RemoteServiceEntity create(RemoteServiceEntity remoteServiceEntity) {
        // Checks the entity only: no code-uniqueness check, no schema, no file and no request.
        // Status is kept from the passed entity.
        this.validEntity(remoteServiceEntity, true);
        remoteServiceEntity.setProjectName(platformContext.getAppName());
        return this.remoteServiceRepository.save(remoteServiceEntity);
    }

    /**
     * 修改远程服务源，并对服务进行验证
     *
     * @param entityJson    前端传入的修改后的Entity
     * @param jsonStr       前端传入的修改后的Json
     * @return the remoteservice entity
     */
    @Override
    @Transactional
    public RemoteServiceEntity update(String entityJson, String jsonStr) {
        Validate.notBlank(entityJson, SERVICE_E_ERROR);
        Validate.notBlank(jsonStr, SERVICE_P_ERROR);
        RemoteServiceEntity entity;
        try {
            entity = JSON.parseObject(entityJson, RemoteServiceEntity.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(SERVICE_C_ERROR, e);
        }
        return update(entity, jsonStr);
    }

    private RemoteServiceEntity update(RemoteServiceEntity entity, String jsonStr) {
        JSONObject json = JSON.parseObject(jsonStr);
        validEntity(entity, false);
        validJson(json);
        // Validation and a live request come first. The new schema is then written to a fresh file
        // before the stored record is re-read, and nothing here removes the previous file.
        this.validConnection(entity, json);
        Date nowDate = new Date();
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        String fileRename = new StringBuilder().append(uuid).append(".").append(JSON_FILE_SUFFIX).toString();
        //文件存储路径
        String relativePath = StringUtils.join("/remoteServiceJson/", folderName, "/", new Random().nextInt(100) % 10);
        byte[] jsonContent = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        venusFileService.saveFile(relativePath, fileRename, fileRename, jsonContent);
        Optional<RemoteServiceEntity> op = this.remoteServiceRepository.findById(entity.getId());
        RemoteServiceEntity exist = op.orElse(null);
        Validate.notNull(exist, SERVICE_S_ERROR);
        // Only the listed fields and the new file location are copied. Code, status and
        // projectName stay as stored.
        exist.setRemoteServiceType(entity.getRemoteServiceType());
        exist.setAcceptContentType(entity.getAcceptContentType());
        exist.setRemoteServiceAddress(entity.getRemoteServiceAddress());
        exist.setRequestURL(entity.getRequestURL());
        exist.setRemoteServiceDesc(entity.getRemoteServiceDesc());
        exist.setRequestMethod(entity.getRequestMethod());
        exist.setRequestAccept(entity.getRequestAccept());
        exist.setAcceptContentType(entity.getAcceptContentType());
        exist.setJsonRelativePath(relativePath);
        exist.setJsonName(fileRename);
        return this.remoteServiceRepository.save(exist);
    }

    /**
     * 禁用远程服务
     *
     * @param remoteServiceId 远端服务源id
     * @return the remoteservice entity
     */
    @Override
    @Transactional
    public RemoteServiceEntity disable(String remoteServiceId) {
        Validate.notBlank(remoteServiceId, "远程调用源id不能为空");
        Optional<RemoteServiceEntity> op = this.remoteServiceRepository.findById(remoteServiceId);
        RemoteServiceEntity remoteServiceEntity = op.orElse(null);
        Validate.notNull(remoteServiceEntity, SERVICE_S_ERROR);
        // Sets the status without checking the current one, so repeating the call gives the same
        // result. enable below works the same way with 1.
        remoteServiceEntity.setRemoteServiceStatus(0);
        return this.remoteServiceRepository.save(remoteServiceEntity);
    }

    /**
     * 启用远程服务
     *
     * @param id 远端服务源id
     * @return the remoteservice entity
     */
    @Override
    @Transactional
    public RemoteServiceEntity enable(String id) {
        Validate.notBlank(id, "远程调用源id不能为空");
        Optional<RemoteServiceEntity> op = this.remoteServiceRepository.findById(id);
        RemoteServiceEntity remoteServiceEntity = op.orElse(null);
        Validate.notNull(remoteServiceEntity, SERVICE_S_ERROR);
        remoteServiceEntity.setRemoteServiceStatus(1);
        return this.remoteServiceRepository.save(remoteServiceEntity);
    }

    /**
     * 根据远程地址id启动或者禁用远程调用地址
     *
     * @param remoteServiceAddressId 远程地址id
     * @param status                 是否启动， 1：启动，0：禁用
     */
    @Override
    @Transactional
    public void updateRemoteService(String remoteServiceAddressId, Integer status) {
        Validate.notBlank(remoteServiceAddressId, "远端地址id不能为空！");
        Validate.notNull(status, "修改的状态值不能为空");
        // Each service of the address is saved one by one, and no services means nothing changes.
        // The address service calls this with 0 when it disables an address.
        Set<RemoteServiceEntity> remoteServiceEntities = this.remoteServiceRepository.findByRemoteServiceAddressId(remoteServiceAddressId);
        if (!CollectionUtils.isEmpty(remoteServiceEntities)) {
            remoteServiceEntities.forEach(rs -> {
                rs.setRemoteServiceStatus(status);
                remoteServiceRepository.save(rs);
            });
        }
    }

    /**
     * 根据远程服务源属性查询服务源列表
     *
     * @param remoteService 远程服务源
     * @return the list
     */
    @Override
    public List<RemoteServiceEntity> findAllByConditions(RemoteServiceEntity remoteService) {
        // A null filter loads every row and keeps those whose projectName equals this
        // application's name.
        if (remoteService == null) {
            List<RemoteServiceEntity> remoteServiceEntities = this.remoteServiceRepository.findAll();
            if (!CollectionUtils.isEmpty(remoteServiceEntities)) {
                remoteServiceEntities = remoteServiceEntities.stream().filter(remoteServiceEntity -> StringUtils.equals(platformContext.getAppName(), remoteServiceEntity.getProjectName())).collect(Collectors.toList());
            }
            return remoteServiceEntities;
        }
        // A non-null filter is a query-by-example match on its non-null fields, with no
        // project-name restriction added.
        Example<RemoteServiceEntity> example = Example.of(remoteService);
        return this.remoteServiceRepository.findAll(example);
    }

    /**
     * 将上传的json字符串导入
     *
     * @param jsonStr 输入的json字段
     * @return the jSON array
     */
    @Override
    public JSONArray importJson(String jsonStr) {
        Validate.notBlank(jsonStr, "输入JSON不能为空！");
        JSONObject json = JSON.parseObject(jsonStr);
        // Every generated field is marked nullable with an empty description, and top-level keys
        // start at 1.
        return jsonToFormat(json, new JSONArray(), "", 1);
    }

    /**
     * 使用输入的数据调用远端服务并返回结果
     *
     * @param code          远端服务源业务编号
     * @param jsonStr       请求数据json
     * @return the json
     */
    @Override
    public JSON execute(String code, String jsonStr) {
        // Looks up the record by code and sends the request built from jsonStr's value keys.
        // Returns the raw parsed response rather than a field list.
        Validate.notBlank(code, "远端服务源ID不能为空！");
        RemoteServiceEntity entity = this.remoteServiceRepository.findByCode(code);
        Validate.notNull(entity, SERVICE_S_ERROR);
        JSONObject json;
        try {
            json = JSON.parseObject(jsonStr);
        } catch (Exception e) {
            throw new IllegalArgumentException(SERVICE_C_ERROR, e);
        }
        JSONObject result = validConnection(entity, json);
        byte[] scriptFile = venusFileService.readFileContent(entity.getJsonRelativePath(), entity.getJsonName());
        Validate.notNull(scriptFile, "远端服务保存的数据格式文件为空！");
        return result;
    }

    /**
     * 通过业务编号获取接口调用数据显示json
     *
     * @param code 远程服务源业务编号
     * @return the json
     */
    @Override
    public JSON findCompleteByCode(String code) {
        Validate.notBlank(code, "远端调用源业务号不能为空！");
        RemoteServiceEntity entity = this.remoteServiceRepository.findByCode(code);
        Validate.notNull(entity, SERVICE_S_ERROR);
        byte[] params = venusFileService.readFileContent(entity.getJsonRelativePath(), entity.getJsonName());
        Validate.notNull(params, "远端调用源存储的参数格式数据不能为空！");
        JSONObject paramsJson = JSON.parseObject(new String(params, StandardCharsets.UTF_8));
        Validate.notNull(paramsJson, "远端调用源存储的参数转化json不能为空!");
        // Gives every header defined in Head an entry in HeadValue: a missing or blank value
        // becomes an empty string, and present values are kept. For example, Head
        // [{fieldName:a},{fieldName:b}] with HeadValue {a:1} yields {a:1,b:""}.
        JSONArray headArray = paramsJson.getJSONArray(HEAD);
        JSONObject headValue = paramsJson.getJSONObject(HEAD_VALUE) == null ? new JSONObject() : paramsJson.getJSONObject(HEAD_VALUE);
        if (null != headArray) {
            for (Object item : headArray) {
                JSONObject oJson = (JSONObject) item;
                if (StringUtils.isBlank(headValue.getString(oJson.getString(FIELD_NAME)))) {
                    headValue.put(oJson.getString(FIELD_NAME), "");
                }
            }
        }
        paramsJson.put(HEAD_VALUE, headValue);

        // Same filling from RequestParam into RequestParamValue. Each array element must be a
        // JSONObject for the cast to succeed.
        JSONArray requestParamArray = paramsJson.getJSONArray(REQUEST_PARAM);
        JSONObject requestParamValue = paramsJson.getJSONObject(REQUEST_PARAM_VALUE) == null ? new JSONObject() : paramsJson.getJSONObject(REQUEST_PARAM_VALUE);
        if (null != requestParamArray) {
            for (Object item : requestParamArray) {
                JSONObject oJson = (JSONObject) item;
                if (StringUtils.isBlank(requestParamValue.getString(oJson.getString(FIELD_NAME)))) {
                    requestParamValue.put(oJson.getString(FIELD_NAME), "");
                }
            }
        }
        paramsJson.put(REQUEST_PARAM_VALUE, requestParamValue);

        return paramsJson;
    }

    /**
     * 通过业务编号获取接口调用数据json
     *
     * @param code 远程服务源业务编号
     * @return the json string
     */
    @Override
    public String findJsonByCode(String code) {
        Validate.notBlank(code, "远端调用源业务号不能为空！");
        RemoteServiceEntity entity = this.remoteServiceRepository.findByCode(code);
        Validate.notNull(entity, SERVICE_S_ERROR);
        // Returns the stored schema text as written by create or update.
        byte[] bytes = venusFileService.readFileContent(entity.getJsonRelativePath(), entity.getJsonName());
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 通过远程服务业务编号获取远程对象实体
     *
     * @param code 远程服务业务编号
     * @return the remoteservice entity
     */
    @Override
    public RemoteServiceEntity findByCode(String code) {
        return this.remoteServiceRepository.findByCode(code);
    }

    /**
     * 通过条件获取获取相应远程服务数据
     *
     * @param remoteServiceType   远程服务调用形式
     * @param addressCode         源地址业务编号
     * @param addressAlias        地址别名
     * @param requestMethod       远程调用方式
     * @param remoteServiceStatus 通过状态
     * @param pageable            分页
     * @return the page
     */
    @Override
    public Page<RemoteServiceEntity> findByConditions(Integer remoteServiceType, String addressCode, String addressAlias, String requestMethod, Integer remoteServiceStatus, Pageable pageable) {
        Validate.notNull(pageable, "查询分页信息不能为空!");
        // Null or blank criteria are left out. Unlike the address search, no projectName condition
        // is added here.
        Map<String, Object> conditions = new HashMap<>();
        if (null != remoteServiceType) {
            conditions.put("remoteServiceType", remoteServiceType);
        }
        if (StringUtils.isNotBlank(addressCode)) {
            conditions.put("addressCode", addressCode);
        }
        if (StringUtils.isNotBlank(addressAlias)) {
            conditions.put("addressAlias", addressAlias);
        }
        if (StringUtils.isNotBlank(requestMethod)) {
            conditions.put("requestMethod", requestMethod);
        }
        if (null != remoteServiceStatus) {
            conditions.put("remoteServiceStatus", remoteServiceStatus);
        }
        return this.remoteServiceRepository.findByConditions(pageable, conditions);
    }

    /**
     * 根据id列表获取详细列表
     *
     * @param ids 需要查询的id列表
     * @return the list
     */
    @Override
    public List<RemoteServiceEntity> findDetailsByIds(String[] ids) {
        if (ids == null || ids.length == 0) {
            return Lists.newArrayList();
        }
        return this.remoteServiceRepository.findDetailsByIds(ids);
    }

    /**
     * 根据id列表统计数量
     *
     * @param ids 需要统计的id列表
     * @return int
     */
    @Override
    public int countByIds(String[] ids) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        return this.remoteServiceRepository.countByIds(ids);
    }

    private void validEntity(RemoteServiceEntity entity, Boolean isCreate) {
        Validate.notNull(entity, "远端服务源不能为空！");
        String code = entity.getCode();
        Validate.notBlank(code, "远端服务源服务业务编号不能为空！");
        Validate.notBlank(entity.getRequestURL(), "远端服务源服务地址不能为空！");
        Validate.notBlank(entity.getRequestMethod(), "远端服务源调用方式不能为空！");
        // The set is matched exactly, so a lowercase "post" is rejected.
        Validate.isTrue(REQUEST_METHOD.contains(entity.getRequestMethod()), "远端服务源调用方式不合要求，请检查！");
        Validate.notBlank(entity.getRequestAccept(), "远端服务源接受的回应内容类型不能为空！");
        Validate.notBlank(entity.getAcceptContentType(), "远端服务源接受内容类型设定不能为空！");
        // A missing remoteServiceType is written back as 0. Type 0 requires an owning address with
        // an id. Other types may have no address, in which case validConnection uses requestURL
        // alone as the URL. On create the id must be blank; on update it must exist in the
        // repository.
        entity.setRemoteServiceType(null == entity.getRemoteServiceType() ? 0 : entity.getRemoteServiceType());
        if (entity.getRemoteServiceType() == 0) {
            Validate.notNull(entity.getRemoteServiceAddress(), "远程调用服务所属远程调用源为空,请检查！");
            Validate.notBlank(entity.getRemoteServiceAddress().getId(), "远程调用服务所属远程调用源ID为空,请检查！");
        }
        if (Boolean.TRUE.equals(isCreate)) {
            Validate.isTrue(StringUtils.isBlank(entity.getId()), "新增时，不能传入id!");
        } else {
            Validate.isTrue(!StringUtils.isBlank(entity.getId()), "修改时，必须传入id!");
            Optional<RemoteServiceEntity> op = this.remoteServiceRepository.findById(entity.getId());
            Validate.isTrue(op.isPresent(), "更新时未发现已存数据！");
        }
    }

    /**
     * 校验JSON格式是否正确
     *
     * @param json json
     */
    private void validJson(JSONObject json) {
        // Head and RequestParam entries need a fieldName and a nullable entry of any value.
        // RequestBody and ResponseBody entries go through the recursive validObjectJson against
        // the request and response type sets. Absent sections are not checked.
        if (null != json.get(HEAD)) {
            JSONArray head = json.getJSONArray(HEAD);
            head.forEach(item -> {
                // Each element is re-serialized and parsed again, so it must be a JSON object.
                JSONObject jsonObject = JSON.parseObject(item.toString());
                Validate.notBlank(jsonObject.getString(FIELD_NAME), "HEAD参数缺少FIELD NAME名称！");
                Validate.notNull(jsonObject.get(NULLABLE), String.format("HEAD参数%s缺少必填参数！", jsonObject.getString(FIELD_NAME)));
            });
        }
        if (null != json.get(REQUEST_PARAM)) {
            JSONArray requstParam = json.getJSONArray(REQUEST_PARAM);
            requstParam.forEach(item -> {
                JSONObject jsonObject = JSON.parseObject(item.toString());
                Validate.notBlank(jsonObject.getString(FIELD_NAME), "请求参数缺少KEY名称！");
                Validate.notNull(jsonObject.get(NULLABLE), String.format("请求参数%s缺少必填参数！", jsonObject.getString(FIELD_NAME)));
            });
        }
        if (null != json.get(REQUEST_BODY)) {
            JSONArray requestBody = json.getJSONArray(REQUEST_BODY);
            if (null != requestBody) {
                for (Object item : requestBody) {
                    JSONObject obj = JSON.parseObject(item.toString());
                    validObjectJson(obj, true);
                }
            }
        }
        if (null != json.get(RESPONSE_BODY)) {
            JSONArray responseBody = json.getJSONArray(RESPONSE_BODY);
            if (null != responseBody) {
                for (Object item : responseBody) {
                    JSONObject obj = JSON.parseObject(item.toString());
                    validObjectJson(obj, false);
                }
            }
        }

    }

    /**
     * nullable must read as a Boolean, and type must be one of the allowed labels for the side
     * being checked.
     */
    private void validObjectJson(JSONObject json, Boolean isRequest) {
        Validate.notBlank(json.getString(FIELD_NAME), "有参数缺少参数名，请检查！");
        Validate.notNull(json.getBoolean(NULLABLE), String.format("参数%s未确认必填，请检查！", json.getString(FIELD_NAME)));
        Validate.notBlank(json.getString(TYPE), String.format("参数%s未确认类型，请检查！", json.getString(FIELD_NAME)));
        if (Boolean.TRUE.equals(isRequest)) {
            Validate.isTrue(REQUEST_TYPES.contains(json.getString(TYPE)), String.format("参数%s不匹配规定请求类型，请检查！", json.getString(FIELD_NAME)));
        } else {
            Validate.isTrue(RESPONSE_TYPES.contains(json.getString(TYPE)), String.format("参数%s不匹配规定返回类型，请检查！", json.getString(FIELD_NAME)));
        }
        // Object and ObjectArray fields need a content array, and each entry is checked the same
        // way with no depth limit. An empty content array passes.
        if (json.getString(TYPE).equals(OBJECT) || json.getString(TYPE).equals(OBJECT_ARRAY)) {

            Validate.notNull(json.get(CONTENT), "设置为OBJECT的参数必须有子内容，请检查！");
            JSONArray contentJSon = json.getJSONArray(CONTENT);
            for (Object item : contentJSon) {
                JSONObject oJson = JSON.parseObject(item.toString());
                validObjectJson(oJson, isRequest);
            }
        }
    }

    /**
     * Each key becomes one field entry with a position key joined by hyphens. If keySet yields a
     * then b for {"a":1,"b":{"c":true}}, a gets key 1 and type number, b gets key 2 and type
     * Object, and c inside b's content gets key 2-1.
     */
    private JSONArray jsonToFormat(JSONObject json, JSONArray result, String location, Integer index) {
        Set<String> keys = json.keySet();
        for (String key : keys) {
            Object obj = json.get(key);
            JSONObject thisJson = new JSONObject();
            thisJson.put(FIELD_NAME, key);
            thisJson.put(DESC, "");
            String thisLocation = StringUtils.isEmpty(location) ? index.toString() : String.format("%s-%s", location, index.toString());
            thisJson.put(KEY, thisLocation);
            thisJson.put(NULLABLE, true);
            if (obj instanceof JSONObject) {
                thisJson.put(TYPE, OBJECT);
                thisJson.put(CONTENT, jsonToFormat((JSONObject) obj, new JSONArray(), thisLocation, 1));
            } else if (obj instanceof JSONArray) {
                JSONArray thisJsonArray = (JSONArray) obj;
                // Only the first array element is inspected. Empty arrays and arrays of scalars
                // get type ObjectArray with no content.
                Object child = thisJsonArray.isEmpty() ? null : thisJsonArray.get(0);
                thisJson.put(TYPE, OBJECT_ARRAY);
                if (child instanceof JSONObject) {
                    thisJson.put(CONTENT, jsonToFormat((JSONObject) child, new JSONArray(), thisLocation, 1));
                }
            } else if (obj instanceof Boolean) {
                thisJson.put(TYPE, "布尔值");
            } else if (obj instanceof Number) {
                thisJson.put(TYPE, "数字");
            } else if (obj instanceof Date) {
                thisJson.put(TYPE, "时间");
            } else {
                thisJson.put(TYPE, "文本");
            }
            result.add(thisJson);
            index += 1;
        }
        return result;
    }

    /**
     * 执行接口请求并返回结果
     *
     * @param entity 远程服务实体
     * @param json   请求的json
     * @return the json object
     */
    private JSONObject validConnection(RemoteServiceEntity entity, JSONObject json) {
        Client.Default defaultClient = new Client.Default(null, null);
        // A service without an address uses requestURL as the whole URL. Otherwise requestURL is
        // appended directly to the address, which the address service keeps free of a trailing
        // '/'.
        String url = entity.getRemoteServiceAddress() == null ? "" : entity.getRemoteServiceAddress().getAddress();
        url = url.concat(entity.getRequestURL());
        Map<String, Collection<String>> headers = new HashMap<>();
        if (null != json.getJSONObject(HEAD_VALUE)) {
            JSONObject heads = json.getJSONObject(HEAD_VALUE);
            heads.keySet().forEach(o -> {
                Collection<String> collection = headers.put(o, Sets.newHashSet(heads.getString(o)));
            });
        }
        // Encoded and joined as in the address test request: {"q":"a b"} appends ?q=a+b, in
        // HashSet order. An empty object appends a bare '?'.
        if (null != json.getJSONObject(REQUEST_PARAM_VALUE)) {
            JSONObject requestParams = json.getJSONObject(REQUEST_PARAM_VALUE);
            Set<String> paramSet = new HashSet<>();
            for (String key : requestParams.keySet()) {
                paramSet.add(String.format("%s=%s", URLEncoder.encode(key, StandardCharsets.UTF_8), URLEncoder.encode(String.valueOf(requestParams.getString(key)), StandardCharsets.UTF_8)));
            }
            String paraUrl = String.format("?%s", StringUtils.join(paramSet, "&"));
            url = url.concat(paraUrl);
        }
        byte[] body = null;
        // A RequestBodyValue that cannot be read as an object is reported as a body conversion
        // error. Only an object body is sent.
        try {
            JSONObject bodyJson = json.getJSONObject(REQUEST_BODY_VALUE);
            if (null != bodyJson) {
                String bodyStr = bodyJson.toJSONString();
                body = bodyStr.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("请求体执行转化时发生错误，请检查！", e);
        }
        Request.Options options = new Request.Options(18000, 18000);
        Request.HttpMethod httpMethod = Request.HttpMethod.valueOf(entity.getRequestMethod());
        Request request = Request.create(httpMethod, url, headers, body, Charset.defaultCharset());
        try (Response response = defaultClient.execute(request, options)) {
            // Only status 200 passes. The body is then read as UTF-8 and parsed with
            // JSON.parseObject, and that object is what callers receive.
            Validate.isTrue(response.status() == HttpStatus.OK.value(), String.format("连接失败，返回编码：%s,原因：%s", response.status(), response.reason()));
            String resultJson = IOUtils.toString(response.body().asInputStream(), StandardCharsets.UTF_8);
            return JSON.parseObject(resultJson);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Builds the same entry shape as jsonToFormat, but from a response. A null input gives an
     * empty array, and for arrays only the first element is described, and only when it is an
     * object. For example, {"list":[{"id":1}]} gives list with key 1 and type ObjectArray, whose
     * content holds id with key 1-1 and type number.
     */
    private JSONArray resolveJson(JSONObject sourceJson, String location) {
        JSONArray resultJson = new JSONArray();
        if (sourceJson == null) {
            return resultJson;
        }
        Set<String> keys = sourceJson.keySet();
        if (!CollectionUtils.isEmpty(keys)) {
            int index = 1;
            for (String key : keys) {
                String newLocation = StringUtils.isEmpty(location) ? String.format("%s", index) : String.format("%s-%s", location, index);
                JSONObject result = new JSONObject();
                result.put(KEY, newLocation);
                result.put(FIELD_NAME, key);
                result.put(DESC, "");
                result.put(NULLABLE, true);
                if (sourceJson.get(key) instanceof JSONObject) {
                    result.put(TYPE, OBJECT);
                    result.put(CONTENT, resolveJson(sourceJson.getJSONObject(key), newLocation));
                    resultJson.add(result);
                } else if (sourceJson.get(key) instanceof JSONArray) {
                    result.put(TYPE, OBJECT_ARRAY);
                    JSONArray arrayJson = sourceJson.getJSONArray(key);
                    if (!arrayJson.isEmpty() && arrayJson.get(0) instanceof JSONObject) {
                        result.put(CONTENT, resolveJson((JSONObject) arrayJson.get(0), newLocation));
                    }
                    resultJson.add(result);
                } else {
                    result.put(TYPE, this.getResultType(sourceJson.get(key)));
                    resultJson.add(result);
                }
                index += 1;
            }
        }
        return resultJson;
    }

    /**
     * Scalar labels for response fields. Strings and any unrecognized value fall back to text.
     */
    private String getResultType(Object obj) {
        if (obj instanceof Number) {
            return "数字";
        }
        if (obj instanceof Date) {
            return "时间";
        }
        if (obj instanceof Boolean) {
            return "布尔值";
        }
        if (obj instanceof JSONObject) {
            return OBJECT;
        }
        if (obj instanceof JSONArray) {
            return OBJECT_ARRAY;
        }
        if (obj instanceof String) {
            return "文本";
        }
        return "文本";
    }

}
