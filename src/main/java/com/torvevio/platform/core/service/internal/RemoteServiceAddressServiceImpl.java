/*
 * Manages remote call-source records (a base address with protocol and connection settings) scoped
 * to the running application's name, and imports them from a migration zip. Create and update
 * validate the entity, then send a live HTTP test request built from a JSON description and
 * require status 200 before anything is saved. Status moves from 2 to 1 through enable and from 1
 * to 0 through disable, and disabling also sets that address's remote services to 0. Import reads
 * a serialized list of addresses under a class-name filter, clears their ids, and skips, updates
 * or creates each one by code, delegating each nested service to RemoteServiceService.
 */
package com.torvevio.platform.core.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ChineseCharUtils;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.core.entity.RemoteServiceEntity;
import com.torvevio.platform.core.repository.RemoteServiceAddressRepository;
import com.torvevio.platform.core.service.RemoteServiceAddressService;
import com.torvevio.platform.core.service.RemoteServiceService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 远程调用源Service实现
 *
 */
@Service("RemoteServiceAddressServiceImpl")
public class RemoteServiceAddressServiceImpl implements RemoteServiceAddressService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteServiceAddressServiceImpl.class);
    /**
     * Keys read from the test-request JSON by validConnection: the method name, a path appended to
     * the address, a header map, a query-parameter map and a body object.
     */
    private static final String REQUEST_METHOD = "RequestMethod";
    private static final String INTERFACE = "Interface";
    private static final String HEAD = "Head";
    private static final String REQUEST_PARAMS = "RequestParams";
    private static final String REQUEST_BODY = "RequestBody";
    private static final String ADDRESS_E_ERROR = "入参远程服务实体JSON不能为空";
    private static final String ADDRESS_P_ERROR = "入参远程服务参数JSON不能为空";
    private static final String ADDRESS_C_ERROR = "参数执行转化时发生错误，请检查！";
    private static final String ADDRESS_R_ERROR = "传入远端调用源不存在，请检查！";
    /**
     * 导入数据文件中允许出现的类型所在的包
     */
    private static final String[] IMPORT_CLASS_PREFIXES = {"java.lang.", "java.util.", "java.math.", "java.sql.", "java.time.",
            "com.torvevio.platform.", "org.hibernate.collection."};

    @Autowired
    private RemoteServiceAddressRepository remoteServiceAddressRepository;

    @Autowired
    private RemoteServiceService remoteServiceService;

    @Autowired
    private PlatformContext platformContext;

    @Override
    public Page<RemoteServiceAddressEntity> findByConditions(String code, String alias, Pageable pageable) {
        Validate.notNull(pageable, "查询分页信息不能为空!");
        // Blank code or alias is left out of the condition map. projectName is always added from
        // the running application's name.
        Map<String, Object> conditions = new HashMap<>();

        if (!StringUtils.isBlank(code)) {
            conditions.put("code", code);
        }
        if (!StringUtils.isBlank(alias)) {
            conditions.put("alias", alias);
        }
        conditions.put("projectName", platformContext.getAppName());
        return remoteServiceAddressRepository.findByConditions(pageable, conditions);
    }

    @Override
    public void valid(String entityJson, String testJsonStr) {
        Validate.notBlank(entityJson, ADDRESS_E_ERROR);
        //  检查和格式化传参
        RemoteServiceAddressEntity remoteServiceAddress = analysisEntityJson(entityJson);
        JSONObject object = analysisJsonStr(testJsonStr);

        // Dry run of create or update. The entity counts as new when its id is blank, goes through
        // the same validEntity checks, and the connection test is sent, but nothing is saved.
        boolean isCreate = StringUtils.isBlank(remoteServiceAddress.getId());

        validEntity(remoteServiceAddress, isCreate);

        validConnection(remoteServiceAddress, object);
    }

    /**
     * Any fastjson parse failure is wrapped in IllegalArgumentException with the shared conversion
     * message. A null result is rejected later by validEntity's notNull check.
     */
    private RemoteServiceAddressEntity analysisEntityJson(String entityJson) {
        RemoteServiceAddressEntity entity;
        try {
            entity = JSON.parseObject(entityJson, RemoteServiceAddressEntity.class);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(ADDRESS_C_ERROR, e);
        }
        return entity;
    }

    /**
     * Same wrapping for the test JSON. A null result is rejected later by validConnection.
     */
    private JSONObject analysisJsonStr(String jsonStr) {
        JSONObject testJson;
        try {
            testJson = JSON.parseObject(jsonStr);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(ADDRESS_C_ERROR, e);
        }
        return testJson;
    }

    @Override
    @Transactional
    public RemoteServiceAddressEntity create(String entityJson, String testJsonStr) {
        Validate.notBlank(entityJson, ADDRESS_E_ERROR);

        //  检查和格式化传参
        RemoteServiceAddressEntity entity = analysisEntityJson(entityJson);
        JSONObject object = analysisJsonStr(testJsonStr);

        // Validation and the live test run before any field is set. validEntity therefore still
        // needs addressStatus in the incoming JSON, even though it is overwritten with 2 below.
        validEntity(entity, true);

        validConnection(entity, object);

        entity.setCreateDate(new Date());
        // 0:禁用  1:启用 2:未启用
        entity.setAddressStatus(2);
        entity.setProjectName(platformContext.getAppName());

        return remoteServiceAddressRepository.saveAndFlush(entity);
    }

    /**
     * Used by the import path. It sends no connection test, and createDate and addressStatus are
     * kept from the passed entity rather than reset.
     */
    @Override
    @Transactional
    public RemoteServiceAddressEntity create(RemoteServiceAddressEntity remoteServiceAddressEntity) {
        validEntity(remoteServiceAddressEntity, true);
        remoteServiceAddressEntity.setProjectName(platformContext.getAppName());
        return remoteServiceAddressRepository.saveAndFlush(remoteServiceAddressEntity);
    }

    @Override
    @Transactional
    public RemoteServiceAddressEntity update(String entityJson, String testJsonStr) {
        Validate.notBlank(entityJson, ADDRESS_E_ERROR);
        // Unlike create, a blank test JSON is rejected here before parsing.
        Validate.notBlank(testJsonStr, ADDRESS_P_ERROR);

        RemoteServiceAddressEntity entity;
        JSONObject testJson;
        try {
            entity = JSON.parseObject(entityJson, RemoteServiceAddressEntity.class);
            testJson = JSON.parseObject(testJsonStr);
        } catch (Exception e) {
            throw new IllegalArgumentException(ADDRESS_C_ERROR, e);
        }

        // With isCreate false, validEntity already requires a stored record in status 2 whose code
        // and alias match the incoming ones.
        validEntity(entity, false);

        validConnection(entity, testJson);

        // The record is re-read, and only protocol type, connection type, address and description
        // are copied from the input. Any other field in the incoming JSON is ignored.
        Optional<RemoteServiceAddressEntity> op = remoteServiceAddressRepository.findById(entity.getId());
        RemoteServiceAddressEntity existEntity = op.orElse(null);
        Validate.notNull(existEntity, "未能查询到远程服务信息!!");

        existEntity.setProtocolType(entity.getProtocolType());
        existEntity.setConnectionType(entity.getConnectionType());
        existEntity.setAddress(entity.getAddress());
        existEntity.setAddressDesc(entity.getAddressDesc());

        return remoteServiceAddressRepository.saveAndFlush(existEntity);
    }

    @Override
    @Transactional
    public RemoteServiceAddressEntity enable(String addressId) {
        Validate.notBlank(addressId, "传入远端调用源ID不能为空!");
        Optional<RemoteServiceAddressEntity> op = remoteServiceAddressRepository.findById(addressId);
        RemoteServiceAddressEntity existEntity = op.orElse(null);
        Validate.notNull(existEntity, ADDRESS_R_ERROR);
        // Only status 2 can be enabled, so a source that was disabled (0) cannot be enabled again
        // through this method.
        Validate.isTrue(existEntity.getAddressStatus() == 2, "启用的远端调用源状态必须为未启用，请检查！");
        existEntity.setAddressStatus(1);
        return remoteServiceAddressRepository.saveAndFlush(existEntity);
    }

    @Override
    @Transactional
    public RemoteServiceAddressEntity disable(String addressId) {
        Validate.notBlank(addressId, "传入远端调用源ID不能为空!");

        Optional<RemoteServiceAddressEntity> op = remoteServiceAddressRepository.findById(addressId);
        RemoteServiceAddressEntity existEntity = op.orElse(null);
        Validate.notNull(existEntity, ADDRESS_R_ERROR);
        Validate.isTrue(existEntity.getAddressStatus() == 1, "禁用的远端调用源状态必须为启用，请检查！");
        // 0:禁用 1:启用 2:未启用
        existEntity.setAddressStatus(0);
        // Cascades status 0 to every remote service of this address before the address itself is
        // saved. Both writes join this transaction.
        remoteServiceService.updateRemoteService(addressId, 0);
        return remoteServiceAddressRepository.saveAndFlush(existEntity);
    }

    @Override
    public RemoteServiceAddressEntity findByCode(String code) {
        return remoteServiceAddressRepository.findByCode(code);
    }

    /**
     * Checks shared by create and update. Code, alias, protocol, connection type, address and
     * status must be present, and code and alias may not contain Chinese characters. The address
     * may not end in '/' because validConnection appends interface paths that must start with '/'.
     * On create, the id must be blank and the code and alias unused. On update, the stored record
     * must exist, be in status 2, and keep the same code and alias.
     */
    private void validEntity(RemoteServiceAddressEntity entity, Boolean isCreate) {
        Validate.notNull(entity, "传入远端地址数据不能为空！");
        Validate.notBlank(entity.getCode(), "远端调用源编码不能为空，请检查！");

        Validate.notBlank(entity.getAlias(), "远端调用源别名不能为空，请检查！");
        Validate.isTrue(!ChineseCharUtils.hasChinese(entity.getAlias()), "新增远端数据源别名不能含有中文！");
        Validate.isTrue(!ChineseCharUtils.hasChinese(entity.getCode()), "新增远端数据源编码不能含有中文！");
        Validate.notNull(entity.getProtocolType(), "远端调用源协议类型不能为空，请检查！");
        Validate.notNull(entity.getConnectionType(), "远端调用源连接类型不能为空，请检查！");
        Validate.notNull(entity.getAddress(), "远端调用源连接地址不能为空，请检查！");
        Validate.isTrue(!entity.getAddress().endsWith("/"), "连接地址不能以 / 号结尾，请移除！");

        Validate.notNull(entity.getAddressStatus(), "远端调用源状态不能为空，请检查！");

        if (Boolean.TRUE.equals(isCreate)) {
            RemoteServiceAddressEntity existCodes = remoteServiceAddressRepository.findByCode(entity.getCode());
            RemoteServiceAddressEntity existAliases = remoteServiceAddressRepository.findByAlias(entity.getAlias());

            Validate.isTrue(StringUtils.isBlank(entity.getId()), "新增的远端调用源ID必须为空！");
            Validate.isTrue(null == existAliases, "新增远端数据源别名重复，请更换别名！");
            Validate.isTrue(null == existCodes, "新增远端数据源编码重复，请更换编码！");

        } else {
            Validate.notBlank(entity.getId(), "修改的远端调用源ID不能为空！");
            Optional<RemoteServiceAddressEntity> op = remoteServiceAddressRepository.findById(entity.getId());
            RemoteServiceAddressEntity existEntity = op.orElse(null);

            Validate.notNull(existEntity, ADDRESS_R_ERROR);
            Validate.isTrue(existEntity.getAddressStatus() == 2, "只能对未启用状态的远程调用源做修改！");
            Validate.isTrue(existEntity.getCode().equals(entity.getCode()), "修改时不能修改远端调用源编号！");
            Validate.isTrue(existEntity.getAlias().equals(entity.getAlias()), "修改时不能修改远端调用源别名！");
        }
    }

    private void validConnection(RemoteServiceAddressEntity entity, JSONObject testJson) {
        Validate.notNull(testJson, "测试接口数据不能为空！");
        Validate.notBlank(testJson.getString(REQUEST_METHOD), "测试接口方法不能为空！");

        if (StringUtils.isNotEmpty(testJson.getString(INTERFACE))) {
            Validate.isTrue(testJson.getString(INTERFACE).startsWith("/"), "接口地址若不为空，必须以/号开始");
        }

        Client.Default defaultClient = new Client.Default(null, null);

        String method = testJson.getString(REQUEST_METHOD);
        // If the address is A and Interface is /ping, the URL is A/ping. A missing or empty
        // Interface tests the bare address.
        String url = StringUtils.isEmpty(testJson.getString(INTERFACE)) ? entity.getAddress() : entity.getAddress() + testJson.getString(INTERFACE);

        Map<String, Collection<String>> headers = new HashMap<>();
        if (null != testJson.getJSONObject(HEAD)) {
            JSONObject heads = testJson.getJSONObject(HEAD);
            heads.keySet().forEach(key -> {
                // Each header gets a one-element value set holding its string value.
                headers.put(key, Sets.newHashSet(heads.getString(key)));
            });
        }

        // Keys and values are URL-encoded as UTF-8 and joined with '&' in HashSet order, so the
        // order is not kept: {"q":"a b"} appends ?q=a+b. An empty parameter object still appends a
        // bare '?'.
        if (null != testJson.getJSONObject(REQUEST_PARAMS)) {
            JSONObject requestParams = testJson.getJSONObject(REQUEST_PARAMS);
            Set<String> paramSet = new HashSet<>();
            for (String key : requestParams.keySet()) {
                paramSet.add(String.format("%s=%s", URLEncoder.encode(key, StandardCharsets.UTF_8), URLEncoder.encode(String.valueOf(requestParams.getString(key)), StandardCharsets.UTF_8)));
            }
            String paraUrl = String.format("?%s", StringUtils.join(paramSet, "&"));
            url = url.concat(paraUrl);
        }

        byte[] body = null;
        // Only an object body is sent, serialized as UTF-8 JSON. Without one the request has no
        // body.
        JSONObject bodyJson = testJson.getJSONObject(REQUEST_BODY);
        if (null != bodyJson) {
            String bodyStr = bodyJson.toJSONString();
            body = bodyStr.getBytes(StandardCharsets.UTF_8);
        }
        // 18-second connect and read timeouts.
        Request.Options options = new Request.Options(1000 * 18, 1000 * 18);
        // The method name must match a Feign HttpMethod constant exactly, otherwise valueOf throws
        // IllegalArgumentException.
        Request.HttpMethod httpMethod = Request.HttpMethod.valueOf(method);
        Request request = Request.create(httpMethod, url, headers, body, Charset.defaultCharset());
        try (Response response = defaultClient.execute(request, options)) {
            // Any status other than 200 fails, including other 2xx codes, with the status and
            // reason in the message. I/O errors are rethrown as IllegalArgumentException.
            Validate.isTrue(response.status() == HttpStatus.OK.value(), "连接失败，返回编码：%s,原因：%s", response.status(), response.reason());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public List<RemoteServiceAddressEntity> findByAddressStatus(Integer status) {
        // A null status returns an empty list without querying.
        if (status == null) {
            return Lists.newArrayList();
        }
        return remoteServiceAddressRepository.findByAddressStatus(status);
    }

    @Override
    public int countByIds(String[] ids) {
        // Null or empty id arrays return 0 without a repository call. findDetailsByIds below does
        // the same with an empty list.
        if (ids == null || ids.length == 0) {
            return 0;
        }
        return remoteServiceAddressRepository.countByIds(ids);
    }

    @Override
    public List<RemoteServiceAddressEntity> findDetailsByIds(String[] ids) {
        if (ids == null || ids.length == 0) {
            return Lists.newArrayList();
        }
        return remoteServiceAddressRepository.findDetailsByIds(ids);
    }

    /**
     * Runs in its own new transaction. A missing remoteService.in entry only logs a line. I/O and
     * class-resolution failures, including class names refused by the filtering stream, are logged
     * and appended to the import log rather than thrown. Runtime failures from the per-item import
     * propagate.
     */
    @Override
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void importData(MigrateImportModel importModel) {
        Validate.notNull(importModel, "导入信息不能为空");
        ZipFile zipFile = importModel.getZipFile();
        Validate.notNull(zipFile, "导入文件不能为空");
        Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");

        importModel.appendLine("开始导入数据");
        ZipEntry dataViewEntry = zipFile.getEntry("remoteService.in");
        if (dataViewEntry == null) {
            importModel.appendLine("导入压缩包中未发现数据文件，请检查");
        }
        if (dataViewEntry != null) {
            try (InputStream inputStream = zipFile.getInputStream(dataViewEntry);
                 ObjectInputStream objectInputStream = createImportInputStream(inputStream)) {
                // The entry must hold one serialized List of addresses. A null or empty list ends
                // the import with a message and no counts.
                List<RemoteServiceAddressEntity> importRemoteServiceAddress = (List<RemoteServiceAddressEntity>) objectInputStream.readObject();
                if (CollectionUtils.isEmpty(importRemoteServiceAddress)) {
                    importModel.appendLine("导入的数据为空，请检查数据");
                    return;
                }
                importData(importRemoteServiceAddress, importModel);
            } catch (IOException | ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
                importModel.append("读取业务数据失败：").appendLine(e.getMessage());
            }
        }
    }

    private ObjectInputStream createImportInputStream(InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String className = name;
                while (className.startsWith("[")) {
                    className = className.substring(1);
                }
                // A name that the loop shortened, and that is not in the L...; form, is a
                // primitive array.
                boolean primitiveArray = !className.equals(name) && !(className.startsWith("L") && className.endsWith(";"));
                if (className.startsWith("L") && className.endsWith(";")) {
                    className = className.substring(1, className.length() - 1);
                }
                if (!primitiveArray && !StringUtils.startsWithAny(className, IMPORT_CLASS_PREFIXES)) {
                    throw new InvalidClassException(name, "不支持导入的数据类型");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private void importData(List<RemoteServiceAddressEntity> importRemoteServiceAddress, MigrateImportModel importModel) {
        // Sets the total first, then logs a 1-based separator before each item. Items run in list
        // order, and a runtime failure stops the remaining ones.
        importModel.setTotalCount(importRemoteServiceAddress.size());
        for (int i = 0; i < importRemoteServiceAddress.size(); i++) {
            RemoteServiceAddressEntity address = importRemoteServiceAddress.get(i);
            importModel.appendLine(StringUtils.join("--------[", (i + 1), "]----------"));
            importData(address, importModel);
        }
    }

    private void importData(RemoteServiceAddressEntity address, MigrateImportModel importModel) {
        importModel.append("开始导入数据：").appendLine(address.getCode());
        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
        RemoteServiceAddressEntity dbService = remoteServiceAddressRepository.findByCode(address.getCode());

        // The existing record is looked up by code before ids are cleared. Clearing the address
        // and service ids lets create accept the records, since validEntity requires a blank id on
        // create.
        address = handleImportDataId(address);
        // Existing code with SKIP counts a skip, and existing code with UPDATE updates. A code not
        // yet stored is created whatever the mode. An existing code with any other mode is logged
        // as unsupported and counted as skipped.
        if (dbService != null && ImportExecuteModeEnum.SKIP == executeMode) {
            importModel.appendLine("远端数据源已存在，执行跳过");
            importModel.addSkipCount();
            return;
        } else if (dbService != null && ImportExecuteModeEnum.UPDATE == executeMode) {
            importModel.appendLine("远端数据源已存在，将执行更新");
            handleUpdateData(address, dbService, importModel);
        } else if (dbService == null) {
            handleCreateData(address, importModel);
        } else {
            importModel.appendLine("暂不支持的执行方式");
            importModel.addSkipCount();
        }
    }

    private void handleCreateData(RemoteServiceAddressEntity service, MigrateImportModel importModel) {
        importModel.appendLine("开始导入新增数据源");
        // Re-checks the code. When a record is found here it is reused, and only the services are
        // created.
        RemoteServiceAddressEntity dbAddress = remoteServiceAddressRepository.findByCode(service.getCode());
        if (dbAddress == null) {
            importModel.appendLine("导入数据源关联的调用地址");
            // create(entity) keeps the imported status and date and sends no connection test.
            dbAddress = this.create(service);
        }

        ZipFile zipFile = importModel.getZipFile();
        try {
            // Each service is bound to the persisted address, and its definition JSON is read from
            // the zip at its stored path and name. RemoteServiceService.create then validates it,
            // sends a live request and stores the JSON again, so an unreachable service throws and
            // aborts the import.
            for (RemoteServiceEntity item : service.getRemoteServices()) {
                item.setRemoteServiceAddress(dbAddress);

                importModel.appendLine("读取json内容").appendLine(item.getCode());
                byte[] bytes = ZipFileUtils.readZipFile(zipFile, item.getJsonRelativePath(), item.getJsonName());
                Validate.isTrue(bytes != null && bytes.length > 0, "json内容为空，请检查数据");
                String json = new String(bytes, StandardCharsets.UTF_8);


                importModel.appendLine("导入新增数据源");
                String itemJson = JSON.toJSONString(item);
                remoteServiceService.create(itemJson, json);
            }
            // The create count rises once per address, not per service.
            importModel.addCreateCount();
            importModel.appendLine("导入新增成功！！");
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("读取json内容出错", e);
        }
    }

    private void handleUpdateData(RemoteServiceAddressEntity address, RemoteServiceAddressEntity dbAddress, MigrateImportModel importModel) {
        // The codes always match here, because the caller found dbAddress by this same code.
        Validate.isTrue(address.getCode().equals(dbAddress.getCode()), "导入远端数据源的远端调用地址与本系统的远端调用编码不一致");
        for (RemoteServiceEntity service : address.getRemoteServices()) {
            service.setRemoteServiceAddress(dbAddress);
        }
        // Stored services are indexed by code so that imported services can take over their ids.
        Map<String, RemoteServiceEntity> map = new HashMap<>();
        for (RemoteServiceEntity dbItem : dbAddress.getRemoteServices()) {
            map.put(dbItem.getCode(), dbItem);
        }
        // The imported object itself is saved under the stored id without validEntity, so the
        // status-2 and unchanged-alias rules of update(String, String) do not apply here.
        address.setId(dbAddress.getId());
        remoteServiceAddressRepository.saveAndFlush(address);

        ZipFile zipFile = importModel.getZipFile();
        try {
            for (RemoteServiceEntity item : address.getRemoteServices()) {
                // Imported services whose code is not stored yet are skipped rather than created.
                // Stored services missing from the import are left untouched.
                if (!map.containsKey(item.getCode())) {
                    continue;
                }
                item.setId(map.get(item.getCode()).getId());
                importModel.appendLine("读取json内容");
                byte[] bytes = ZipFileUtils.readZipFile(zipFile, item.getJsonRelativePath(), item.getJsonName());
                Validate.isTrue(ArrayUtils.isNotEmpty(bytes), "json内容为空，请检查数据");
                String json = new String(bytes, StandardCharsets.UTF_8);

                //修改服务
                String itemJson = JSON.toJSONString(item);
                // RemoteServiceService.update repeats validation and sends a live request, so each
                // matched service must be reachable.
                remoteServiceService.update(itemJson, json);
            }
            importModel.addUpdateCount();
            importModel.appendLine("更新成功！！");
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("读取json内容出错", e);
        }
    }

    /**
     * Mutates and returns the same object. The service set must be non-null because it is
     * iterated.
     */
    private RemoteServiceAddressEntity handleImportDataId(RemoteServiceAddressEntity address) {
        address.setId(null);
        Set<RemoteServiceEntity> service = address.getRemoteServices();

        for (RemoteServiceEntity item : service) {
            item.setId(null);
        }
        return address;
    }
}
