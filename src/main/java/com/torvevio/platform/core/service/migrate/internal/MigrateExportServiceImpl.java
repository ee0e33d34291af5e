/*
 * Builds migration packages for data views, remote services, code rules and environment variables,
 * and records each export. Each export method selects records: with no ids, all enabled data views
 * or remote service addresses, or all code rules or variables; otherwise exactly the given ids,
 * after a count check. It copies them into detached object graphs through the toolkit service,
 * Java-serializes them into named entries of an in-memory zip and returns the zip bytes. Only
 * after the zip is finished does it store a MigrateExportEntity, which findDetailsByDataType later
 * reads back for the current app name.
 */
package com.torvevio.platform.core.service.migrate.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.MigrateDataTypeEnum;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.core.entity.CodeRuleEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.entity.EnvironmentVariableEntity;
import com.torvevio.platform.core.entity.MigrateExportEntity;
import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.core.entity.RemoteServiceEntity;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.repository.migrate.MigrateExportRepository;
import com.torvevio.platform.core.service.CodeRuleService;
import com.torvevio.platform.core.service.EnvironmentVariableService;
import com.torvevio.platform.core.service.RemoteServiceAddressService;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.torvevio.platform.core.service.migrate.MigrateExportService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("migrateExportService")
public class MigrateExportServiceImpl implements MigrateExportService {
    /**
     * Used only to log an IOException before it is rethrown as an unchecked
     * IllegalArgumentException.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateExportServiceImpl.class);

    @Autowired
    private MigrateExportRepository migrateExportRepository;
    /**
     * Used only to fetch the container's MigrateExportService bean, so the private save reaches
     * the transactional public save through its proxy.
     */
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private UserService userService;
    @Autowired
    private DataViewService dataViewService;
    @Autowired
    private VenusFileService venusFileService;
    @Autowired
    private DataAuthService dataAuthService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private CodeRuleService codeRuleService;
    @Autowired
    private EnvironmentVariableService environmentVariableService;
    @Autowired
    private ScriptService scriptService;
    /**
     * Supplies the app name, which is stored as each record's project name and is used to filter
     * records when they are read back.
     */
    @Autowired
    private PlatformContext platformContext;
    @Autowired
    private RemoteServiceAddressService remoteServiceAddressService;

    /**
     * Fills the creation time and the creating user from the security context before persisting.
     * The data type must already be set, or Validate.notNull throws NullPointerException before
     * anything else happens.
     */
    @Override
    @Transactional
    public MigrateExportEntity save(MigrateExportEntity export) {
        Validate.notNull(export.getDataType(), "数据类型不能为空");
        UserVo user = SecurityUtils.getCurrentUser();
        export.setCreateTime(new Date());
        export.setCreateUser(user);
        export.setCreator(user.getAccount());

        return this.migrateExportRepository.save(export);
    }

    /**
     * Returns an empty list when dataType is null or nothing matches. A blank app name switches
     * the query to records whose project name is blank, so each app sees only its own exports.
     */
    @Override
    public List<MigrateExportEntity> findDetailsByDataType(Integer dataType) {
        if (dataType == null) {
            return Lists.newArrayList();
        }
        String projectName = this.platformContext.getAppName();
        List<MigrateExportEntity> exports;
        if (StringUtils.isNotBlank(projectName)) {
            exports = this.migrateExportRepository.findByDataTypeAndProjectName(dataType, projectName);
        } else {
            exports = this.migrateExportRepository.findByDataTypeAndBlankProjectName(dataType);
        }

        if (CollectionUtils.isEmpty(exports)) {
            return Lists.newArrayList();
        }
        // Caches users per creator account, so three records by the same account cost one
        // findByAccount call.
        Map<String, UserVo> userCache = new HashMap<>();
        for (MigrateExportEntity export : exports) {
            String creator = export.getCreator();
            UserVo user = userCache.get(creator);
            if (user == null) {
                user = this.userService.findByAccount(creator);
                userCache.put(creator, user);
            }
            export.setCreateUser(user);
        }
        return exports;
    }

    /**
     * Stores the ids of one export as a record. datas is the comma-joined id array: {"a","b"}
     * becomes "a,b", an empty array becomes "", and a null array becomes null.
     */
    private MigrateExportEntity save(Integer dataType, String datas) {
        Validate.notNull(dataType, "数据类型不能为空");
        MigrateExportEntity export = new MigrateExportEntity();
        export.setDataType(dataType);
        export.setDatas(datas);
        export.setProjectName(this.platformContext.getAppName());
        // 通过容器中的代理对象调用，使事务注解生效
        MigrateExportService migrateExportService = applicationContext.getBean(MigrateExportService.class);

        return migrateExportService.save(export);
    }

    /**
     * The result is a zip with one entry, "dataview.in". That entry holds two serialized objects
     * in this order: the list of data views, then the list of their data auths. A reader must call
     * readObject twice, in the same order.
     */
    @Override
    public byte[] exportDataView(String[] ids) {
        List<DataViewEntity> dataViews;
        // ArrayUtils.isEmpty is true for both null and zero-length arrays, so either one exports
        // every enabled data view.
        if (ArrayUtils.isEmpty(ids)) {
            DataViewEntity example = new DataViewEntity();
            example.setTstatus(NormalStatusEnum.ENABLE.getStatus());
            dataViews = this.dataViewService.findAllByConditions(example);
        } else {
            int count = this.dataViewService.countByIds(ids);
            // If 3 ids are given but only 2 are counted, this throws IllegalArgumentException and
            // nothing is read or saved.
            Validate.isTrue(count == ids.length, "指定导出的数据视图信息与数据库存储的信息不符，请检查");
            dataViews = this.dataViewService.findDetailsByIds(ids);
        }

        if (CollectionUtils.isEmpty(dataViews)) {
            // An empty selection returns a zero-length array and records no export.
            return new byte[0];
        }

        List<DataViewEntity> exportDataViews = new ArrayList<>(dataViews.size());
        List<DataAuthEntity> exportAuths = new ArrayList<>();

        for (DataViewEntity dataView : dataViews) {
            // The copy keeps the data source, fields, filters with their fields, and system
            // filters through the white list. The group chain is attached separately below.
            DataViewEntity exportDataView = this.nebulaToolkitService.copyObjectByWhiteList(dataView, DataViewEntity.class,
                    null, null,
                    new String[] {"dataSource", "fields", "filters", "filters.field", "systemFilters"});

            this.handleDataViewGroup(exportDataView, dataView.getDataViewGroup());

            exportDataViews.add(exportDataView);

            // Auths are looked up by the original view's code and flattened into one list for all
            // views. Their order follows the views' iteration order.
            Set<DataAuthEntity> auths = this.dataAuthService.findByDataViewCode(dataView.getCode());
            if (!CollectionUtils.isEmpty(auths)) {
                Collection<DataAuthEntity> cpAuths = this.nebulaToolkitService.copyCollectionByWhiteList(auths,
                        DataAuthEntity.class, DataAuthEntity.class, HashSet.class, ArrayList.class,
                        new String[] {"dataView", "horizontalAuths", "horizontalAuths.authRelations", "verticalAuths",
                                "verticalAuths.authRelations", "interceptors"});
                exportAuths.addAll(cpAuths);
            }

        }

        // Both streams are in memory. Closing order is handled by try-with-resources, so the zip
        // is closed before its backing buffer.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos);) {

            try (ByteArrayOutputStream objBaos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(objBaos);) {
                oos.writeObject(exportDataViews);
                oos.writeObject(exportAuths);
                ZipFileUtils.writeZipFile(zos, "dataview.in", objBaos.toByteArray());
            }

            // finish writes the zip's central directory. Without it, baos would hold an incomplete
            // archive when toByteArray is called.
            zos.finish();
            // Reached only once the zip is complete, so a failed export leaves no record.
            this.save(MigrateDataTypeEnum.DATA_VIEW.getType(), StringUtils.join(ids, ","));

            return baos.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // Converts the checked IOException into an unchecked exception and keeps the original
            // as the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The zip holds "remoteService.in", which contains the serialized address list with the remote
     * services of each address. It also holds one extra entry per remote service, carrying that
     * service's JSON file under its own relative path and name.
     */
    @Override
    public byte[] exportRemoteService(String[] ids) {
        List<RemoteServiceAddressEntity> remoteServiceAddress;
        if (ArrayUtils.isEmpty(ids)) {
            // With no ids, this selects addresses by enabled status, not all addresses.
            remoteServiceAddress = this.remoteServiceAddressService.findByAddressStatus(NormalStatusEnum.ENABLE.getStatus());
        } else {
            int count = this.remoteServiceAddressService.countByIds(ids);
            Validate.isTrue(count == ids.length, "指定导出的远端调用源信息与数据库存储的信息不符，请检查");
            remoteServiceAddress = this.remoteServiceAddressService.findDetailsByIds(ids);
        }

        if (CollectionUtils.isEmpty(remoteServiceAddress)) {
            return new byte[0];
        }

        Collection<RemoteServiceAddressEntity> collection =
                this.nebulaToolkitService.copyCollectionByWhiteList(remoteServiceAddress, RemoteServiceAddressEntity.class,
                        RemoteServiceAddressEntity.class, HashSet.class, ArrayList.class, new String[] {"remoteServices"});
        // The copy comes back as a collection, so it is wrapped in a list before serialization.
        List<RemoteServiceAddressEntity> exportRemoteServiceAddress = new ArrayList<>(collection);

        List<RemoteServiceEntity> remoteServices = new ArrayList<>();
        // Services are gathered from the copied addresses, not the originals. An address with a
        // null or empty service set adds nothing.
        for (RemoteServiceAddressEntity item : exportRemoteServiceAddress) {
            if (!CollectionUtils.isEmpty(item.getRemoteServices())) {
                remoteServices.addAll(item.getRemoteServices());
            }
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             // 循环遍历所有的文件，进行文件的生成
             ZipOutputStream zos = new ZipOutputStream(baos);) {

            try (ByteArrayOutputStream objBaos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(objBaos);) {
                oos.writeObject(exportRemoteServiceAddress);
                ZipFileUtils.writeZipFile(zos, "remoteService.in", objBaos.toByteArray());
            }

            for (RemoteServiceEntity remoteService : remoteServices) {
                byte[] fileContent = this.venusFileService.readFileContent(remoteService.getJsonRelativePath(),
                        remoteService.getJsonName());
                // A missing or empty JSON file aborts the whole export with
                // IllegalArgumentException naming the service code. No record is saved, and no
                // partial zip is returned.
                Validate.isTrue(fileContent != null && fileContent.length > 0, "未找到远端数据源【%s】的文件内容，请检查!",
                        remoteService.getCode());
                ZipFileUtils.writeZipFile(zos, remoteService.getJsonRelativePath(), remoteService.getJsonName(), fileContent);
            }

            zos.finish();
            this.save(MigrateDataTypeEnum.REMOTE_SERVICE.getType(), StringUtils.join(ids, ","));

            return baos.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Attaches to exportDataView a copy of the given group and of every ancestor, linked in the
     * same order. For group C with parent B with parent A, the result is C' with parent B' with
     * parent A'. A null group leaves the copied view's group as the copy produced it.
     */
    private void handleDataViewGroup(DataViewEntity exportDataView, DataViewGroupEntity group) {
        if (group == null) {
            return;
        }

        // The white list is empty, so the parent link is not carried by the copy and is rebuilt by
        // the loop below.
        DataViewGroupEntity exportGroup = this.nebulaToolkitService.copyObjectByWhiteList(group, DataViewGroupEntity.class,
                null, null, new String[] {});
        // tmpGroup always points at the deepest copy made so far, and the next ancestor's copy is
        // hung under it.
        DataViewGroupEntity tmpGroup = exportGroup;
        // 逐级复制上级分组
        while (group.getParent() != null) {
            group = group.getParent();
            DataViewGroupEntity tmp = this.nebulaToolkitService.copyObjectByWhiteList(group, DataViewGroupEntity.class, null,
                    null, new String[] {});
            tmpGroup.setParent(tmp);
            tmpGroup = tmp;
        }

        exportDataView.setDataViewGroup(exportGroup);
    }

    /**
     * With no ids, all code rules are exported, regardless of status. The zip holds each linked
     * script's file under its file code and file name, and then "codeRule.in" with the serialized
     * rules.
     */
    @Override
    public byte[] exportCodeRule(String[] codeRuleIds) {
        Set<CodeRuleEntity> codeRules;
        if (codeRuleIds == null || codeRuleIds.length == 0) {
            codeRules = this.codeRuleService.findAll();
        } else {
            int count = this.codeRuleService.countByIds(codeRuleIds);
            Validate.isTrue(count == codeRuleIds.length, "指定导出的编码规则信息与数据库存储的信息不符，请检查");
            codeRules = this.codeRuleService.findDetailsByIds(codeRuleIds);
        }

        if (CollectionUtils.isEmpty(codeRules)) {
            return new byte[0];
        }

        // Using a set means a script shared by several rules is exported once, as far as
        // ScriptEntity equality allows.
        Set<ScriptEntity> scripts = Sets.newHashSet();
        for (CodeRuleEntity codeRuleItem : codeRules) {
            // Each script is reloaded by id. A rule whose script cannot be found stops the export
            // with NullPointerException from Validate.notNull.
            ScriptEntity currentScript = this.scriptService.findById(codeRuleItem.getScript().getId());
            Validate.notNull(currentScript, "当前编码脚本存在问题，没有关联任何脚本信息，不能进行导出");
            scripts.add(currentScript);
        }

        Collection<ScriptEntity> allScripts =
                this.nebulaToolkitService.copyCollectionByWhiteList(scripts, ScriptEntity.class, ScriptEntity.class,
                        HashSet.class, ArrayList.class, new String[] {});
        Collection<CodeRuleEntity> allCodeRules =
                this.nebulaToolkitService.copyCollectionByWhiteList(codeRules, CodeRuleEntity.class, CodeRuleEntity.class,
                        HashSet.class, ArrayList.class, new String[] {"script"});

        try (ByteArrayOutputStream fullZipBis = new ByteArrayOutputStream();
             // 循环遍历所有的文件，进行文件的生成
             ZipOutputStream zipf = new ZipOutputStream(fullZipBis);) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(bos);) {
                oos.writeObject(allCodeRules);

                // 生成脚本的文件
                for (ScriptEntity scriptItem : allScripts) {
                    String relativePath = scriptItem.getFileCode();
                    String fileName = scriptItem.getFileName();
                    byte[] bytes = this.venusFileService.readFileContent(relativePath, fileName);
                    ZipFileUtils.writeZipFile(zipf, relativePath, fileName, bytes);
                }

                ZipFileUtils.writeZipFile(zipf, "codeRule.in", bos.toByteArray());
            }

            zipf.finish();
            this.save(MigrateDataTypeEnum.CODE_RULE.getType(), StringUtils.join(codeRuleIds, ","));

            return fullZipBis.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // Unlike the data view and remote service exports, this rethrow passes only the
            // message and drops the cause.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Exports global variables as one "env.in" entry holding the serialized collection. With no
     * ids, it exports every variable.
     */
    @Override
    public byte[] exportEnv(String[] envIds) {
        Set<EnvironmentVariableEntity> envs;
        if (envIds == null || envIds.length == 0) {
            // findAll is wrapped into a HashSet so that both branches give the same Set type used
            // below.
            envs = Sets.newHashSet(this.environmentVariableService.findAll());
        } else {
            long count = this.environmentVariableService.countByIds(envIds);
            // The count here is a long, and the int array length is widened for the comparison.
            Validate.isTrue(count == envIds.length, "指定导出的全局变量信息与数据库存储的信息不符，请检查");
            envs = this.environmentVariableService.findDetailsByIds(envIds);
        }

        if (CollectionUtils.isEmpty(envs)) {
            return new byte[0];
        }

        Collection<EnvironmentVariableEntity> allEnvs =
                this.nebulaToolkitService.copyCollectionByWhiteList(envs, EnvironmentVariableEntity.class,
                        EnvironmentVariableEntity.class, HashSet.class, ArrayList.class, new String[] {});

        try (ByteArrayOutputStream fullZipBis = new ByteArrayOutputStream();
             ZipOutputStream zipf = new ZipOutputStream(fullZipBis);) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(bos);) {
                oos.writeObject(allEnvs);
                ZipFileUtils.writeZipFile(zipf, "env.in", bos.toByteArray());
            }

            zipf.finish();
            // As in the other exports, the record is saved only after the zip has been finished
            // successfully.
            this.save(MigrateDataTypeEnum.ENVIRONMENT_VARIABLE.getType(), StringUtils.join(envIds, ","));

            return fullZipBis.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

}
