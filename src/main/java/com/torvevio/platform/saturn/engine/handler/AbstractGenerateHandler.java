/*
 * Generates Java source text from persistent model descriptions and writes it under a source root.
 * Subclasses supply the abstract build methods. The scan methods walk a PersistentClass's
 * relations, custom query and update methods and unique properties, drop invalid entries, and call
 * those builders with one StringBuffer, which they then return. buildJavaFile encodes the finished
 * text as UTF-8 and writes a new .java file, or a .java.bak beside an existing file whose content
 * differs. The white-property builders gather dotted property paths across a class's relations
 * into an ordered set.
 */
package com.torvevio.platform.saturn.engine.handler;

import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentQueryMethod;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.torvevio.platform.saturn.model.PersistentUpdateMethod;
import com.torvevio.platform.saturn.utils.TStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询接口生成器
 */
public abstract class AbstractGenerateHandler implements SaturnHandler<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractGenerateHandler.class);

    /**
     * Arrays.asList() with no arguments gives an empty fixed-size list, so calling add on it
     * throws UnsupportedOperationException.
     */
    protected static final List<String> IGNOREPACKAGES = Arrays.asList();

    /**
     * An existing .java file is never overwritten: identical content means nothing is written, and
     * different content goes to a .bak sibling, replacing any earlier .bak. IO failures are
     * logged, not thrown, so callers never learn whether the write happened.
     */
    protected void buildJavaFile(String fileContexts, String projectSrcAbsolutePath, String packageName, String simpleClassName) {
        if (StringUtils.isBlank(fileContexts) || StringUtils.isBlank(projectSrcAbsolutePath) || StringUtils.isBlank(packageName) || StringUtils.isBlank(simpleClassName)) {
            LOGGER.warn("错误的文件内容或者地址格式，该文件创建过程被忽略，请检查!!");
            return;
        }

        // Turns the package into a directory path, e.g. "a.b.c" with root "/src" and class "Foo"
        // gives "/src/a/b/c/Foo.java" and "/src/a/b/c/Foo.java.bak".
        String packagePath = RegExUtils.replaceAll(packageName, "\\.", "/");

        String javaDirAbsolutePath = StringUtils.join(new String[]{projectSrcAbsolutePath, "/", packagePath});
        String javaFileName = StringUtils.join(new String[]{simpleClassName, ".java"});
        String javaFileAbsolutePath = StringUtils.join(new String[]{javaDirAbsolutePath, "/", javaFileName});

        String javaFileAbsoluteBakPath = StringUtils.join(new String[]{javaDirAbsolutePath, "/", javaFileName, ".bak"});
        File currentDir = new File(javaDirAbsolutePath);
        // The result of mkdirs is ignored. If the directory cannot be created, the later write
        // fails with an IOException, which is logged.
        currentDir.mkdirs();

        // A Properties built with defaults falls back to the system properties in getProperty, so
        // this reads the JVM's file.encoding.
        Properties initProp = new Properties(System.getProperties());
        final String currentFileEncoding = initProp.getProperty("file.encoding");
        byte[] currentFileContexts = null;

        // Any value other than exactly "UTF-8" (including "utf8") takes the hand-written encoder.
        // Both branches yield UTF-8 bytes.
        if (!StringUtils.equals(currentFileEncoding, "UTF-8")) {
            currentFileContexts = getUTF8BytesFromGBKString(fileContexts);
        } else {
            currentFileContexts = fileContexts.getBytes(Charset.forName("UTF-8"));
        }

        File javaFile = new File(javaFileAbsolutePath);
        File javaBakFile = new File(javaFileAbsoluteBakPath);

        boolean javaFileExist = javaFile.exists();
        if (!javaFileExist) {
            try {
                writeFile(javaFile, currentFileContexts);
                LOGGER.info("已生成源代码文件(java)：" + javaFileName);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
            return;
        }

        try {
            String oldFileContent = readFile(javaFile);
            // The new bytes are decoded with the platform default charset, the same charset
            // readFile's out.toString() uses, so both sides of the comparison are decoded alike.
            String currentFileContent = new String(currentFileContexts);

            boolean result = StringUtils.equals(oldFileContent, currentFileContent);
            if (result) {
                return;
            }
            writeFile(javaBakFile, currentFileContexts);

            LOGGER.info("源代码文件已存在生成.bak文件(java.bak)：" + javaFileName);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * FileOutputStream truncates the file, so a shorter new content leaves no trailing bytes.
     * createNewFile just returns false when the file already exists.
     */
    private void writeFile(File file, byte[] currentFileContexts) throws IOException {
        file.createNewFile();
        try (InputStream in = new ByteArrayInputStream(currentFileContexts); OutputStream out = new FileOutputStream(file)) {
            // Copies in 9068-byte chunks: 20000 bytes go out as 9068, 9068 and 1864.
            final int bufferSize = 9068;
            byte[] buffer = new byte[bufferSize];
            int realLen = 0;

            while ((realLen = in.read(buffer, 0, bufferSize)) != -1) {
                out.write(buffer, 0, realLen);
            }
        }

    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset.
     */
    private String readFile(File currentFile) throws IOException {
        String fileContent = "";
        try (InputStream in = new FileInputStream(currentFile)) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                final int bufferSize = 9068;
                byte[] buffer = new byte[bufferSize];
                int realLen = 0;

                while ((realLen = in.read(buffer, 0, bufferSize)) != -1) {
                    out.write(buffer, 0, realLen);
                }
                fileContent = out.toString();
            }
        }
        return fileContent;
    }

    /**
     * Returns an empty buffer when the class has no relations or the class service reports it as
     * form-instance persistent. Otherwise it calls the relation overload of
     * buildDetailsQueryMethod once per valid one-to-one, many-to-one or many-to-many relation.
     */
    protected StringBuffer scanAndBuildRelationQueryMethods(
            PersistentClass persistentClass,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService) {
        StringBuffer codeView = new StringBuffer();

        List<PersistentRelation> persistentRelations = persistentClass.getRelations();
        if (persistentRelations == null || persistentRelations.isEmpty()) {
            return codeView;
        }

        String className = persistentClass.getClassName();
        if (persistentClassService.isFormInstancePersistent(className)) {
            return codeView;
        }

        for (PersistentRelation persistentRelation : persistentRelations) {

            String persistentClassName = persistentRelation.getPropertyClass();
            String property = persistentRelation.getPropertyName();
            String propertyDesc = persistentRelation.getPropertyDesc();

            // Looks up the primary key of the related class, not of persistentClass.
            // Validate.notNull throws NullPointerException with the class name filled into the
            // message, which aborts the whole scan rather than skipping one relation.
            PersistentProperty currentPersistent = persistentPropertyService.findPrimaryKey(persistentClassName);
            Validate.notNull(currentPersistent, "未找到指定模型%s，最可能的情况是这个模型的包路径未加入到kuiper表单引擎的模型扫描路径中，请检查配置项!!", persistentClassName);

            String pkName = currentPersistent.getPropertyName();
            // paramName is the relation property name followed by TStringUtils.letterUppercase of
            // the key name. It is only used in the blank check below.
            String paramName = property + TStringUtils.letterUppercase(pkName);
            if (StringUtils.isBlank(property) || StringUtils.isBlank(propertyDesc) || StringUtils.isBlank(pkName) || StringUtils.isBlank(paramName)) {
                LOGGER.warn("错误的关联属性信息，本次方法生成被忽略，请检查!!");
                continue;
            }
            // OneToMany relations pass the checks above but get no method here.
            if (persistentRelation.getRelationType() == PersistentRelation.RelationType.OneToOne
                    || persistentRelation.getRelationType() == PersistentRelation.RelationType.ManyToOne
                    || persistentRelation.getRelationType() == PersistentRelation.RelationType.ManyToMany) {
                buildDetailsQueryMethod(codeView, persistentClass, persistentRelation, importMapping, persistentClassService, persistentPropertyService, persistentRelationService);
            }
        }
        return codeView;
    }


    /**
     * Returns an empty buffer when there are no query methods or the simple class name is blank,
     * and skips each invalid entry with a warning.
     */
    protected StringBuffer scanAndBuildCustomQueryMethods(PersistentClass persistentClass, PersistentClassService persistentClassService, PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService, Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();
        List<PersistentQueryMethod> persistentQueryMethods = persistentClass.getQueryMethods();
        String simpleClassName = persistentClass.getSimpleClassName();
        if (persistentQueryMethods == null || persistentQueryMethods.isEmpty() || StringUtils.isBlank(simpleClassName)) {
            return codeView;
        }
        for (PersistentQueryMethod queryMethodItem : persistentQueryMethods) {
            String methodName = queryMethodItem.getMethodName();
            String description = queryMethodItem.getDescription();

            String[] params = queryMethodItem.getParams();
            PersistentQueryMethod.QueryType[] queryTypes = queryMethodItem.getQueryTypes();

            // params and queryTypes are paired by index, so their lengths must match; two params
            // with one query type is skipped.
            if (StringUtils.isBlank(methodName) || StringUtils.isBlank(description) || params == null || params.length == 0 || queryTypes == null || queryTypes.length == 0 || params.length != queryTypes.length) {
                LOGGER.warn("自定义查询[" + simpleClassName + "]，存在参数错误，忽略一个错误的自定义查询方法的构建，请检查!!");
                continue;
            }
            buildCustomQueryMethods(codeView, persistentClass, queryMethodItem, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        }
        return codeView;
    }


    /**
     * Unlike the custom query scan, an entry missing a description, method name, query params or
     * update params is skipped without logging.
     */
    protected StringBuffer scanAndBuildCustomUpdateMethods(
            PersistentClass persistentClass,
            Map<String, String> importMapping,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService) {

        StringBuffer codeView = new StringBuffer();
        List<PersistentUpdateMethod> persistentUpdateMethods = persistentClass.getUpdateMethods();

        if (persistentUpdateMethods == null || persistentUpdateMethods.isEmpty()) {
            return codeView;
        }

        for (PersistentUpdateMethod updateMethodItem : persistentUpdateMethods) {
            String description = updateMethodItem.getDescription();
            String[] queryParams = updateMethodItem.getQueryParams();
            String[] updateParams = updateMethodItem.getUpdateParams();
            String methodName = updateMethodItem.getMethodName();

            if (StringUtils.isBlank(description) || StringUtils.isBlank(methodName)
                    || queryParams == null || queryParams.length == 0
                    || updateParams == null || updateParams.length == 0) {
                continue;
            }

            buildCustomUpdateMethods(codeView, updateMethodItem, persistentClass, importMapping, persistentPropertyService, persistentRelationService);
        }
        return codeView;
    }

    /**
     * Only properties flagged unique are used, so a primary key not flagged unique produces
     * nothing. getProperties must not return null.
     */
    protected StringBuffer scanAndbuildUniquenessQueryMethod(
            PersistentClass persistentClass,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService
    ) {
        StringBuffer codeView = new StringBuffer();
        List<PersistentProperty> persistentProperties = persistentClass.getProperties();
        List<PersistentProperty> uniqueProperties = persistentProperties.stream().filter(
                PersistentProperty::getUnique
        ).collect(Collectors.toList());

        for (PersistentProperty persistentProperty : uniqueProperties) {
            if (persistentProperty.getPrimaryKey()) {
                // For a primary key, the details query, key query and key delete are appended to
                // the buffer in that order.
                buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, persistentPropertyService, persistentRelationService);
                buildPkQueryMethod(codeView, persistentClass, persistentProperty, importMapping);
                buildPkDeleteMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService);
            } else {
                // formInstanceId gets a details query before its uniqueness query; every other
                // unique non-key property gets only the uniqueness query.
                if (StringUtils.equals(persistentProperty.getPropertyName(), "formInstanceId")) {
                    buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, persistentPropertyService, persistentRelationService);
                    buildUniquenessQueryMethod(codeView, persistentClass, persistentProperty, importMapping);
                } else {
                    buildUniquenessQueryMethod(codeView, persistentClass, persistentProperty, importMapping);
                }
            }

        }
        return codeView;
    }

    /**
     * Subclasses supply every abstract builder below, and each receives the caller's shared
     * buffer.
     */
    protected abstract void buildRelationQueryMethods(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentRelation persistentRelation,
            PersistentProperty persistentProperty,
            PersistentClassService persistentClassService,
            Map<String, String> importMapping
    );

    protected abstract void buildCustomQueryMethods(StringBuffer codeView, PersistentClass persistentClass, PersistentQueryMethod queryMethod, PersistentClassService persistentClassService, PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService, Map<String, String> importMapping);

    protected abstract void buildCustomUpdateMethods(StringBuffer codeView, PersistentUpdateMethod queryMethod, PersistentClass persistentClass, Map<String, String> importMapping, PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService);

    protected abstract void buildUniquenessQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping
    );

    /**
     * Overload used by the uniqueness scan for a key or formInstanceId property.
     */
    protected abstract void buildDetailsQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService
    );

    /**
     * Overload used by the relation scan for each one-to-one, many-to-one or many-to-many
     * relation.
     */
    protected abstract void buildDetailsQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentRelation persistentRelation,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService
    );

    protected abstract void buildPkQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping
    );

    protected abstract void buildPkDeleteMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService
    );

    /**
     * Collects the property names of the class's own many-to-one and many-to-many relations,
     * skipping relations back to the class itself. The persistentClassService argument is not
     * read.
     */
    protected Set<String> buildWhiteProperties(
            PersistentClass persistentClass,
            PersistentClassService persistentClassService) {

        Set<String> whiteList = new LinkedHashSet<>();

        List<PersistentRelation> persistentRelations = persistentClass.getRelations();
        if (persistentRelations == null || persistentRelations.isEmpty()) {
            return whiteList;
        }

        // Collectors.toSet keeps no list order, so the LinkedHashSet keeps insertion order of the
        // hash set's iteration and drops duplicate paths.
        Set<PersistentRelation> relations = persistentRelations.stream().filter(
                item -> item.getRelationType() == PersistentRelation.RelationType.ManyToMany || item.getRelationType() == PersistentRelation.RelationType.ManyToOne
        ).collect(Collectors.toSet());

        fetchRelationsWhiteList(relations, persistentClass, whiteList, null);
        return whiteList;
    }

    /**
     * Adds paths in three passes: direct many-to-one and many-to-many, then one-to-many items with
     * their nested relations, then one-to-one groups. For example, a ManyToOne "customer" and a
     * OneToMany "lines" whose class has a ManyToOne "product" give "customer", "lines",
     * "lines.product".
     */
    protected Set<String> buildAllWhiteProperties(
            PersistentClass persistentClass,
            PersistentClassService persistentClassService) {

        Set<String> whiteList = new LinkedHashSet<>();
        List<PersistentRelation> persistentRelations = persistentClass.getRelations();
        if (persistentRelations == null || persistentRelations.isEmpty()) {
            return whiteList;
        }


        Set<PersistentRelation> relations = persistentRelations.stream().filter(
                item -> item.getRelationType() == PersistentRelation.RelationType.ManyToMany || item.getRelationType() == PersistentRelation.RelationType.ManyToOne
        ).collect(Collectors.toSet());
        fetchRelationsWhiteList(relations, persistentClass, whiteList, null);

        Set<PersistentRelation> itemsRelations = persistentRelations.stream().filter(
                item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany
        ).collect(Collectors.toSet());
        fetchItemsWhiteList(itemsRelations, persistentClass, persistentClassService, whiteList, null);


        Set<PersistentRelation> groupsRelations = persistentRelations.stream().filter(
                item -> item.getRelationType() == PersistentRelation.RelationType.OneToOne
        ).collect(Collectors.toSet());
        fetchGroupsWhiteList(groupsRelations, persistentClass, persistentClassService, whiteList, null);

        return whiteList;
    }

    /**
     * The self-reference check compares each relation's target with parentClass as the caller
     * passed it. lastName prefixes each added name.
     */
    private void fetchRelationsWhiteList(Set<PersistentRelation> relations, PersistentClass parentClass, Set<String> whiteList, String lastName) {
        if (relations == null || relations.isEmpty()) {
            return;
        }
        String persistentClassName = parentClass.getClassName();

        for (PersistentRelation relationItem : relations) {
            String propertyClass = relationItem.getPropertyClass();
            String propertyName = relationItem.getPropertyName();

            if (StringUtils.equals(persistentClassName, propertyClass)) {
                continue;
            }
            String currentWhiteName = buildCurrentWhiteName(lastName, propertyName);
            whiteList.add(currentWhiteName);
        }

    }

    /**
     * Follows each one-to-many relation one level: it adds the item path, then the item class's
     * many-to-one and many-to-many relations under that path. Deeper one-to-many items are not
     * followed.
     */
    private void fetchItemsWhiteList(Set<PersistentRelation> items, PersistentClass parentClass, PersistentClassService persistentClassService, Set<String> whiteList, String lastName) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (PersistentRelation item : items) {
            String currentName = item.getPropertyName();
            String propertyClassName = item.getPropertyClass();

            if (StringUtils.equals(propertyClassName, parentClass.getClassName())) {
                continue;
            }
            String currentWhiteName = buildCurrentWhiteName(lastName, currentName);
            whiteList.add(currentWhiteName);


            PersistentClass propertyClass = persistentClassService.queryByClassName(propertyClassName);
            // A missing class description throws NullPointerException and ends the whole
            // collection.
            Validate.notNull(propertyClass, "未找到指定的模型类描述，请检查扫描项配置!!");

            List<PersistentRelation> itemOfRelations = propertyClass.getRelations();

            if (itemOfRelations == null || itemOfRelations.isEmpty()) {
                continue;
            }

            Set<PersistentRelation> itemOfRelationSets = itemOfRelations.stream().filter(
                    t -> t.getRelationType() == PersistentRelation.RelationType.ManyToMany || t.getRelationType() == PersistentRelation.RelationType.ManyToOne
            ).collect(Collectors.toSet());

            if (itemOfRelationSets == null || itemOfRelationSets.isEmpty()) {
                continue;
            }

            // parentClass here is the class that owns the items, so nested relations are checked
            // for self-reference against it, not against the item class.
            fetchRelationsWhiteList(itemOfRelationSets, parentClass, whiteList, currentWhiteName);
        }
    }

    /**
     * For each one-to-one relation it adds the group path, then the group class's many-to-one and
     * many-to-many relations, then its one-to-many items with the group class as their parent.
     * Groups nested inside a group are not followed.
     */
    private void fetchGroupsWhiteList(Set<PersistentRelation> groupRelations, PersistentClass parentClass, PersistentClassService persistentClassService, Set<String> whiteList, String lastName) {
        if (groupRelations == null || groupRelations.isEmpty()) {
            return;
        }
        for (PersistentRelation group : groupRelations) {
            String currentName = group.getPropertyName();
            String propertyClassName = group.getPropertyClass();

            if (StringUtils.equals(propertyClassName, parentClass.getClassName())) {
                continue;
            }

            String currentWhiteName = buildCurrentWhiteName(lastName, currentName);
            whiteList.add(currentWhiteName);


            PersistentClass propertyClass = persistentClassService.queryByClassName(propertyClassName);
            Validate.notNull(propertyClass, "未找到指定的模型类描述，请检查扫描项配置!!");

            List<PersistentRelation> groupOfRelations = propertyClass.getRelations();
            // getRelations on the group class must not be null here, because there is no null
            // check before streaming.
            Set<PersistentRelation> relations = groupOfRelations.stream().filter(
                    item -> item.getRelationType() == PersistentRelation.RelationType.ManyToMany || item.getRelationType() == PersistentRelation.RelationType.ManyToOne
            ).collect(Collectors.toSet());

            if (relations != null && !relations.isEmpty()) {
                fetchRelationsWhiteList(relations, parentClass, whiteList, currentWhiteName);
            }

            Set<PersistentRelation> itemRelations = groupOfRelations.stream().filter(
                    item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany
            ).collect(Collectors.toSet());
            if (itemRelations != null && !itemRelations.isEmpty()) {
                fetchItemsWhiteList(itemRelations, propertyClass, persistentClassService, whiteList, currentWhiteName);
            }

        }

    }

    /**
     * A null or blank prefix yields the bare name; "lines" and "product" give "lines.product".
     */
    private String buildCurrentWhiteName(String lastName, String currentName) {
        return StringUtils.isBlank(lastName) ? currentName : lastName + "." + currentName;
    }

    /**
     * 将GBK编码的字符串转换为UTF-8编码的字节数组并且返回
     */
    private static byte[] getUTF8BytesFromGBKString(String gbkStr) {
        // Encodes each UTF-16 char by hand. An empty string gives an empty array, and
        // buildJavaFile's blank check keeps null out.
        int n = gbkStr.length();
        // A char takes at most three bytes and a surrogate pair four, so 3 * n is the largest
        // possible size.
        byte[] utfBytes = new byte[3 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int m = gbkStr.charAt(i);
            // 0 to 127 stays one byte, so ASCII text comes out unchanged.
            if (m < 128 && m >= 0) {
                utfBytes[k++] = (byte) m;
                continue;
            }
            // 0x80 to 0x7FF uses two bytes; 'é' (U+00E9) gives 0xC3 0xA9.
            if (m < 0x800) {
                utfBytes[k++] = (byte) (0xc0 | (m >> 6));
                utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
                continue;
            }
            // A valid surrogate pair consumes two chars and gives four bytes; U+1F600 gives 0xF0
            // 0x9F 0x98 0x80.
            if (Character.isHighSurrogate((char) m) && i + 1 < n && Character.isLowSurrogate(gbkStr.charAt(i + 1))) {
                int cp = Character.toCodePoint((char) m, gbkStr.charAt(++i));
                utfBytes[k++] = (byte) (0xf0 | (cp >> 18));
                utfBytes[k++] = (byte) (0x80 | ((cp >> 12) & 0x3f));
                utfBytes[k++] = (byte) (0x80 | ((cp >> 6) & 0x3f));
                utfBytes[k++] = (byte) (0x80 | (cp & 0x3f));
                continue;
            }
            // A lone surrogate with no partner is written as a single '?'.
            if (Character.isSurrogate((char) m)) {
                utfBytes[k++] = (byte) '?';
                continue;
            }
            // For example '中' (U+4E2D) gives 0xE4, 0xB8, 0xAD. Every other char from 0x800 up is
            // written in this three-byte form.
            utfBytes[k++] = (byte) (0xe0 | (m >> 12));
            utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));
            utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
        }
        // Trims the buffer to the k bytes actually written; an all-ASCII string of n chars returns
        // n bytes.
        if (k < utfBytes.length) {
            byte[] tmp = new byte[k];
            System.arraycopy(utfBytes, 0, tmp, 0, k);
            return tmp;
        }
        return utfBytes;
    }
}
