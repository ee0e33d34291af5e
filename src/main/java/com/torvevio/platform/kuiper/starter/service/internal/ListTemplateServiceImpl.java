/*
 * Stores list templates, each row identified by a code plus a version, with its layout JSON kept
 * as Java-serialized bytes in a file named after the row id under a fixed directory of the file
 * service. The create and update paths validate fields and allow only one row per code/version
 * pair. The first version saved under a code becomes the default, and updateDefaultVersion later
 * moves that flag. Layout reads go through an ObjectInputStream that resolves only allowed class
 * names, then turn the stored object into a JSONObject. Zip import reads a serialized list of
 * entities, then creates, updates, skips or re-versions each one by execute mode and copies its
 * layout file through updateContentById.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.kuiper.starter.repository.ListTemplateRepository;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("ListTemplateEntityServiceImpl")
public class ListTemplateServiceImpl implements ListTemplateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListTemplateServiceImpl.class);

    @Autowired
    private VenusFileService venusFileService;

    @Autowired
    private UserService userService;

    @Qualifier("KuiperToolkitService")
    @Autowired
    private KuiperToolkitService kuiperToolkitService;

    @Autowired
    private ListTemplateRepository listTemplateEntityRepository;

    @Autowired
    private PlatformContext platformContext;

    /**
     * Directory in the file service that holds every layout file; with EXTENDTYPE, id "abc" is
     * saved as "abc.txt" under "/listTemplate/layout".
     */
    private static final String LAYOUTDIR = "/listTemplate/layout";

    /**
     * Suffix appended to the entity id to form the layout file name, although the content written
     * is Java-serialized bytes.
     */
    private static final String EXTENDTYPE = ".txt";

    /**
     * Prefixes that isDeserializableClass accepts besides top-level java.lang classes; the
     * trailing dot is part of each prefix, so a class name must start with the whole package path.
     */
    private static final String[] DESERIALIZE_PACKAGE_PREFIXES = new String[]{
            "java.util.", "java.math.", "java.sql.", "com.alibaba.fastjson.",
            "com.torvevio.platform.", "org.hibernate.collection."
    };

    /**
     * 构建只允许读取模板数据相关类型的对象输入流
     *
     * @param in 输入流
     * @return 对象输入流
     */
    private ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        // Overriding resolveClass means every class descriptor read from the stream is checked by
        // name, and a refused name aborts reading before super.resolveClass is reached.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String className = desc.getName();
                if (!isDeserializableClass(className)) {
                    throw new InvalidClassException(className, "不支持读取的数据类型");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Decides from a serialized class name whether it may be resolved. Array names are unwrapped
     * first: "[[Ljava.util.Date;" loses both brackets to become "Ljava.util.Date;", then the L and
     * the semicolon to become "java.util.Date", which is then checked like an ordinary name. "[I"
     * leaves "I" and is accepted as a primitive array.
     */
    private static boolean isDeserializableClass(String name) {
        String className = name;
        boolean isArray = false;
        while (className.startsWith("[")) {
            className = className.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            } else {
                // After the brackets are stripped, a one-letter remainder is a primitive element
                // type code; any other remainder that is not in the L...; form is rejected.
                return className.length() == 1;
            }
        }
        // Accepts only classes directly in java.lang, such as java.lang.String; a name with a
        // further dot after the prefix, as in a subpackage, is not accepted here and must match
        // one of the listed prefixes instead.
        if (className.startsWith("java.lang.") && className.indexOf('.', "java.lang.".length()) < 0) {
            return true;
        }
        for (String prefix : DESERIALIZE_PACKAGE_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建数据
     *
     * @param listTemplateEntity 数据
     * @return 数据
     */
    @Override
    @Transactional
    public ListTemplateEntity init(ListTemplateEntity listTemplateEntity, Principal principal) {
        // The account name becomes the creator; the user lookup only proves that such an account
        // exists, and none of its data is copied onto the entity.
        final String userName = principal.getName();
        Validate.notBlank(userName, "未发现指定的用户名信息", new Object[]{});
        // 根据 userName 获取当前操作者信息
        UserVo creator = userService.findByAccount(userName);
        Validate.notNull(creator, "错误的创建人信息，请检查!!", new Object[]{});
        listTemplateEntity.setCreator(userName);
        // 项目名字
        listTemplateEntity.setProjectName(platformContext.getAppName());
        return this.initForm(listTemplateEntity);
    }

    /**
     * 构建一个表单数据，来版本初始化的操作
     *
     * @param listTemplateEntity
     * @return
     */
    private ListTemplateEntity initForm(ListTemplateEntity listTemplateEntity) {
        // 校验新增的字段是否合理
        this.createValidation(listTemplateEntity);
        // 当前编号下还没有任何版本时，设为默认版本
        Long countByCode = this.listTemplateEntityRepository.countByCode(listTemplateEntity.getCode());
        // The first version under a code becomes the default: a count of 0, or null from the
        // repository, gives true, and any existing row gives false. Import's earlier
        // setDefaultVersion(false) is overwritten here.
        listTemplateEntity.setDefaultVersion(null == countByCode || countByCode == 0L);
        // 属性补全
        listTemplateEntity.setModifyTime(new Date());
        listTemplateEntity.setProjectName(platformContext.getAppName());
        // 进行保存
        this.listTemplateEntityRepository.saveAndFlush(listTemplateEntity);
        // Returns the argument itself, not the repository's return value; callers such as
        // handleCreateData read its id afterwards.
        return listTemplateEntity;
    }

    /**
     * 对创建数据的合理性进行校验与补齐
     *
     * @param listTemplate 创建的数据
     */
    private void createValidation(ListTemplateEntity listTemplate) {
        Validate.notNull(listTemplate, "进行当前操作时，信息对象必须传入!!", new Object[]{});
        // A supplied id is refused, but a blank string passes and is then replaced by null, so the
        // repository treats the row as new.
        Validate.isTrue(StringUtils.isBlank(listTemplate.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！", new Object[]{});
        listTemplate.setId(null);
        Validate.notBlank(listTemplate.getCode(), "列表模板的唯一编号不能为空！", new Object[]{});
        Validate.notBlank(listTemplate.getCversion(), "列表模板版本信息不能为空！", new Object[]{});
        Validate.notBlank(listTemplate.getName(), "列表模板的中文说明不能为空！", new Object[]{});
        // New templates always start enabled, whatever status was sent.
        listTemplate.setTstatus(NormalStatusEnum.ENABLE.getStatus());
        if (listTemplate.getDataSource() == null) {
            // A missing data source defaults to 2, which the update message describes as the
            // data-view kind, as opposed to 1 for a service source.
            listTemplate.setDataSource(2);
        }
        listTemplate.setCreateTime(new Date());
        // 相同编码下的相同的版本只允许一次
        ListTemplateEntity exsit = listTemplateEntityRepository.findByCodeAndCversion(listTemplate.getCode(), listTemplate.getCversion());
        // This check runs before the length checks, so a duplicate pair is reported even when a
        // field is also too long.
        Validate.isTrue(
                exsit == null,
                "当前指定编号【%s】，指定版本下【%s】的列表模板信息已存在，请检查",
                new Object[]{listTemplate.getCode(), listTemplate.getCversion()}
        );

        // The limits are exclusive, so a 128-character code fails and 127 passes; null passes for
        // fields not required above, such as relativePath and fileName.
        Validate.isTrue(listTemplate.getCode() == null || listTemplate.getCode().length() < 128,
                "列表模板的唯一编号,填入值超过了限定长度(128)，请检查!", new Object[]{});
        Validate.isTrue(listTemplate.getProjectName() == null || listTemplate.getProjectName().length() < 128,
                "项目名,填入值超过了限定长度(128)，请检查!", new Object[]{});
        Validate.isTrue(listTemplate.getCversion() == null || listTemplate.getCversion().length() < 64,
                "不同的版本信息,填入值超过了限定长度(64)，请检查!", new Object[]{});
        Validate.isTrue(listTemplate.getName() == null || listTemplate.getName().length() < 128,
                "列表模板的中文说明,填入值超过了限定长度(128)，请检查!", new Object[]{});
        Validate.isTrue(listTemplate.getRelativePath() == null || listTemplate.getRelativePath().length() < 256,
                "列表模板文件的相对目录,填入值超过了限定长度(256)，请检查!", new Object[]{});
        Validate.isTrue(listTemplate.getFileName() == null || listTemplate.getFileName().length() < 256,
                "保存的列表模板布局文件文件名,填入值超过了限定长度(256)，请检查!", new Object[]{});
    }

    /**
     * 修改数据
     *
     * @param listTemplateEntity 数据
     * @return 数据
     */
    @Override
    @Transactional
    public ListTemplateEntity update(ListTemplateEntity listTemplateEntity) {
        return this.updateForm(listTemplateEntity);
    }

    /**
     * 构建表单数据需要的对象
     *
     * @param listTemplateEntity
     * @return
     */
    private ListTemplateEntity updateForm(ListTemplateEntity listTemplateEntity) {
        // The update is applied to the stored row, not the argument, so creator, createTime and
        // defaultVersion keep their stored values.
        this.updateValidation(listTemplateEntity);
        String currentId = listTemplateEntity.getId();
        Optional<ListTemplateEntity> op = this.listTemplateEntityRepository.findById(currentId);
        ListTemplateEntity currentListTemplateEntity = op.orElse(null);
        Validate.notNull(currentListTemplateEntity, "未发现指定的原始模型对象信", new Object[]{});
        ListTemplateEntity exsit = listTemplateEntityRepository.findByCodeAndCversion(listTemplateEntity.getCode(), listTemplateEntity.getCversion());
        // The code/version may change, but only to a pair no other row holds; finding this same
        // row again is allowed.
        Validate.isTrue(
                exsit == null || StringUtils.equals(exsit.getId(), currentId),
                "当前指定编号【%s】，指定版本下【%s】的列表模板信息已存在，请检查",
                new Object[]{listTemplateEntity.getCode(), listTemplateEntity.getCversion()}
        );
        currentListTemplateEntity.setCode(listTemplateEntity.getCode());
        // The project name is always reset to the current application's name, whatever the caller
        // sent.
        currentListTemplateEntity.setProjectName(platformContext.getAppName());
        currentListTemplateEntity.setCversion(listTemplateEntity.getCversion());
        currentListTemplateEntity.setName(listTemplateEntity.getName());
        currentListTemplateEntity.setTstatus(listTemplateEntity.getTstatus());
        currentListTemplateEntity.setDataSource(listTemplateEntity.getDataSource());
        // The path and file name come from the argument; during import they hold the source
        // system's values until importTemplateFile calls updateContentById, which replaces them.
        currentListTemplateEntity.setRelativePath(listTemplateEntity.getRelativePath());
        currentListTemplateEntity.setFileName(listTemplateEntity.getFileName());
        currentListTemplateEntity.setModifyTime(new Date());
        this.listTemplateEntityRepository.saveAndFlush(currentListTemplateEntity);
        return currentListTemplateEntity;
    }

    /**
     * 对修改的数据项的合理性进行校验
     *
     * @param listTemplateEntity
     */
    private void updateValidation(ListTemplateEntity listTemplateEntity) {
        // Unlike create, status and data source are required here and get no default, and only
        // four fields are length-checked.
        Validate.isTrue(!StringUtils.isBlank(listTemplateEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！", new Object[]{});
        Validate.notBlank(listTemplateEntity.getCode(), "列表模板的唯一编号不能为空！", new Object[]{});
        Validate.notBlank(listTemplateEntity.getCversion(), "不同的版本信息不能为空！", new Object[]{});
        Validate.notBlank(listTemplateEntity.getName(), "列表模板的中文说明不能为空！", new Object[]{});
        Validate.notNull(listTemplateEntity.getTstatus(), "列表模板状态不能为空！", new Object[]{});
        Validate.notNull(listTemplateEntity.getDataSource(), "数据源类型：1、服务源；2、数据视图不能为空！", new Object[]{});

        Validate.isTrue(listTemplateEntity.getCode() == null || listTemplateEntity.getCode().length() < 128,
                "列表模板的唯一编号,填入值超过了限定长度(128)，请检查!", new Object[]{});
        Validate.isTrue(listTemplateEntity.getProjectName() == null || listTemplateEntity.getProjectName().length() < 128,
                "项目名,填入值超过了限定长度(128)，请检查!", new Object[]{});
        Validate.isTrue(listTemplateEntity.getCversion() == null || listTemplateEntity.getCversion().length() < 64,
                "不同的版本信息,填入值超过了限定长度(64)，请检查!", new Object[]{});
        Validate.isTrue(listTemplateEntity.getName() == null || listTemplateEntity.getName().length() < 128,
                "列表模板的中文说明,填入值超过了限定长度(128)，请检查!", new Object[]{});

    }

    /**
     * 将对象序列化成二进制数组
     *
     * @param obj 对象信息
     * @return 序列化后的二进制数组
     */
    private byte[] writeObjectToBytes(Object obj) {
        // Java-serializes the object. On an IOException the error is logged and an empty array is
        // returned instead of an exception.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ObjectOutputStream sOut = new ObjectOutputStream(out)) {
            // 构建输出二进制
            sOut.writeObject(obj);
            // Flushing pushes ObjectOutputStream's buffered block data into the byte array before
            // it is copied.
            sOut.flush();

            return out.toByteArray();
        } catch (IOException exception) {
            LOGGER.error(exception.getMessage(), exception);
            return new byte[]{};
        }
    }

    /**
     * 将二进制流的文件转换为 json 对象
     *
     * @param bytes 数据字节流
     * @return
     */
    private JSONObject readBytesToJson(final byte[] bytes) {
        // Any read failure, including a class refused by the name filter as InvalidClassException,
        // is logged and rethrown as IllegalArgumentException carrying the cause.
        Object layoutObject;
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             ObjectInputStream sIn = this.createObjectInputStream(in)) {
            layoutObject = sIn.readObject();
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("读取布局数据失败：" + e.getMessage(), e);
        }

        if (layoutObject == null) {
            return null;
        }

        // Round-trips through a JSON string, so the stored object, for example a JSONObject
        // written by writeObjectToBytes, comes back as a new JSONObject.
        return JSON.parseObject(JSON.toJSONString(layoutObject));
    }

    /**
     * 修改列表模板对应的布局文件信息
     *
     * @param id      列表模板编号
     * @param content 最新的文件布局信息
     * @return
     */
    @Override
    @Transactional
    public ListTemplateEntity updateContentById(String id, final JSONObject content) {
        // Writes the layout file first, then points the entity at it. The file name depends only
        // on the id, so every save for this template targets the same path.
        Validate.notBlank(id, "更新列表模板内容时，列表模板编号必须传入!!", new Object[]{});
        Validate.notNull(content, "更新列表模板内容时，JSON结构的内容本身必须传入", new Object[]{});

        Optional<ListTemplateEntity> op = this.listTemplateEntityRepository.findById(id);
        ListTemplateEntity listTemplate = op.orElse(null);
        Validate.notNull(listTemplate, "错误的列表模板编号信息，请检查", new Object[]{});

        // 序列化成二进制
        String relativePath = LAYOUTDIR;
        String fileName = StringUtils.join(new String[]{id, EXTENDTYPE});
        byte[] objectContents = this.writeObjectToBytes(content);

        this.venusFileService.saveFile(relativePath, fileName, fileName, objectContents);

        listTemplate.setFileName(fileName);
        listTemplate.setRelativePath(relativePath);
        listTemplate.setModifyTime(new Date());
        this.listTemplateEntityRepository.saveAndFlush(listTemplate);
        return listTemplate;
    }

    /**
     * 查找指定列表模板对应的布局文件内容
     *
     * @param id 列表模板编号
     * @return
     */
    @Override
    public JSONObject findContentById(String id) {
        // A blank id returns null without a lookup, whereas an unknown id throws.
        if (StringUtils.isBlank(id)) {
            return null;
        }

        Optional<ListTemplateEntity> op = this.listTemplateEntityRepository.findById(id);
        Validate.isTrue(op.isPresent(), "错误的列表模板编号信息，请检查!", new Object[]{});

        // The path is rebuilt from LAYOUTDIR and the id rather than read from the entity's stored
        // relativePath and fileName.
        String relativePath = LAYOUTDIR;
        String fileName = StringUtils.join(new String[]{id, EXTENDTYPE});
        byte[] contentBytes = this.venusFileService.readFileContent(relativePath, fileName);
        Validate.notNull(contentBytes, "未读取到指定列表模板的布局描述信息[%s]，请检查!"
                , new Object[]{id});

        return this.readBytesToJson(contentBytes);
    }

    @Override
    public ListTemplateEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        return this.listTemplateEntityRepository.findDetailsById(id);
    }

    /**
     * 根据列表模板的编号找到列表模板的全部版本信息
     *
     * @param code 列表模板编号
     * @return
     */
    @Override
    public Set<ListTemplateEntity> findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return Sets.newHashSet();
        }

        return this.listTemplateEntityRepository.findByCode(code);
    }

    /**
     * 根据列表模板编号信息查找列表模板引用列表信息
     *
     * @param id 列表模板编号
     * @return
     */
    @Override
    public ListTemplateEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<ListTemplateEntity> op = this.listTemplateEntityRepository.findById(id);

        return op.orElse(null);
    }

    /**
     * 列表模板的分页查询
     *
     * @param pageable   分页对象
     * @param conditions 各种过滤条件
     * @return
     */
    @Override
    public Page<ListTemplateEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
        if (pageable == null) {
            // With no paging given, the first page of 50 rows is returned.
            pageable = PageRequest.of(0, 50);
        }

        if (conditions == null) {
            conditions = new HashMap<>();
        }
        // The caller's map is modified in place, and any projectName it held is replaced by the
        // current application's name.
        conditions.put("projectName", platformContext.getAppName());

        return this.listTemplateEntityRepository.findByConditions(pageable, conditions);
    }

    /**
     * 根据列表编号的集合查询存在的列表的数量
     *
     * @param ids 列表模板编号集合
     * @return 返回数量
     */
    @Override
    public int countByIds(String[] ids) {
        // A null or empty array returns 0 without querying.
        if (ids == null || ids.length == 0) {
            return 0;
        }
        return listTemplateEntityRepository.countByIds(ids);
    }

    /**
     * 删除指定列表模板编号的相关内容
     *
     * @param id 列表模板编号
     */
    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!", new Object[]{});

        Optional<ListTemplateEntity> op = this.listTemplateEntityRepository.findById(id);
        // An unknown id is ignored rather than rejected.
        op.ifPresent(listTemplateEntity -> listTemplateEntityRepository.delete(listTemplateEntity));

    }

    /**
     * 根据编号与版本查找当前列表模板的布局信息
     *
     * @param code     列表模板编号
     * @param cversion 版本信息
     * @return json 对象
     */
    @Override
    public JSONObject findContentByCodeAndCversion(String code, String cversion) {
        if (StringUtils.isAnyBlank(code, cversion)) {
            return null;
        }

        ListTemplateEntity templateEntity = this.listTemplateEntityRepository.findDetailsByCodeAndCversion(code, cversion);
        Validate.notNull(templateEntity, "错误的列表模板编号信息，请检查!!", new Object[]{});

        String relativePath = LAYOUTDIR;
        // The layout file is located by the id of the row found for the code and version, e.g. id
        // "abc" reads "/listTemplate/layout/abc.txt".
        String fileName = StringUtils.join(new String[]{templateEntity.getId(), EXTENDTYPE});
        byte[] contentBytes = this.venusFileService.readFileContent(relativePath, fileName);
        Validate.notNull(contentBytes, "未读取到指定列表模板的布局描述信息[%s]，请检查"
                , new Object[]{code});

        return this.readBytesToJson(contentBytes);
    }

    /**
     * 根据列表的编号及其对应的版本号信息查找到模板信息
     *
     * @param code     指定编号
     * @param cversion 指定版本号
     * @return
     */
    @Override
    public ListTemplateEntity findByCodeAndCversion(String code, String cversion) {
        if (StringUtils.isAnyBlank(code, cversion)) {
            return null;
        }
        return this.listTemplateEntityRepository.findDetailsByCodeAndCversion(code, cversion);
    }

    /**
     * 修改列表模板对应的布局文件信息
     *
     * @param code
     * @param cversion
     * @param content  最新的文件布局信息
     * @return
     */
    @Override
    @Transactional
    public ListTemplateEntity updateContentByCodeAndCversion(String code, String cversion, final JSONObject content) {
        Validate.notBlank(code, "更新列表模板内容时，列表模板编码必须传入!!", new Object[]{});
        Validate.notBlank(cversion, "更新列表模板内容时，列表模板版本号必须传入!!", new Object[]{});
        Validate.notNull(content, "更新列表模板内容时，JSON结构的内容本身必须传入!!", new Object[]{});

        ListTemplateEntity templateEntity = this.listTemplateEntityRepository.findDetailsByCodeAndCversion(code, cversion);
        Validate.notNull(templateEntity, "错误的列表模板编号信息，请检查!!", new Object[]{});

        String relativePath = LAYOUTDIR;
        String fileName = StringUtils.join(new String[]{templateEntity.getId(), EXTENDTYPE});

        byte[] objectContents = this.writeObjectToBytes(content);

        this.venusFileService.saveFile(relativePath, fileName, fileName, objectContents);

        // 更新列表模板编号对象信息
        templateEntity.setFileName(fileName);
        templateEntity.setRelativePath(relativePath);
        this.listTemplateEntityRepository.saveAndFlush(templateEntity);
        return templateEntity;
    }

    /**
     * 根据列表模板编号查询使用中的明细内容（JSONObject结构）
     *
     * @param code 列表模板编码
     * @return JSONObject 返回的文件内容
     */
    @Override
    public JSONObject findDefaultContentByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }

        // Only the version flagged as default is read, so a code with no default fails validation
        // here.
        ListTemplateEntity templateEntity = this.listTemplateEntityRepository.findDefaultByCode(code);
        Validate.notNull(templateEntity, "没有找到当前列表模板的默认版本，请设置默认版本!!", new Object[]{});

        String relativePath = LAYOUTDIR;
        String fileName = StringUtils.join(new String[]{templateEntity.getId(), EXTENDTYPE});
        byte[] contentBytes = this.venusFileService.readFileContent(relativePath, fileName);
        Validate.notNull(contentBytes, "未读取到指定列表模板的布局描述信息[%s]，请检查", new Object[]{code});

        return this.readBytesToJson(contentBytes);
    }

    @Override
    @Transactional
    public void updateDefaultVersion(String code, String cversion) {
        Validate.notBlank(code, "更新列表模板内容时，列表模板编码必须传入!!", new Object[]{});
        Validate.notBlank(cversion, "更新列表模板内容时，列表模板版本号必须传入!!", new Object[]{});

        ListTemplateEntity detailsByCode = this.listTemplateEntityRepository.findDetailsByCodeAndCversion(
                code, cversion
        );
        Validate.notNull(detailsByCode, "未找到指定的列表模板信息，请检查!!", new Object[]{});
        // Only a template whose status is 1 can become the default.
        Validate.isTrue(
                detailsByCode.getTstatus() == 1,
                "当前指定模板的状态不正确，请检查（" +
                        "模板状态不能为禁用）!",
                new Object[]{});

        // 首先将所有的模板版本的更改掉
        this.listTemplateEntityRepository.updateDefaultVersion(code, Boolean.FALSE);
        // 再将指定编号版本的列表模板设置为默认
        this.listTemplateEntityRepository.updateDefaultVersion(code, cversion, Boolean.TRUE, new Date());
    }

    /**
     * 根据列表模板编号查询数据模型信息
     *
     * @param code 列表模板编码
     * @return 返回的内容
     */
    @Override
    public ListTemplateEntity findDefaultByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }

        return this.listTemplateEntityRepository.findDefaultByCode(code);
    }

    /**
     * 通过参数信息查找到对应的列表模板信息
     *
     * @param condition
     * @return
     */
    @Override
    public List<ListTemplateEntity> findAllByConditions(ListTemplateEntity condition) {
        return this.listTemplateEntityRepository.findAllByConditions(condition);
    }

    @Override
    public List<ListTemplateEntity> findByIds(String[] ids) {
        // A null or empty array returns an empty list without querying.
        if (ArrayUtils.isEmpty(ids)) {
            return Lists.newArrayList();
        }
        return this.listTemplateEntityRepository.findByIds(ids);
    }

    @Override
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void importData(MigrateImportModel importModel) {
        // Runs in a new transaction of its own. It expects a zip entry named listTemplate.in
        // holding a serialized list of entities; a missing entry or an empty list is only noted in
        // the import model. Read errors are recorded in the model, while exceptions from the
        // per-template steps, such as failed validation, propagate.
        Validate.notNull(importModel, "导入信息不能为空");
        ZipFile zipFile = importModel.getZipFile();
        Validate.notNull(zipFile, "导入文件不能为空");
        Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");

        // 导入数据
        importModel.appendLine("开始导入数据");
        ZipEntry templateEntry = zipFile.getEntry("listTemplate.in");
        if (templateEntry == null) {
            importModel.appendLine("导入压缩包中未发现数据文件，请检查");
            return;
        }

        try (InputStream is = zipFile.getInputStream(templateEntry);
             ObjectInputStream ois = this.createObjectInputStream(is)) {
            // The cast is unchecked: the name filter limits which classes may appear, but a stored
            // object that is not a List fails here with ClassCastException.
            List<ListTemplateEntity> templates = (List<ListTemplateEntity>) ois.readObject();
            if (CollectionUtils.isEmpty(templates)) {
                importModel.appendLine("导入的数据为空，请检查数据");
                return;
            }
            this.importData(templates, importModel);
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            importModel.append("读取模版数据失败：").appendLine(e.getMessage());
        }
    }

    private void importData(List<ListTemplateEntity> templates, MigrateImportModel importModel) {
        importModel.setTotalCount(templates.size());
        for (int i = 0; i < templates.size(); i++) {
            ListTemplateEntity template = templates.get(i);
            // Writes a 1-based separator line, e.g. "--------[1]----------" for the first
            // template.
            importModel.appendLine(StringUtils.join("--------[", (i + 1), "]----------"));
            this.importData(template, importModel);
        }
    }

    /**
     * Looks up the code/version pair, then chooses what to do. For an existing pair, SKIP counts a
     * skip, UPDATE overwrites the row and ADD stores the template under a new version. With no
     * existing pair the template is always created, whatever the mode.
     */
    private void importData(ListTemplateEntity template, MigrateImportModel importModel) {
        importModel.appendLine(String.format("开始导入数据：编号=%s,版本号=%s", template.getCode(), template.getCversion()));
        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();

        ListTemplateEntity dbTemplate = listTemplateEntityRepository.findByCodeAndCversion(
                template.getCode(), template.getCversion()
        );
        // 将ID置为空
        template.setId(null);
        if (dbTemplate != null && ImportExecuteModeEnum.SKIP == executeMode) {
            importModel.appendLine("模版数据已存在，执行跳过");
            importModel.addSkipCount();
            return;
        } else if (dbTemplate != null && ImportExecuteModeEnum.UPDATE == executeMode) {
            importModel.appendLine("模版数据已存在，执行更新导入");
            this.handleUpdateData(template, dbTemplate, importModel);
            return;
        } else if (dbTemplate != null && ImportExecuteModeEnum.ADD == executeMode) {
            this.handleCreateDataOnExist(template, importModel);
            return;
        } else if (dbTemplate == null) {
            this.handleCreateData(template, importModel);
            return;
        }
    }

    /**
     * Finds the first unused suffix: version "1.0" tries "1.0_1", then "1.0_2", and so on, until
     * countByCodeAndVersion returns 0, and the template is then created under that version.
     */
    private ListTemplateEntity handleCreateDataOnExist(ListTemplateEntity template, MigrateImportModel importModel) {
        importModel.appendLine("模版数据已存在，执行版本升级导入");
        int count = 1;
        String newVersion;
        long versionCount;
        while (true) {
            newVersion = StringUtils.join(template.getCversion(), "_", count);
            count++;
            versionCount = this.listTemplateEntityRepository.countByCodeAndVersion(template.getCode(), newVersion);
            if (versionCount <= 0) {
                break;
            }
        }

        importModel.append("生成新的版本号：").appendLine(newVersion);
        importModel.appendLine("导入模版数据");
        template.setCversion(newVersion);
        return this.handleCreateData(template, importModel);
    }

    private ListTemplateEntity handleCreateData(ListTemplateEntity template, MigrateImportModel importModel) {
        importModel.appendLine("导入新增模版数据：编号=%s，版本=%s", template.getCode(), template.getCversion());
        template.setDefaultVersion(false);
        // init needs the current principal, and its account must exist, so an import has to run in
        // a context whose user is known.
        Principal principal = SecurityUtils.getPrincipal();
        ListTemplateEntity dbTemplate = this.init(template, principal);
        // The layout is read from the zip by the paths the imported template carried, then stored
        // under the new row's id.
        this.importTemplateFile(template, dbTemplate, importModel);

        importModel.appendLine("导入新增模版成功");
        importModel.addCreateCount();
        return dbTemplate;
    }

    private ListTemplateEntity handleUpdateData(ListTemplateEntity template, ListTemplateEntity dbTemplate, MigrateImportModel importModel) {
        template.setId(dbTemplate.getId());
        // update() validates the imported fields and copies them onto the existing row, keeping
        // that row's id, creator and default flag.
        dbTemplate = update(template);

        this.importTemplateFile(template, dbTemplate, importModel);
        importModel.appendLine("更新模版成功");
        importModel.addUpdateCount();
        return dbTemplate;
    }

    private void importTemplateFile(ListTemplateEntity template, ListTemplateEntity dbTemplate, MigrateImportModel importModel) {
        try {
            importModel.appendLine("获取模版文件数据");
            // Reads the layout bytes from the zip at the source's relativePath and fileName, then
            // reads them back through the same filtered stream. Empty content fails validation,
            // and an IOException becomes IllegalArgumentException, which rolls the import
            // transaction back.
            byte[] bytes = ZipFileUtils.readZipFile(
                    importModel.getZipFile(), template.getRelativePath(), template.getFileName()
            );
            Validate.isTrue(
                    ArrayUtils.isNotEmpty(bytes),
                    "模版文件内容为空，请检查数据"
            );
            JSONObject json = this.readBytesToJson(bytes);

            importModel.appendLine("导入模版文件数据");
            // Saves the layout under the target row's id and repoints that row's relativePath and
            // fileName to the new file.
            this.updateContentById(dbTemplate.getId(), json);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("读取模版文件失败", e);
        }
    }
}
