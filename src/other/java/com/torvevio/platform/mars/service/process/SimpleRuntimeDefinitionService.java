/*
 * Loads rule definitions from persistence as runtime objects, caches them, saves new or edited
 * definitions, and runs a rule by code and version. Reads go through findDetailsByCodeAndVersion,
 * which checks a static ehcache shared by all instances and, on a miss, rebuilds the definition
 * with queryDetails under a per-key lock before storing it via onDefinitionCreate. create and
 * update validate the node graph and save the layout file before persisting anything. They then
 * persist the definition, each node followed by its parameters, and, once every node exists, the
 * lines between nodes. Lines find their target nodes through a code-to-entity map filled while
 * nodes are saved. process resolves a definition the same way and hands it to an
 * ApplicationProcessChain bean.
 */
package com.torvevio.platform.mars.service.process;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.service.RuleDefinitionService;
import com.torvevio.platform.mars.service.RuleNodeEntityService;
import com.torvevio.platform.mars.service.RuleNodeNextsEntityService;
import com.torvevio.platform.mars.service.RuleNodeParamsEntityService;
import com.torvevio.platform.mars.service.RuleTemplateNodeEntityService;
import com.torvevio.platform.mars.service.cache.RuntimeDefinition;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.service.cache.RuntimeNodeParams;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.ResourcePools;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 规则运行时加载服务实现类
 */
@Component("SimpleRuntimeDefinitionService")
public class SimpleRuntimeDefinitionService
    extends AbstractRuntimeService
    implements RuntimeDefinitionService {
  /**
   * 规则定义信息主表的服务对象
   */
  @Autowired
  private RuleDefinitionService ruleDefinitionService;

  /**
   * 规则定义节点表的服务对象
   */
  @Autowired
  private RuleNodeEntityService ruleNodeService;

  /**
   * 规则定义节点连线表的基础服务对象
   */
  @Autowired
  private RuleNodeNextsEntityService ruleNodeNextsService;

  /**
   * 规则定义节点参数明细服务对象
   */
  @Autowired
  private RuleNodeParamsEntityService ruleNodeParamsService;

  /**
   * 规则定义模板的节点表的基础服务对象
   */
  @Autowired
  private RuleTemplateNodeEntityService ruleTemplateNodeService;

  /**
   * 工具服务类
   */
  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  /**
   * 文件服务
   */
  @Autowired
  private VenusFileService venusFileService;

  /**
   * 应用上下文
   */
  @Autowired
  private ApplicationContext applicationContext;

  /**
   * 利用ehcache做的缓存处理
   */
  private static Cache<String, RuntimeDefinition> cached;
  /** 规则信息查询锁 */
  private static Map<String, ReentrantLock> runtimeDefinitionQueryLocks = new ConcurrentHashMap<String, ReentrantLock>();

  /**
   * Prefix of every cache and lock key; joined with code order and version 1.0 it yields the key
   * _MARS_order_1.0.
   */
  private static final String PRE = "_MARS";

  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRuntimeDefinitionService.class);

  /**
   * Builds the static cache only once: the class monitor makes concurrent constructions wait,
   * later ones find cached already set, and the loop body runs once because cached is assigned at
   * its end.
   */
  public SimpleRuntimeDefinitionService() {
    synchronized (SimpleRuntimeDefinitionService.class) {
      while (cached == null) {
        // 堆内最多缓存500个条目
        ResourcePools resourcePools = ResourcePoolsBuilder.heap(500).build();

        // Entries expire five seconds after being written, so a lookup after that rebuilds the
        // definition from the database.
        ExpiryPolicy<Object, Object> expiryPolicy =
            ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(5l));

        CacheConfigurationBuilder<String, RuntimeDefinition> cacheConfigurationBuilder =
            CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class,
                RuntimeDefinition.class, resourcePools);

        CacheConfiguration<String, RuntimeDefinition> cacheConfiguration = cacheConfigurationBuilder
            .withExpiry(expiryPolicy).build();

        CacheManagerBuilder<CacheManager> build = CacheManagerBuilder.newCacheManagerBuilder();

        // build(true) initialises the manager, so the cache returned by getCache is ready for get
        // and put at once.
        CacheManager cacheManager = build.withCache("preConfigured", cacheConfiguration)
            .withDefaultSizeOfMaxObjectSize(1024, MemoryUnit.MB).build(true);
        cached = cacheManager.getCache("preConfigured", String.class, RuntimeDefinition.class);
      }
    }
  }

  /**
   * Returns null for a blank code or version and when no definition exists; a missing definition
   * is never cached, so every such lookup queries again.
   */
  @Override
  public RuntimeDefinition findDetailsByCodeAndVersion(String code, String version) {
    if (StringUtils.isBlank(code) || StringUtils.isBlank(version)) {
      return null;
    }
    // 从缓存中查询
    RuntimeDefinition cacheRuntimeDefinition = findCacheByCodeAndVersion(code, version);
    // Lock-free fast path; most calls within the five-second window end here.
    if (cacheRuntimeDefinition != null) {
      LOGGER.info("// === 从缓存中加载!!cacheRuntimeDefinition = " + code);
      return cacheRuntimeDefinition;
    }
    // Same key format as the cache, giving one lock per code and version pair so loads of
    // different definitions do not block each other.
    String key = StringUtils.join(
        new String[] {SimpleRuntimeDefinitionService.PRE, "_", code, "_", version});
    ReentrantLock lock = null;
    // Creating the lock under the class monitor ensures all threads racing on a new key receive
    // the same ReentrantLock instance.
    synchronized (SimpleRuntimeDefinitionService.class) {
      while (runtimeDefinitionQueryLocks.get(key) == null) {
        runtimeDefinitionQueryLocks.put(key, new ReentrantLock());
      }
    }
    try {
      lock = runtimeDefinitionQueryLocks.get(key);
      lock.lock();
      // Checked again after the lock is held: a thread that held it before may have just cached
      // the definition, so the database is queried only once per key while the entry is fresh.
      cacheRuntimeDefinition = findCacheByCodeAndVersion(code, version);
      if (cacheRuntimeDefinition != null) {
        LOGGER.info("// === 从缓存中加载!!cacheRuntimeDefinition = " + code);
        return cacheRuntimeDefinition;
      }
      RuntimeDefinition runtimeDefinition = queryDetails(code, version);
      if (runtimeDefinition == null) {
        return null;
      }
      onDefinitionCreate(runtimeDefinition);
      return runtimeDefinition;
    } finally {
      // The null check covers a failure before the lock was obtained, so unlock is called only for
      // a lock that was taken.
      if (lock != null) {
        lock.unlock();
      }
    }
  }

  /**
   * Builds the runtime definition from the stored entity: copies the node graph, then fills each
   * node's template data and processing source, then attaches its outgoing lines; returns null
   * when no definition matches.
   */
  private RuntimeDefinition queryDetails(String code, String version) {
    RuleDefinitionEntity ruleDefinition =
        ruleDefinitionService.findDetailsByCodeAndVersion(code, version);
    if (ruleDefinition == null) {
      return null;
    }
    // The white list names the nested associations taken into the copy: nodes with their template
    // node, inputs and outputs.
    RuntimeDefinition runtimeDefinition = nebulaToolkitService.copyObjectByWhiteList(ruleDefinition,
        RuntimeDefinition.class, HashSet.class, ArrayList.class,
        new String[] {"nodes", "nodes.templateNode", "nodes.inputs", "nodes.outputs"});
    Set<RuntimeNode> runTimeNodes = runtimeDefinition.getNodes();
    if (CollectionUtils.isEmpty(runTimeNodes)) {
      return runtimeDefinition;
    }
    // Each runtime node is matched to its entity by id, because the entity supplies the node code
    // and the template node that give templateNodeId and ruleableClass.
    for (RuntimeNode runtimeNode : runTimeNodes) {
      String runtimeNodeId = runtimeNode.getId();
      RuleNodeEntity currentRuleNode = ruleDefinition.getNodes().stream()
          .filter(ruleNodeItem -> StringUtils.equals(ruleNodeItem.getId(), runtimeNodeId))
          .findFirst().orElse(null);
      String ruleCode = currentRuleNode.getCode();
      RuleTemplateNodeEntity currentRuleTemplateNode = currentRuleNode.getTemplateNode();
      runtimeNode.setTemplateNodeId(currentRuleTemplateNode.getId());
      runtimeNode.setRuleableClass(currentRuleTemplateNode.getRuleableClass());
      int type = runtimeNode.getType();
      // For type 2 nodes the parent class parses the processing source from the template:
      // sourceType 1 a service, 2 an aggregate data view, 3 a script; 5 needs nothing, and any
      // other value aborts the whole load.
      if (type == 2) {
        // 如果是逻辑节点类型
        int sourceType = runtimeNode.getSourceType();
        switch (sourceType) {
          case 1: {
            runtimeNode.setSourceServicable(super.parseByRuntimeSourceServicable(currentRuleTemplateNode, ruleCode));
            break;
          }
          case 2: {
            runtimeNode.setSourceAggregateDataView(super.parseByRuntimeSourceAggregateDataView(currentRuleTemplateNode, ruleCode));
            break;
          }
          case 3: {
            runtimeNode.setSourceScript(super.parseByRuntimeSourceScript(currentRuleTemplateNode, ruleCode));
            break;
          }
          case 5: {
            break;
          }
          default: {
            throw new IllegalArgumentException(String.format("解析节点定义[%s]的处理源时，发现错误的sourceType类型值，请检查!!", ruleCode));
          }
        }
      }
    }
    // Lines are read per from-node id; both ends must belong to this definition's nodes or an
    // IllegalArgumentException stops the build, and only the target code is kept since the line
    // hangs on its from node.
    runTimeNodes.stream().forEach(runTimeNode -> {
      String runTimeNodeId = runTimeNode.getId();
      Set<RuleNodeNextsEntity> nexts = ruleNodeNextsService.findDetailsByFromNode(runTimeNodeId);
      Set<RuntimeNodeNexts> runtimeNexts = new HashSet<RuntimeNodeNexts>();
      // A null result still leaves an empty set, so every node leaves here with non-null nexts.
      if (nexts != null) {
        nexts.stream().forEach(nextItem -> {
          String fromNodeId = nextItem.getFromNode().getId();
          String toNodeId = nextItem.getToNode().getId();
          String toNodeCode = nextItem.getToNode().getCode();
          String conditions = nextItem.getConditions();
          Integer lineType = nextItem.getLineType();
          Integer sort = nextItem.getSort();
          String exceptions = nextItem.getExceptions();
          if (runTimeNodes.stream().filter(item -> StringUtils.equals(item.getId(), fromNodeId)).count() == 0) {
            throw new IllegalArgumentException(String.format(
                "正在构建规则定义，但是未发现当前连线的开始节点[%s]，并不在数据持久层查询到的node节点id信息", fromNodeId));
          }
          if (runTimeNodes.stream().filter(item -> StringUtils.equals(item.getId(), toNodeId)).count() == 0) {
            throw new IllegalArgumentException(String.format(
                "正在构建规则定义，但是未发现当前连线的结束节点[%s]，并不在数据持久层查询到的node节点id信息", toNodeId));
          }
          RuntimeNodeNexts runtimeNext = new RuntimeNodeNexts();
          runtimeNext.setConditions(conditions);
          runtimeNext.setExceptions(exceptions);
          runtimeNext.setLineType(lineType);
          runtimeNext.setSort(sort);
          runtimeNext.setToNodeCode(toNodeCode);
          runtimeNexts.add(runtimeNext);
        });
      }
      runTimeNode.setNexts(runtimeNexts);
    });
    return runtimeDefinition;
  }

  /**
   * Returns null on a miss or after the entry expired.
   */
  private RuntimeDefinition findCacheByCodeAndVersion(String code, String version) {
    // 参数提取作为缓存的key
    String key = StringUtils.join(
        new String[] {SimpleRuntimeDefinitionService.PRE, "_", code, "_", version});
    RuntimeDefinition runtimeDefinition = cached.get(key);
    return runtimeDefinition;
  }

  /**
   * RuntimeDefinition创建回调方法
   * 
   * @param runtimeDefinition
   */
  private void onDefinitionCreate(RuntimeDefinition runtimeDefinition) {
    // The key is built from the definition's own code and version, so it matches the key used by
    // the lookup that loaded it.
    if (runtimeDefinition == null) {
      return;
    }
    String code = runtimeDefinition.getCode();
    String version = runtimeDefinition.getCverion();
    String key = StringUtils.join(
        new String[] {SimpleRuntimeDefinitionService.PRE, "_", code, "_", version});
    cached.put(key, runtimeDefinition);
  }

  /**
   * Persists a new definition with its nodes, parameters and lines and the layout file; all checks
   * throw IllegalArgumentException or NullPointerException via Validate, and the passed object is
   * returned with ids filled in.
   */
  @Override
  @Transactional
  public RuntimeDefinition create(RuntimeDefinition definition, byte[] fileContent) {
    Validate.notNull(definition, "创建规则定义时，定义信息必须传入");
    Validate.isTrue(fileContent != null && fileContent.length > 0, "创建规则定义时，页面布局文件必须传入");
    String code = definition.getCode();
    String version = definition.getCverion();
    String desc = definition.getDesc();

    String id = definition.getId();
    // A new definition must come without id; any id would clash with the one assigned on save.
    Validate.isTrue(id == null, "创建规则定义时，其id信息不能有值!!");
    definition.setId(null);
    Validate.notBlank(desc, "创建规则定义时，其desc描述信息不能有值!!");

    // The code and version pair must be unused before anything is written.
    RuleDefinitionEntity exsitRuleDefinition =
        ruleDefinitionService.findByCodeAndVersion(code, version);
    Validate.isTrue(exsitRuleDefinition == null, "创建规则定义时，指定的code【%s】和version【%s】已经存在于规则定义中，请重新设定", code,
        version);

    Set<RuntimeNode> nodes = definition.getNodes();
    Validate.isTrue(!CollectionUtils.isEmpty(nodes), "创建规则定义时，未发现任何规则节点定义，请检查!!");

    // Type 4 marks the start node and type 5 an end node; for example two start nodes give
    // startNodeCount 2 and the definition is rejected.
    long startNodeCount = nodes.stream().filter(item -> item.getType().intValue() == 4).count();
    long endNodeCount = nodes.stream().filter(item -> item.getType().intValue() == 5).count();

    Validate.isTrue(startNodeCount == 1, "规则定义中必须有且只有一个开始节点，请检查!!");
    Validate.isTrue(endNodeCount >= 1, "规则定义中必须至少有一个结束节点，请检查!!");

    // 存储整体代码内容的txt文件，并返回相对路径
    String relativePath = this.saveScriptContent();
    // Checked before saveFile so the joined file name stays a single path segment below
    // relativePath.
    Validate.isTrue(!StringUtils.containsAny(code, '/', '\\') && !StringUtils.containsAny(version, '/', '\\'),
        "创建规则定义时，code和version中不能包含路径分隔符，请检查!!");
    // For code order and version 1.0 the file is named order_1.0.txt.
    String fileName = StringUtils.join(new String[] {code, "_", version, ".txt"});
    venusFileService.saveFile(relativePath, fileName, fileName, fileContent);

    definition.setTemplateFilename(fileName);
    definition.setTemplateRelativepath(relativePath);

    RuleDefinitionEntity ruleDefinition = nebulaToolkitService.copyObjectByWhiteList(definition,
        RuleDefinitionEntity.class, HashSet.class, ArrayList.class, new String[] {});
    RuleDefinitionEntity newDefinition = ruleDefinitionService.create(ruleDefinition);
    // The generated id is written back so the caller receives it with the returned definition.
    definition.setId(newDefinition.getId());

    // 用于当添加节点时，可以获取到当前服务的上下文的类加载器
    ClassLoader classLoader = applicationContext.getClassLoader();
    // 将 node 本身的code，与节点对象的一一关联关系扩展出来，用于在连线处理的时候，能够从关联关系找到关联的对象
    Map<String, RuleNodeEntity> nodeCodeMapping = new HashMap<String, RuleNodeEntity>();
    // For each node the node is saved before its parameters, because the parameters look up the
    // saved node entity in nodeCodeMapping by code.
    nodes.stream().forEach(node -> {
      this.validateAndHandRuntimeNode(ruleDefinition, node, classLoader, nodeCodeMapping);
      this.validateAndHandRuntimeNodeParams(ruleDefinition, node, nodeCodeMapping);
    });
    // Lines run only after all nodes are saved, since a line may point to a node that comes later
    // in the set.
    this.validateAndHandNexts(nodes, nodeCodeMapping);
    return definition;
  }

  /**
   * 校验并且处理节点定义信息
   * 
   * @param ruleDefinition
   * @param node
   * @param classLoader
   * @param nodeCodeMapping
   */
  private void validateAndHandRuntimeNode(RuleDefinitionEntity ruleDefinition, RuntimeNode node,
      ClassLoader classLoader, Map<String, RuleNodeEntity> nodeCodeMapping) {
    // Validates one submitted node against its template, saves it, stores its generated id on the
    // runtime node and records the entity in nodeCodeMapping under the node code.
    String nodeId = node.getId();
    Validate.isTrue(nodeId == null, "创建规则节点定义时，其id信息不能有值!!");
    node.setId(null);
    String nodeCode = node.getCode();
    String templateNodeId = node.getTemplateNodeId();
    Validate.notBlank(templateNodeId, "创建规则节点定义时，其使用的节点模板编号需要指定");
    RuleTemplateNodeEntity templateNode = ruleTemplateNodeService.findDetailsById(templateNodeId);
    Validate.notNull(templateNode, "创建规则节点定义时，未发现指定的节点模板信息[%s]", templateNodeId);
    Validate.isTrue(templateNode.getNodeStatus().intValue() == 1, "创建规则节点定义时，发现至少一个节点模板状态不可用，请检查！！");
    // findByCode is given only the code, so the code must be unused by any stored node, not only
    // by nodes of this definition.
    RuleNodeEntity exsitRuleNode = ruleNodeService.findByCode(nodeCode);
    Validate.isTrue(exsitRuleNode == null, "创建规则节点定义时，发现重复的节点定义code，请检查!!");
    Integer type = node.getType();
    Validate.notNull(type, "创建规则节点定义时，节点类型必须填写");
    // Type must equal the template's; sourceType is compared only for type 2 nodes.
    Validate.isTrue(type == templateNode.getType(), "创建规则定义时，发现至少一个节点定义的类型和对应的模板节点中的不一致");
    // 如果是执行节点
    if (type == 2) {
      Integer sourceType = node.getSourceType();
      Validate.notNull(sourceType, "创建规则节点定义时，节点工作逻辑类型必须填写");
      Validate.isTrue(sourceType == templateNode.getSourceType(),
          "创建规则定义时，发现至少一个节点定义的数据源类型和对应的模板节点中的不一致");
    }
    String ruleableClass = node.getRuleableClass();
    Validate.notBlank(ruleableClass, "创建规则节点定义时，其完整处理器必须指定");
    Validate.isTrue(StringUtils.equals(ruleableClass, templateNode.getRuleableClass()),
        "创建规则定义时，发现至少一个节点定义的类型和对应的模板节点中的不一致");
    try {
      // Passing false loads the class without running its static initialisers; only its presence
      // in the application class loader is checked.
      Class.forName(ruleableClass, false, classLoader);
    } catch (ClassNotFoundException e) {
      String errorMsg = String.format("创建规则节点定义时，未找到指定的处理器[%s]，请检查!!", ruleableClass);
      throw new IllegalArgumentException(errorMsg, e);
    }
    node.setRuleableClass(ruleableClass);
    RuleNodeEntity ruleNode = nebulaToolkitService.copyObjectByWhiteList(node,
        RuleNodeEntity.class, HashSet.class, ArrayList.class, new String[] {});
    ruleNode.setTemplateNode(templateNode);
    ruleNode.setDefinition(ruleDefinition);
    ruleNode = ruleNodeService.create(ruleNode);
    node.setId(ruleNode.getId());
    nodeCodeMapping.put(nodeCode, ruleNode);
  }

  /**
   * 校验当前节点的参数信息
   * 
   * @param ruleDefinition
   * @param node
   * @param nodeCodeMapping
   */
  private void validateAndHandRuntimeNodeParams(RuleDefinitionEntity ruleDefinition,
      RuntimeNode node, Map<String, RuleNodeEntity> nodeCodeMapping) {
    // Requires the template's inputs and outputs to be bound by name and saves every submitted
    // parameter against the node saved just before.
    String templateNodeId = node.getTemplateNodeId();
    String nodeCode = node.getCode();
    Set<RuleTemplateParamsEntity> inputTemplates;
    Set<RuleTemplateParamsEntity> outputTemplates;
    RuleTemplateNodeEntity templateNode = ruleTemplateNodeService.findDetailsById(templateNodeId);
    inputTemplates = templateNode.getInputs();
    outputTemplates = templateNode.getOutputs();

    Set<RuntimeNodeParams> inputs =
        node.getInputs() == null ? new HashSet<RuntimeNodeParams>() : node.getInputs();
    Set<RuntimeNodeParams> outputs =
        node.getOutputs() == null ? new HashSet<RuntimeNodeParams>() : node.getOutputs();

    Set<String> inputTemplateParamNames = inputs.stream()
        .map(RuntimeNodeParams::getTemplateParamName).collect(Collectors.toSet());
    Set<String> outputTemplateParamNames = outputs.stream()
        .map(RuntimeNodeParams::getTemplateParamName).collect(Collectors.toSet());
    // Every template parameter name must appear and the counts must match: template inputs a and b
    // with submitted names a, a and b give count 2 but three inputs, so validation fails.
    if (!CollectionUtils.isEmpty(inputTemplates)) {
      long count = inputTemplates.stream()
          .filter(item -> inputTemplateParamNames.contains(item.getParamName())).count();
      Validate.isTrue(count == inputTemplates.size() && inputs.size() == inputTemplates.size(),
          "至少一个节点模板设定的入参，在节点定义中并没有绑定上下文信息，请检查!!");
    }

    if (!CollectionUtils.isEmpty(outputTemplates)) {
      long count = outputTemplates.stream()
          .filter(item -> outputTemplateParamNames.contains(item.getParamName())).count();
      Validate.isTrue(count == outputTemplates.size() && outputs.size() == outputTemplates.size(),
          "至少一个节点模板设定的出参，在节点定义中并没有绑定上下文信息，请检查!!");
    }

    inputs.stream().forEach(inputItem -> {
      String paramDesc = inputItem.getParamDesc();
      String paramType = inputItem.getParamType();
      String templateParamName = inputItem.getTemplateParamName();
      // Type 1 marks an input and 2 an output; it is set on the item before the item is copied
      // into the entity.
      inputItem.setType(1);

      Validate.notBlank(paramDesc, "入参数描述信息必须填写!!");
      Validate.notBlank(templateParamName, "入参【实参】-模板参数名信息必须填写!!");
      Validate.notNull(paramType, "入参数类型信息必须填写!!");
      

      RuleNodeParamsEntity paramEntity = nebulaToolkitService.copyObjectByWhiteList(inputItem,
          RuleNodeParamsEntity.class, HashSet.class, ArrayList.class, new String[] {});
      // Relies on validateAndHandRuntimeNode having put this node code into the map.
      paramEntity.setNode(nodeCodeMapping.get(nodeCode));
      ruleNodeParamsService.create(paramEntity);
    });
    outputs.stream().forEach(outputItem -> {
      String paramDesc = outputItem.getParamDesc();
      String paramType = outputItem.getParamType();
      String templateParamName = outputItem.getTemplateParamName();
      outputItem.setType(2);
      Validate.notBlank(paramDesc, "出参数描述信息必须填写!!");
      Validate.notBlank(templateParamName, "出参【实参】-模板参数名信息必须填写!!");
      Validate.notNull(paramType, "出参数类型信息必须填写!!");
      RuleNodeParamsEntity paramEntity = nebulaToolkitService.copyObjectByWhiteList(outputItem,
          RuleNodeParamsEntity.class, HashSet.class, ArrayList.class, new String[] {});
      paramEntity.setNode(nodeCodeMapping.get(nodeCode));
      ruleNodeParamsService.create(paramEntity);
    });
  }

  /**
   * 验证和处理连线定义信息（主要进行一下限制处理）
   * 
   * @param nodes
   * @param nodeCodeMapping
   */
  private void validateAndHandNexts(Set<RuntimeNode> nodes,
      Map<String, RuleNodeEntity> nodeCodeMapping) {
    // Checks each node's outgoing lines against its type and saves them; the from node is the
    // entity saved for the node code.
    nodes.stream().forEach(node -> {
      Integer type = node.getType();
      String nodeCode = node.getCode();
      Set<RuntimeNodeNexts> nexts = node.getNexts() == null ? new HashSet<RuntimeNodeNexts>() : node.getNexts();
      // Only lineType 1 counts toward the limits below; lines of any other type are still saved.
      Set<RuntimeNodeNexts> normalNexts =
          nexts.stream().filter(item -> item.getLineType().intValue() == 1).collect(Collectors.toSet());
      RuleNodeEntity fromNode = nodeCodeMapping.get(node.getCode());
      String fromNodeCode = fromNode.getCode();
      // End nodes (5) may have no such line, type 1 nodes need at least one, and any other type
      // exactly one.
      switch (type) {
        case 5: {
          // 结束节点
          Validate.isTrue(normalNexts == null || normalNexts.size() == 0,
              "业务编号为[%s]的节点定义,其不能有任何（正常的）后续分支连线，请检查!!", nodeCode);
          break;
        }
        case 1: {
          // 判断节点(默认至少有一个后续分支节点连线)
          Validate.isTrue(normalNexts.size() >= 1, "业务编号为[%s]的节点定义,其至少有一个（正常的）后续分支连线，请检查!!", nodeCode);
          break;
        }
        default: {
          // 其他节点，必须有且只有一个后续分支节点连线
          Validate.isTrue(normalNexts.size() == 1, "业务编号为[%s]的节点定义,其必须有一个（正常的）后续分支连线，请检查!!", nodeCode);
          break;
        }
      }
      nexts.stream().forEach(nextItem -> {
        String conditions = nextItem.getConditions();
        String exceptions = nextItem.getExceptions();
        Integer lineType = nextItem.getLineType();
        // A missing sort defaults to 100.
        Integer sort = nextItem.getSort() == null ? 100 : nextItem.getSort();
        String toNodeCode = nextItem.getToNodeCode();
        RuleNodeEntity toNode = nodeCodeMapping.get(toNodeCode);
        Validate.notNull(toNode, "指定的目标定义节点[%s]未被发现，请检查!!", toNodeCode);
        // The same from and to node codes may be connected only once; an existing line aborts the
        // save.
        RuleNodeNextsEntity exsitNext = ruleNodeNextsService.findByFromAndTo(fromNodeCode, toNodeCode);
        Validate.isTrue(exsitNext == null, "指定的连线从[%s]到[%s]已经存在，不能重复连接，请检查!!", fromNodeCode, toNodeCode);

        RuleNodeNextsEntity ruleNext = new RuleNodeNextsEntity();
        ruleNext.setConditions(conditions);
        ruleNext.setExceptions(exceptions);
        ruleNext.setFromNode(fromNode);
        ruleNext.setToNode(toNode);
        ruleNext.setLineType(lineType);
        ruleNext.setSort(sort);
        ruleNodeNextsService.create(ruleNext);
      });
    });
  }
  
  /**
   * Replaces a stored definition: its old nodes, parameters and lines are deleted and rebuilt from
   * the submitted ones, so all nodes get new ids and must come without ids.
   */
  @Override
  @Transactional
  public RuntimeDefinition update(RuntimeDefinition definition, byte[] fileContent) {
    Validate.notNull(definition, "修改规则定义时，定义信息必须传入");
    Validate.isTrue(fileContent != null && fileContent.length > 0, "修改规则定义时，页面布局文件必须传入");
    String desc = definition.getDesc();

    String definitionId = definition.getId();
    Validate.notBlank(definitionId, "修改规则定义时，其id信息必须传入!!");
    Validate.notBlank(desc, "修改规则定义时，其desc描述信息不能没有值!!");

    RuleDefinitionEntity exsitRuleDefinition = ruleDefinitionService.findById(definitionId);
    Validate.notNull(exsitRuleDefinition, "修改规则定义时，指定的规则定义未找到[%s]，请重新设定",
        definitionId);

    Set<RuntimeNode> nodes = definition.getNodes();
    Validate.isTrue(!CollectionUtils.isEmpty(nodes), "修改规则定义时，未发现任何规则节点定义，请检查!!");

    long startNodeCount = nodes.stream().filter(item -> item.getType().intValue() == 4).count();
    long endNodeCount = nodes.stream().filter(item -> item.getType().intValue() == 5).count();
    Validate.isTrue(startNodeCount == 1, "规则定义中必须有且只有一个开始节点，请检查!!");
    Validate.isTrue(endNodeCount >= 1, "规则定义中必须至少有一个结束节点，请检查!!");

    // Parameters and lines leaving the old nodes are deleted before the nodes themselves, since
    // both refer to those nodes.
    Set<RuleNodeEntity> ruleNodes = ruleNodeService.findDetailsByDefinition(definitionId);
    if (!CollectionUtils.isEmpty(ruleNodes)) {
      Set<String> ruleNodeIds = ruleNodes.stream().map(UuidEntity::getId).collect(Collectors.toSet());
      ruleNodeParamsService.deleteByRuleNodes(ruleNodeIds.toArray(new String[] {}));
      ruleNodeNextsService.deleteByFromNodes(ruleNodeIds.toArray(new String[] {}));
      ruleNodeService.deleteByIds(ruleNodeIds.toArray(new String[] {}));
    }

    // 存储整体代码内容的txt文件，并返回相对路径
    String relativePath = this.saveScriptContent();
    // The file name uses the stored code and version, not the submitted ones, so an edit writes to
    // the file name the definition was created with.
    String fileName = StringUtils.join(new String[] { exsitRuleDefinition.getCode(), "_", exsitRuleDefinition.getCverion(), ".txt" });
    venusFileService.saveFile(relativePath, fileName, fileName, fileContent);

    definition.setTemplateFilename(fileName);
    definition.setTemplateRelativepath(relativePath);

    RuleDefinitionEntity ruleDefinition = nebulaToolkitService.copyObjectByWhiteList(definition,
        RuleDefinitionEntity.class, HashSet.class, ArrayList.class, new String[] {});
    ruleDefinitionService.update(ruleDefinition);

    // 用于当添加节点时，可以获取到当前服务的上下文的类加载器
    ClassLoader classLoader = applicationContext.getClassLoader();
    // 将 node 本身的code，与节点对象的一一关联关系扩展出来，用于在连线处理的时候，能够从关联关系找到关联的对象
    Map<String, RuleNodeEntity> nodeCodeMapping = new HashMap<String, RuleNodeEntity>();
    nodes.stream().forEach(node -> {
      this.validateAndHandRuntimeNode(ruleDefinition, node, classLoader, nodeCodeMapping);
      this.validateAndHandRuntimeNodeParams(ruleDefinition, node, nodeCodeMapping);
    });
    this.validateAndHandNexts(nodes, nodeCodeMapping);
    return definition;
  }
  
  /**
   * 生成规则布局文件存储的相对路径
   * 
   * @return
   */
  private String saveScriptContent() {
    // 当前系统时间，以年月日的方式，作为文件存储的基路径
    Date nowDate = new Date();
    // Only builds the path; the file is written by the caller. The path is /ruleengine/, eight
    // digits of year, month and day, then one digit: nextInt(100) % 10 gives 0 to 9, e.g. 47
    // becomes 7.
    String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
    // 日期目录下再随机分到0-9的子目录中
    String relativePath =
        StringUtils.join(new Serializable[] {"/ruleengine/", folderName, "/", new Random().nextInt(100) % 10,});
    return relativePath;
  }

  /**
   * Runs a rule and returns the value the process chain hands to its callback; an unknown code and
   * version fails before the chain is fetched.
   */
  @Override
  public Object process(String code, String version, Map<String, Object> params) {
    RuntimeDefinition currentDefinition = this.findDetailsByCodeAndVersion(code, version);
    Validate.notNull(currentDefinition, "错误的规则定义信息[code=%s;version=%s]，请检查!!", code, version);
    // The chain is taken from the context and given the context and definition before
    // doProcessNode runs.
    ApplicationProcessChain processChain = this.applicationContext.getBean(ApplicationProcessChain.class);
    processChain.setApplicationContext(this.applicationContext);
    processChain.setCurrentDefinition(currentDefinition);
    // A final local holder lets the lambda record the result; if the callback is never called the
    // returned value is whatever a fresh RuleRuntimeContext returns from get_return.
    final RuleRuntimeContext runtimeContext = new RuleRuntimeContext();
    processChain.doProcessNode(params, (context) -> {
      runtimeContext.set_return(context.get_return());
    });
    return runtimeContext.get_return();
  }
}
