/*
 * Manages remote-service definitions, each made of a repository entity plus a JSON parameter
 * descriptor stored through the file service. create and update parse the entity and the
 * descriptor, check both, then make a live HTTP call through validConnection before the descriptor
 * is written to a new dated path and the entity is saved, so a failing call stops the save. valid
 * and execute make the same call without saving, and valid turns the response into field-format
 * entries through resolveJson. importTemplate, importJson and resolveJson all build that field
 * format: objects with key, fieldName, desc, nullable and usually type, nesting children under
 * content, where key is a dash-joined 1-based position path such as "2-1".
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.core.entity.RemoteServiceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.core.repository.RemoteServiceRepository;
import com.torvevio.platform.kuiper.starter.service.RemoteServiceService;
import com.google.common.base.Charsets;
import com.google.common.collect.Sets;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("KuiperRemoteServiceServiceImpl")
public class RemoteServiceServiceImpl implements RemoteServiceService {

    /**
     * Extension given to every descriptor file saved by create and update.
     */
    private static final String JSON_FILE_SUFFIX = "json";
    /**
     * Descriptor section names: the sections without a Value suffix are arrays that describe
     * fields (fieldName, nullable, type, content), while the Value sections are plain objects
     * holding the actual values that validConnection sends.
     */
    private static final String REQUEST_PARAM = "RequestParam";
    private static final String REQUEST_PARAM_Value = "RequestParamValue";
    private static final String HEAD = "Head";
    private static final String HEAD_VALUE = "HeadValue";
    private static final String REQUEST_BODY = "RequestBody";
    private static final String REQUEST_BODY_VALUE = "RequestBodyValue";
    private static final String RESPONSE_BODY = "ResponseBody";
    private static final String NULLABLE = "nullable";
    private static final String FIELD_NAME = "fieldName";
    private static final String TYPE = "type";
    private static final String DESC = "desc";
    private static final String CONTENT = "content";
    private static final String OBJECT = "Object";
    private static final String OBJECT_ARRAY = "ObjectArray";
    private static final String KEY = "key";
    /**
     * Type labels accepted for RequestBody fields by validObjectJson; only the Object and
     * ObjectArray labels lead to nested content checks.
     */
    private static HashSet<String> REQUEST_TYPES = Sets.newHashSet("文本", "数字", "时间", "布尔值", OBJECT, OBJECT_ARRAY);
    /**
     * Response fields may use every request label plus the pagination and error-message labels.
     */
    private static HashSet<String> RESPONSE_TYPES = Sets.newHashSet("文本", "数字", "时间", "布尔值", OBJECT, OBJECT_ARRAY, "分页总数据", "分页单页数据", "分页当前页码", "分页最后页码", "错误信息");
    /**
     * validEntity requires the entity's method to equal one of these strings exactly, so "post" in
     * lower case is rejected.
     */
    private static HashSet<String> REQUEST_METHOD = Sets.newHashSet("POST", "GET", "PATCH", "DELETE", "PUT", "COPY", "HEAD");

    @Autowired
    private RemoteServiceRepository remoteServiceRepository;
    @Autowired
    private VenusFileService nebulaFileService;
    @Autowired
    private TemplateService templateService;

    /**
     * Parses both arguments, checks only the descriptor's structure (the entity does not go
     * through validEntity), calls the remote service and converts its JSON response into
     * field-format entries rooted at keys "1", "2" and so on; nothing is stored.
     */
    @Override
    public JSON valid(String entityJson, String jsonStr) {
        Validate.notBlank(entityJson, "入参远程服务实体JSON不能为空");
        Validate.notBlank(jsonStr, "入参远程服务参数JSON不能为空");
        RemoteServiceEntity entity;
        JSONObject json;
        try {
            entity = JSONObject.parseObject(entityJson, RemoteServiceEntity.class);
            json = JSONObject.parseObject(jsonStr);
        } catch (Exception e) {
            throw new RuntimeException("参数执行转化时发生错误，请检查！", e);
        }
        validJson(json);
        JSONObject result = validConnection(entity, json);
        return this.resolveJson(result, "");
    }

    /**
     * Uses the stored entity for address, URL and method but the caller's JSON for header,
     * parameter and body values, and returns the raw parsed response object. The stored descriptor
     * file is read after the call and is required to be non-null.
     */
    @Override
    public JSON execute(String remoteServiceId, String jsonStr) {
        Validate.notBlank(remoteServiceId, "远端服务源ID不能为空！");
        Optional<RemoteServiceEntity> op = remoteServiceRepository.findById(remoteServiceId);
        Validate.isTrue(op.isPresent(), "远端服务源不能为空!");
        RemoteServiceEntity entity = op.get();
        JSONObject json;
        try {
            json = JSONObject.parseObject(jsonStr);
        } catch (Exception e) {
            throw new RuntimeException("参数执行转化时发生错误，请检查！", e);
        }
        // 组装完json转发请求
        JSONObject result = validConnection(entity, json);

        // 到公共文件中读脚本文件
        byte[] scriptFile = nebulaFileService.readFileContent(entity.getJsonRelativePath(), entity.getJsonName());
        Validate.notNull(scriptFile, "远端服务保存的数据格式文件为空！");

        return result;
    }

    /**
     * Parses and checks the input, then requires a successful live call: validConnection throws on
     * a non-200 status or an I/O error, so neither the file nor the entity is written in that
     * case. Its returned body is not used here.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public RemoteServiceEntity create(String entityJson, String jsonStr) {
        Validate.notBlank(entityJson, "入参远程服务实体JSON不能为空");
        Validate.notBlank(jsonStr, "入参远程服务参数JSON不能为空");

        RemoteServiceEntity entity;
        JSONObject json;
        try {
            entity = JSONObject.parseObject(entityJson, RemoteServiceEntity.class);
            json = JSONObject.parseObject(jsonStr);
        } catch (Exception e) {
            throw new RuntimeException("参数执行转化时发生错误，请检查！", e);
        }
        this.validEntity(entity, true);
        this.validJson(json);
        this.validConnection(entity, json);
        Date nowDate = new Date();
        // Builds "/remoteServiceJson/<yyyyMMdd>/<d>", where d is nextInt(100) % 10 and so lies in
        // 0..9; a draw of 57 gives folder digit 7.
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        // A random UUID plus ".json" keeps file names distinct within the shared dated folders.
        String fileRename = new StringBuilder(uuid).append(".").append(JSON_FILE_SUFFIX).toString();
        String relativePath = StringUtils.join("/remoteServiceJson/", folderName, "/", (new Random().nextInt(100)) % 10);
        byte[] jsonContent;
        try {
            // The descriptor is re-serialized by fastjson before saving, so the stored text may
            // differ in spacing and key order from the submitted string.
            jsonContent = json.toJSONString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        // The generated name is passed for both name arguments of the file service.
        nebulaFileService.saveFile(relativePath, fileRename, fileRename, jsonContent);
        // 需要设置存入的相对路径
        entity.setJsonRelativePath(relativePath);
        entity.setJsonName(fileRename);
        // New definitions start with status 0; disable switches the status to 1.
        entity.setRemoteServiceStatus(0);
        return remoteServiceRepository.save(entity);
    }

    /**
     * Same parsing, checks and live call as create, with validEntity confirming that an id is
     * given and already stored. A fresh file is written under a new path and the entity is pointed
     * to it; the code does not remove the previously referenced file.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public RemoteServiceEntity update(String entityJson, String jsonStr) {
        Validate.notBlank(entityJson, "入参远程服务实体JSON不能为空");
        Validate.notBlank(jsonStr, "入参远程服务参数JSON不能为空");
        RemoteServiceEntity entity;
        JSONObject json;
        try {
            entity = JSONObject.parseObject(entityJson, RemoteServiceEntity.class);
            json = JSONObject.parseObject(jsonStr);
        } catch (Exception e) {
            throw new RuntimeException("参数执行转化时发生错误，请检查！", e);
        }
        this.validEntity(entity, false);
        this.validJson(json);
        this.validConnection(entity, json);

        Date nowDate = new Date();
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        String fileRename = new StringBuilder(uuid).append(".").append(JSON_FILE_SUFFIX).toString();
        String relativePath = StringUtils.join("/remoteServiceJson/", folderName, "/", (new Random().nextInt(100)) % 10);
        byte[] jsonContent;
        try {
            jsonContent = json.toJSONString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        nebulaFileService.saveFile(relativePath, fileRename, fileRename, jsonContent);

        // Reloads the stored row and copies just the listed fields onto it, so id, status and any
        // field not copied below keep their stored values instead of the submitted ones.
        Optional<RemoteServiceEntity> op = remoteServiceRepository.findById(entity.getId());
        Validate.isTrue(op.isPresent(), "远端服务源不能为空!");
        RemoteServiceEntity exist = op.get();
        // 设置新的属性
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
        return remoteServiceRepository.save(exist);
    }

    /**
     * Marks the definition with status 1 without touching its descriptor file; the row itself
     * stays in the repository.
     */
    @Override
    @Transactional
    public RemoteServiceEntity disable(String remoteServiceId) {
        Validate.notBlank(remoteServiceId, "远程调用源id不能为空");
        Optional<RemoteServiceEntity> op = remoteServiceRepository.findById(remoteServiceId);
        Validate.isTrue(op.isPresent(), "远端服务源不能为空!");
        RemoteServiceEntity remoteServiceEntity = op.get();
        remoteServiceEntity.setRemoteServiceStatus(1);
        return remoteServiceRepository.save(remoteServiceEntity);
    }

    @Override
    public Page<RemoteServiceEntity> queryPage(Integer remoteServiceType, String addressCode, String addressAlias, String requestMethod, Pageable pageable) {
        // Only non-null or non-blank filters enter the map, so the repository receives an empty
        // map when no filter is set; the map keys are the names findByConditions is expected to
        // read.
        Validate.notNull(pageable, "查询分页信息不能为空!");
        Map<String, Object> conditions = new HashMap<>();
        if (null != remoteServiceType) {
            conditions.put("remoteServiceType", remoteServiceType);
        }
        // The repository compares the address's code and alias with these values themselves.
        if (!StringUtils.isBlank(addressCode)) {
            conditions.put("addressCode", addressCode);
        }
        if (!StringUtils.isBlank(addressAlias)) {
            conditions.put("addressAlias", addressAlias);
        }
        if (!StringUtils.isBlank(requestMethod)) {
            conditions.put("requestMethod", requestMethod);
        }
        return remoteServiceRepository.findByConditions(pageable, conditions);

    }

    /**
     * Flattens a template into field-format entries numbered across groups in a fixed order:
     * properties, items, relations, then groups. With 2 properties, 1 item, 3 relations and 1
     * group the top-level keys are 1-2, 3, 4-6 and 7. Within each set the numbering follows the
     * set's iteration order.
     */
    @Override
    public JSONArray importTemplate(String templateEntityId) {
        Validate.notBlank(templateEntityId, "导入模板ID不能为空！");
        TemplateEntity template = templateService.findDetailsById(templateEntityId);
        Validate.notNull(template, "未找到该模板，请检查！");
        Set<TemplatePropertyEntity> properties = template.getProperties();
        Set<TemplateItemEntity> items = template.getItemRelations();
        Set<TemplateGroupEntity> groups = template.getGroupRelations();
        Set<TemplateRelationEntity> relations = template.getRelations();
        JSONArray json = new JSONArray();
        Integer index = 1;
        if (!CollectionUtils.isEmpty(properties)) {
            json.addAll(propertiesToJson(properties, null, index));
            // The helpers increment their own Integer copy, which never reaches this variable, so
            // the running index is advanced here by each set's size.
            index += properties.size();
        }
        if (!CollectionUtils.isEmpty(items)) {
            json.addAll(itemsToJson(items, null, index));
            index += items.size();
        }
        if (!CollectionUtils.isEmpty(relations)) {
            json.addAll(relationsToJson(relations, null, index));
            index += relations.size();
        }
        if (!CollectionUtils.isEmpty(groups)) {
            json.addAll(groupsToJson(groups, null, index));
        }
        return json;
    }

    /**
     * Loads the stored descriptor and makes sure every field declared in Head and RequestParam has
     * an entry in the matching Value object, filling blank or missing ones with "". For Head
     * [{"fieldName":"token"}] and no HeadValue, the result carries HeadValue {"token":""};
     * existing non-blank values stay. Elements of the declaration arrays must be JSON objects for
     * the casts to succeed.
     */
    @Override
    public JSON getJsonById(String remoteServiceId) {
        Validate.notBlank(remoteServiceId, "远端调用源ID不能为空！");
        Optional<RemoteServiceEntity> op = remoteServiceRepository.findById(remoteServiceId);
        Validate.isTrue(op.isPresent(), "远端服务源不能为空!");
        RemoteServiceEntity entity = op.get();
        // 避免转换错误 判空
        byte[] params = nebulaFileService.readFileContent(entity.getJsonRelativePath(), entity.getJsonName());
        Validate.notNull(params, "远端调用源存储的参数格式数据不能为空！");
        JSONObject paramsJson = JSONObject.parseObject(new String(params, Charsets.UTF_8));
        Validate.notNull(paramsJson, "远端调用源存储的参数转化json不能为空!");
        JSONArray headArray = paramsJson.getJSONArray(HEAD);
        JSONObject headValue = paramsJson.getJSONObject(HEAD_VALUE) == null ? new JSONObject() : paramsJson.getJSONObject(HEAD_VALUE);
        if (null != headArray) {
            for (Object o : headArray) {
                JSONObject oJson = (JSONObject) o;
                if (StringUtils.isBlank(headValue.getString(oJson.getString(FIELD_NAME)))) {
                    headValue.put(oJson.getString(FIELD_NAME), "");
                }
            }
        }
        // Written back because a freshly created value object is not yet part of paramsJson.
        paramsJson.put(HEAD_VALUE, headValue);
        JSONArray requestParamArray = paramsJson.getJSONArray(REQUEST_PARAM);
        JSONObject requestParamValue = paramsJson.getJSONObject(REQUEST_PARAM_Value) == null ? new JSONObject() : paramsJson.getJSONObject(REQUEST_PARAM_Value);
        if (null != requestParamArray) {
            for (Object o : requestParamArray) {
                JSONObject oJson = (JSONObject) o;
                if (StringUtils.isBlank(requestParamValue.getString(oJson.getString(FIELD_NAME)))) {
                    requestParamValue.put(oJson.getString(FIELD_NAME), "");
                }
            }
        }
        paramsJson.put(REQUEST_PARAM_Value, requestParamValue);
        return paramsJson;
    }

    /**
     * Turns a sample JSON object into field-format entries, numbering top-level keys from 1.
     */
    @Override
    public JSONArray importJson(String jsonStr) {
        Validate.notBlank(jsonStr, "输入JSON不能为空！");
        JSONObject json = JSONObject.parseObject(jsonStr);
        // 把json解析为用前展示format
        return jsonToFormat(json, new JSONArray(), "", 1);
    }

    /**
     * Returns the stored descriptor text exactly as read, decoded as UTF-8, without parsing it.
     */
    @Override
    public String findJsonById(String id) {
        Validate.notBlank(id, "远程服务id不能为空！");
        Optional<RemoteServiceEntity> op = remoteServiceRepository.findById(id);
        Validate.isTrue(op.isPresent(), "远端服务源不能为空!");
        RemoteServiceEntity entity = op.get();
        byte[] bytes = nebulaFileService.readFileContent(entity.getJsonRelativePath(), entity.getJsonName());
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 校验入参的实体
     *
     * @param entity
     * @param isCreate
     */
    private void validEntity(RemoteServiceEntity entity, Boolean isCreate) {
        // On create the id must be blank; on update it must be present and stored. For type 0, the
        // default, the entity must carry an address object with a non-blank id.
        Validate.notNull(entity, "远端服务源不能为空！");
        Validate.notBlank(entity.getRequestURL(), "远端服务源服务地址不能为空！");
        Validate.notBlank(entity.getRequestMethod(), "远端服务源调用方式不能为空！");
        Validate.isTrue(REQUEST_METHOD.contains(entity.getRequestMethod()), "远端服务源调用方式不合要求，请检查！");
        Validate.notBlank(entity.getRequestAccept(), "远端服务源接受的回应内容类型不能为空！");
        Validate.notBlank(entity.getAcceptContentType(), "远端服务源接受内容类型设定不能为空！");
        // A null type is written back as 0 on the passed entity, so create saves 0 and the address
        // check below applies.
        entity.setRemoteServiceType(null == entity.getRemoteServiceType() ? 0 : entity.getRemoteServiceType());
        if (entity.getRemoteServiceType() == 0) {
            Validate.notNull(entity.getRemoteServiceAddress(), "远程调用服务所属远程调用源为空,请检查！");
            Validate.notBlank(entity.getRemoteServiceAddress().getId(), "远程调用服务所属远程调用源ID为空,请检查！");
        }
        if (isCreate) {
            Validate.isTrue(StringUtils.isBlank(entity.getId()), "新增时，不能传入id!");
        } else {
            Validate.isTrue(!StringUtils.isBlank(entity.getId()), "修改时，必须传入id!");
            Optional<RemoteServiceEntity> op = remoteServiceRepository.findById(entity.getId());
            Validate.isTrue(op.isPresent(), "更新时未发现已存数据！");
        }
    }


    /**
     * 校验存入的json文件
     * @param json
     */
    private void validJson(JSONObject json) {
        // 校验各个封装是否完整合法
        if (null != json.get(HEAD)) {
            // Head and RequestParam entries need only a non-blank fieldName and some nullable
            // value; their type is not checked. Absent sections are skipped, and each element is
            // re-parsed from its string form so a non-object element fails here.
            JSONArray head = json.getJSONArray(HEAD);
            head.stream().forEach(o -> {
                JSONObject jsonObject = JSONObject.parseObject(o.toString());
                Validate.notBlank(jsonObject.getString(FIELD_NAME), "HEAD参数缺少FIELD NAME名称！");
                Validate.notNull(jsonObject.get(NULLABLE), String.format("HEAD参数%s缺少必填参数！", jsonObject.getString(FIELD_NAME)));
            });
        }
        if (null != json.get(REQUEST_PARAM)) {
            JSONArray requstParam = json.getJSONArray(REQUEST_PARAM);
            requstParam.stream().forEach(o -> {
                JSONObject jsonObject = JSONObject.parseObject(o.toString());
                Validate.notBlank(jsonObject.getString(FIELD_NAME), "请求参数缺少KEY名称！");
                Validate.notNull(jsonObject.get(NULLABLE), String.format("请求参数%s缺少必填参数！", jsonObject.getString(FIELD_NAME)));
            });
        }
        // Body sections are checked recursively, with request fields limited to REQUEST_TYPES and
        // response fields to RESPONSE_TYPES.
        if (null != json.get(REQUEST_BODY)) {
            JSONArray requestBody = json.getJSONArray(REQUEST_BODY);
            if (null != requestBody) {
                for (Object o : requestBody) {
                    JSONObject obj = JSONObject.parseObject(o.toString());
                    this.validObjectJson(obj, true);
                }
            }
        }
        if (null != json.get(RESPONSE_BODY)) {
            JSONArray responseBody = json.getJSONArray(RESPONSE_BODY);
            if (null != responseBody) {
                for (Object o : responseBody) {
                    JSONObject obj = JSONObject.parseObject(o.toString());
                    this.validObjectJson(obj, false);
                }
            }
        }

    }

    /**
     * 校验JSON子字段
     * @param json
     * @param isRequest
     */
    private void validObjectJson(JSONObject json, Boolean isRequest) {
        // nullable must read as a boolean through getBoolean, and type must be non-blank and in
        // the allowed set for the direction. A field typed Object or ObjectArray needs a content
        // array whose elements are all checked recursively with the same direction; content on
        // other types is ignored.
        Validate.notBlank(json.getString(FIELD_NAME), "有参数缺少参数名，请检查！");
        Validate.notNull(json.getBoolean(NULLABLE), String.format("参数%s未确认必填，请检查！", json.getString(FIELD_NAME)));
        Validate.notBlank(json.getString(TYPE), String.format("参数%s未确认类型，请检查！", json.getString(FIELD_NAME)));
        if (isRequest) {
            Validate.isTrue(REQUEST_TYPES.contains(json.getString(TYPE)), String.format("参数%s不匹配规定请求类型，请检查！", json.getString(FIELD_NAME)));
        } else {
            Validate.isTrue(RESPONSE_TYPES.contains(json.getString(TYPE)), String.format("参数%s不匹配规定返回类型，请检查！", json.getString(FIELD_NAME)));
        }
        if (json.getString(TYPE).equals(OBJECT) || json.getString(TYPE).equals(OBJECT_ARRAY)) {
            Validate.notNull(json.get(CONTENT), "设置为OBJECT的参数必须有子内容，请检查！");
            JSONArray contentJSon = json.getJSONArray(CONTENT);
            for (Object o : contentJSon) {
                JSONObject oJson = JSONObject.parseObject(o.toString());
                this.validObjectJson(oJson, isRequest);
            }
        }
    }

    /**
     * Each key becomes one entry at position location-index, e.g. {"a":1,"b":{"c":true}} yields a
     * as "1" with the number label and b as "2" of type Object whose content holds c as "2-1" with
     * the boolean label. An array is described by its first element only, so an empty array or one
     * starting with a scalar gets ObjectArray with no content. Every entry is marked nullable with
     * an empty description.
     */
    private JSONArray jsonToFormat(JSONObject json, JSONArray result, String location, Integer index) {
        Set<String> keys = json.keySet();
        for (String key : keys) {
            Object obj = json.get(key);
            JSONObject thisJson = new JSONObject();
            thisJson.put(FIELD_NAME, key);
            thisJson.put(DESC, "");
            // A blank location means top level, where the key is the bare index; deeper levels
            // prefix the parent key.
            String thisLocation = StringUtils.isEmpty(location) ? index.toString() : String.format("%s-%s", location, index.toString());
            thisJson.put(KEY, thisLocation);
            thisJson.put(NULLABLE, true);
            if (obj instanceof JSONObject) {
                thisJson.put(TYPE, OBJECT);
                thisJson.put(CONTENT, this.jsonToFormat((JSONObject) obj, new JSONArray(), thisLocation, 1));

            } else if (obj instanceof JSONArray) {
                JSONArray thisJsonArry = (JSONArray) obj;
                Object child = thisJsonArry.isEmpty() ? null : thisJsonArry.get(0);
                thisJson.put(TYPE, OBJECT_ARRAY);
                if (child instanceof JSONObject) {
                    thisJson.put(CONTENT, this.jsonToFormat((JSONObject) child, new JSONArray(), thisLocation, 1));
                }
            } else if (obj instanceof java.lang.Boolean) {
                thisJson.put(TYPE, "布尔值");
            } else if (obj instanceof java.lang.Number) {
                thisJson.put(TYPE, "数字");
            } else if (obj instanceof java.util.Date) {
                thisJson.put(TYPE, "时间");
            } else {
                thisJson.put(TYPE, "文本");
            }
            result.add(thisJson);
            index++;
        }
        return result;
    }

    /**
     * Each template property becomes an entry with its name, description and nullable flag but no
     * type field; keys continue from currentIndex under oldSort, bare numbers when oldSort is
     * null.
     */
    private JSONArray propertiesToJson(Set<TemplatePropertyEntity> properties, String oldSort, Integer currentIndex) {
        JSONArray propertyArray = new JSONArray();
        for (TemplatePropertyEntity o : properties) {
            JSONObject propertyJson = new JSONObject();
            String place = StringUtils.isEmpty(oldSort) ? currentIndex.toString() : String.format("%s-%s", oldSort, currentIndex.toString());
            propertyJson.put(KEY, place);
            propertyJson.put(FIELD_NAME, o.getPropertyName());
            propertyJson.put(DESC, o.getPropertyDesc());
            propertyJson.put(NULLABLE, o.getNullable());
            propertyArray.add(propertyJson);
            currentIndex++;
        }
        return propertyArray;
    }

    /**
     * Same shape as propertiesToJson, built from relation entities.
     */
    private JSONArray relationsToJson(Set<TemplateRelationEntity> relations, String oldSort, Integer currentIndex) {
        JSONArray relationArray = new JSONArray();
        for (TemplateRelationEntity o : relations) {
            JSONObject relationJson = new JSONObject();
            String place = StringUtils.isEmpty(oldSort) ? currentIndex.toString() : String.format("%s-%s", oldSort, currentIndex.toString());
            relationJson.put(KEY, place);
            relationJson.put(FIELD_NAME, o.getPropertyName());
            relationJson.put(DESC, o.getPropertyDesc());
            relationJson.put(NULLABLE, o.getNullable());
            relationArray.add(relationJson);
            currentIndex++;
        }
        return relationArray;
    }

    /**
     * Each item becomes a nullable Object entry whose content lists the item's properties numbered
     * from 1 under the item's own key, e.g. item "3" holds "3-1", "3-2".
     */
    private JSONArray itemsToJson(Set<TemplateItemEntity> items, String oldSort, Integer currentIndex) {
        JSONArray itemArray = new JSONArray();
        for (TemplateItemEntity o : items) {
            JSONObject itemJson = new JSONObject();
            String place = StringUtils.isEmpty(oldSort) ? currentIndex.toString() : String.format("%s-%s", oldSort, currentIndex.toString());
            itemJson.put(KEY, place);
            itemJson.put(FIELD_NAME, o.getPropertyName());
            itemJson.put(DESC, o.getPropertyDesc());
            itemJson.put(NULLABLE, true);
            itemJson.put(TYPE, OBJECT);
            itemJson.put(CONTENT, this.propertiesToJson(o.getProperties(), place, 1));
            itemArray.add(itemJson);
            currentIndex++;
        }
        return itemArray;
    }

    /**
     * Each group becomes a nullable ObjectArray entry whose content numbers its properties first,
     * then its relations, then its items, in one run: a group "7" with 2 properties, 1 relation
     * and 1 item yields 7-1, 7-2, 7-3 and 7-4.
     */
    private JSONArray groupsToJson(Set<TemplateGroupEntity> groups, String oldSort, Integer currentIndex) {
        JSONArray groupArray = new JSONArray();
        for (TemplateGroupEntity o : groups) {
            JSONObject groupJson = new JSONObject();
            String place = StringUtils.isEmpty(oldSort) ? currentIndex.toString() : String.format("%s-%s", oldSort, currentIndex.toString());
            groupJson.put(KEY, place);
            groupJson.put(FIELD_NAME, o.getPropertyName());
            groupJson.put(DESC, o.getPropertyDesc());
            groupJson.put(NULLABLE, true);
            groupJson.put(TYPE, OBJECT_ARRAY);
            JSONArray groupContent = new JSONArray();
            Integer subIndex = 1;
            if (!CollectionUtils.isEmpty(o.getProperties())) {
                groupContent.addAll(this.propertiesToJson(o.getProperties(), place, subIndex));
            }
            // subIndex is advanced here by each set's size, since the helper's own increments stay
            // local; an empty or null set adds nothing.
            subIndex = CollectionUtils.isEmpty(o.getProperties()) ? subIndex : subIndex + o.getProperties().size();
            if (!CollectionUtils.isEmpty(o.getRelations())) {
                groupContent.addAll(this.relationsToJson(o.getRelations(), place, subIndex));
            }
            subIndex = CollectionUtils.isEmpty(o.getRelations()) ? subIndex : subIndex + o.getRelations().size();
            if (!CollectionUtils.isEmpty(o.getItemRelations())) {
                groupContent.addAll(this.itemsToJson(o.getItemRelations(), place, subIndex));
            }
            groupJson.put(CONTENT, groupContent);
            groupArray.add(groupJson);
            currentIndex++;
        }
        return groupArray;
    }


    /**
     * Builds and sends one HTTP request from the entity and the descriptor's Value sections,
     * returning the response body parsed as a JSON object. The URL is the address's address string
     * (empty when the entity has no address object) followed by requestURL.
     */
    private JSONObject validConnection(RemoteServiceEntity entity, JSONObject json) {
        Client defaultClient = new Client.Default(null, null);
        String url = (entity.getRemoteServiceAddress() == null ? "" : entity.getRemoteServiceAddress().getAddress()).concat(entity.getRequestURL());
        Map<String, Collection<String>> headers = new HashMap<String, Collection<String>>();
        // Each HeadValue entry becomes a header with a single value.
        if (null != json.getJSONObject(HEAD_VALUE)) {
            JSONObject heads = json.getJSONObject(HEAD_VALUE);
            heads.keySet().stream().forEach(o -> {
                Collection collection = headers.put(o, Sets.newHashSet(heads.getString(o)));
            });
        }
        // Parameters are URL-encoded as UTF-8 and joined in HashSet order, so their order in the
        // query is unspecified; {"q":"a b"} gives "?q=a+b". A missing value becomes the text
        // "null" through String.valueOf, and an empty value object still appends a lone "?".
        if (null != json.getJSONObject(REQUEST_PARAM_Value)) {
            JSONObject requestParams = json.getJSONObject(REQUEST_PARAM_Value);
            Set<String> paramSet = new HashSet<>();
            for (String key : requestParams.keySet()) {
                paramSet.add(String.format("%s=%s", URLEncoder.encode(key, Charsets.UTF_8), URLEncoder.encode(String.valueOf(requestParams.getString(key)), Charsets.UTF_8)));
            }
            String paraUrl = String.format("?%s", StringUtils.join(paramSet, "&"));
            url = url.concat(paraUrl);
        }
        byte[] body = null;
        try {
            // A missing RequestBodyValue sends the request with no body.
            JSONObject bodyJson = json.getJSONObject(REQUEST_BODY_VALUE);
            if (null != bodyJson) {
                String bodyStr = bodyJson.toJSONString();
                body = bodyStr.getBytes("UTF-8");
            }
        } catch (Exception e) {
            throw new RuntimeException("请求体执行转化时发生错误，请检查！", e);
        }
        // Connect and read timeouts of 18000 ms each, 18 seconds.
        Request.Options options = new Request.Options(18000, 18000);
        // The stored method name has to name a constant of Feign's HttpMethod enum, otherwise
        // valueOf throws.
        Request.HttpMethod httpMethod = Request.HttpMethod.valueOf(entity.getRequestMethod());
        Request request = Request.create(httpMethod, url, headers, body, Charset.defaultCharset());
        // try-with-resources closes the response. Only status 200 passes; any other code,
        // including other 2xx codes, fails with the status and reason. I/O failures are rethrown
        // as IllegalArgumentException.
        try (Response response = defaultClient.execute(request, options)) {
            Validate.isTrue(response.status() == 200, String.format("连接失败，返回编码：%s,原因：%s", response.status(), response.reason()));
            String resultJson = IOUtils.toString(response.body().asInputStream(), Charsets.UTF_8);
            return JSONObject.parseObject(resultJson);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }


    /**
     * Mirrors jsonToFormat for a remote response: a null source yields an empty array, objects
     * nest under content, arrays are described by their first element when it is an object, and
     * scalars get their label from getReusltType. Keys follow the same location-index scheme
     * starting at 1.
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
                    result.put(TYPE, this.getReusltType(sourceJson.get(key)));
                    resultJson.add(result);
                }
                index++;
            }
        }
        return resultJson;
    }

    /**
     * Checks number, date and boolean in that order; strings, null values and anything else fall
     * through to the text label.
     */
    private String getReusltType(Object obj) {
        if (obj instanceof java.lang.Number) {
            return "数字";
        }
        if (obj instanceof java.util.Date) {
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
