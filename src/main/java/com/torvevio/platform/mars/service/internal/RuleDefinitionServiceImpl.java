/*
 * Stores, rebuilds, versions, deletes and looks up rule definitions made of a graph of nodes
 * joined by lines. Creating one runs in this order: check the definition, write the layout JSON as
 * a UTF-8 file through the file service, save the definition row, save each node with its
 * extension rows and parameters, then save every line. Lines go last because they resolve target
 * nodes through a code-to-node map that the node step fills. An update deletes every stored
 * node-related row of the definition and rebuilds them from the submitted graph, then notifies any
 * registered listeners. A new version is made by re-running create under a new version string.
 */
package com.torvevio.platform.mars.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.mars.entity.RuleConcurrentAggregationEntity;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.entity.RuleLockNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.entity.RuleTimerNodeEntity;
import com.torvevio.platform.mars.repository.RuleDefinitionEntityRepository;
import com.torvevio.platform.mars.service.RuleConcurrentAggregationService;
import com.torvevio.platform.mars.service.RuleDefinitionListener;
import com.torvevio.platform.mars.service.RuleDefinitionService;
import com.torvevio.platform.mars.service.RuleLockNodeService;
import com.torvevio.platform.mars.service.RuleNodeNextsService;
import com.torvevio.platform.mars.service.RuleNodeParamsService;
import com.torvevio.platform.mars.service.RuleNodeService;
import com.torvevio.platform.mars.service.RuleTemplateNodeService;
import com.torvevio.platform.mars.service.RuleTimerNodeService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Creator and modifier accounts come from the inherited findCreator and findModifyor lookups. Each
 * write method is transactional, so a failed Validate check part way through throws and the whole
 * call fails.
 */
@Service("RuleDefinitionEntityServiceImpl")
public class RuleDefinitionServiceImpl extends AbstractMarsSaveableService implements RuleDefinitionService {

	@Autowired
	private RuleDefinitionEntityRepository ruleDefinitionEntityRepository;
	/**
	 * Optional dependency: with no listener beans this stays null, so every notification loop
	 * checks it first.
	 */
	@Autowired(required = false)
	private List<RuleDefinitionListener> ruleDefinitionListeners;
	@Autowired
	private VenusFileService venusFileService;
	@Autowired
	private RuleTemplateNodeService ruleTemplateNodeService;
	@Autowired
	private RuleNodeService ruleNodeService;
	@Autowired
	private RuleNodeParamsService ruleNodeParamsService;
	@Autowired
	private RuleNodeNextsService ruleNodeNextsService;
	@Autowired
	private RuleLockNodeService ruleLockNodeService;
	@Autowired
	private RuleConcurrentAggregationService ruleConcurrentAggregationService;

	@Autowired
	private RuleTimerNodeService ruleTimerNodeService;

	@Autowired
	private PlatformContext platformContext;

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleDefinitionServiceImpl.class);

	/**
	 * Validates the definition and its graph, stores the layout file, then persists the
	 * definition, its nodes, their parameters and lines in that order. Returns the same definition
	 * instance that was passed in, now carrying its id.
	 */
	@Override
	@Transactional
	public RuleDefinitionEntity create(RuleDefinitionEntity definition, JSONObject layoutContent,
			Map<String, Object> params) {
		Validate.notNull(definition, "创建规则定义时，定义信息必须传入");
		Validate.notNull(layoutContent, "规则定义结构内容必须传入!!");

		byte[] fileContent;
		try {
			// The exception is wrapped as IllegalArgumentException, so callers see one unchecked
			// failure type. UTF-8 is a charset the platform always supports.
			fileContent = layoutContent.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e);
		}

		Validate.isTrue(fileContent != null && fileContent.length > 0, "创建规则定义时，页面布局文件必须传入");

		String code = definition.getCode();
		String version = definition.getCverion();
		String desc = definition.getDesc();
		String id = definition.getId();
		Validate.isTrue(id == null, "创建规则定义时，其id信息不能有值!!");
		definition.setId(null);

		Validate.notBlank(desc, "创建规则定义时，其desc描述信息必须有值!!");

		// Code plus version must be unused. A blank code or version makes findByCodeAndVersion
		// return null, so it passes here and is only rejected later in createValidation.
		RuleDefinitionEntity exsitRuleDefinition = this.findByCodeAndVersion(code, version);
		Validate.isTrue(exsitRuleDefinition == null, "创建规则定义时，指定的code【%s】和version【%s】已经存在于规则定义中，请重新设定",
				code, version);

		Set<RuleNodeEntity> nodes = definition.getNodes();
		Validate.isTrue(!CollectionUtils.isEmpty(nodes), "创建规则定义时，未发现任何规则节点定义，请检查!!");
		// Counts node types: exactly one type 4 node and at least one type 5 node are required.
		// For example, types 4, 2, 5, 5 give counts 1 and 2 and pass, while a second type 4 node
		// fails.
		long startNodeCount = nodes.stream().filter((item) -> item.getType() == 4).count();
		long endNodeCount = nodes.stream().filter((item) -> item.getType() == 5).count();
		Validate.isTrue(startNodeCount == 1L, "规则定义中必须有且只有一个开始节点，请检查!!");
		Validate.isTrue(endNodeCount >= 1L, "规则定义中必须至少有一个结束节点，请检查!!");

		// Draws the storage folder for the layout file. Each call may pick a different folder.
		String relativePath = saveScriptContent();

		// The file name is built from code and version. For example, code "order" with version
		// "1.0" gives "order_1.0.txt".
		String fileName = StringUtils.join(new String[] { code, "_", version, ".txt" });
		this.venusFileService.saveFile(relativePath, fileName, fileName, fileContent);

		definition.setTemplateFilename(fileName);
		definition.setTemplateRelativepath(relativePath);
		// 处理扩展参数
		if (params != null && !params.isEmpty()) {
			// Extension params are stored as one JSON string. A null or empty map leaves whatever
			// extParams the definition already holds.
			definition.setExtParams(JsonUtils.obj2JsonString(params));
		}
		// The private overload stamps the audit fields, validates the row, saves it and fires the
		// listeners. It returns the instance it was given.
		RuleDefinitionEntity newDefinition = this.create(definition);

		definition.setId(newDefinition.getId());

		// Shared across the per-node step and the lines step: each saved node is put here under
		// its code, and lines later look up their target nodes by code in this map.
		Map<String, RuleNodeEntity> nodeCodeMapping = new HashMap<>();

		nodes.stream().forEach((node) -> {
			validateAndSaveRuleNode(definition, node, nodeCodeMapping);
			validateAndSaveRuleNodeParams(definition, node, nodeCodeMapping);
		});

		// Runs only after every node is in the map, so a line may point to any node in the
		// submitted set, whatever order the set iterates in.
		validateAndSaveNexts(nodes, nodeCodeMapping);

		return definition;
	}

	/**
	 * Checks one node against its stored template and saves any type-specific extension row before
	 * saving the node itself. The node is added to the shared map only after its save succeeds.
	 */
	private void validateAndSaveRuleNode(RuleDefinitionEntity ruleDefinition, RuleNodeEntity node,
			Map<String, RuleNodeEntity> nodeCodeMapping) {
		String nodeId = node.getId();
		Validate.isTrue(nodeId == null, "创建规则节点定义时，其id信息不能有值!!");
		node.setId(null);

		String nodeCode = node.getCode();

		RuleTemplateNodeEntity templateNode = node.getTemplateNode();
		Validate.notNull(templateNode, "创建规则节点定义时，其使用的节点模板必须指定");
		String templateNodeId = templateNode.getId();
		Validate.notBlank(templateNodeId, "创建规则节点定义时，其使用的节点模板编号需要指定");

		RuleTemplateNodeEntity exsitTemplateNode = this.ruleTemplateNodeService.findDetailsById(templateNodeId);
		Validate.notNull(exsitTemplateNode, "创建规则节点定义时，未发现指定的节点模板信息[%s]", templateNodeId);
		// The referenced template must exist and have nodeStatus 1. Otherwise the whole create or
		// update fails.
		Validate.isTrue(exsitTemplateNode.getNodeStatus() == 1, "创建规则节点定义时，发现至少一个节点模板状态不可用，请检查！！");

		// The duplicate check looks up the node code alone, with no definition scope, so a code
		// already stored under any definition is rejected.
		RuleNodeEntity exsitRuleNode = this.ruleNodeService.findByCode(nodeCode);
		Validate.isTrue(exsitRuleNode == null, "创建规则节点定义时，发现重复的节点定义code，请检查!!");

		Integer type = node.getType();
		Validate.notNull(type, "创建规则节点定义时，节点类型必须填写");
		// The node type must equal the template's type. For type 2 the sourceType must also equal
		// the template's sourceType.
		Validate.isTrue(type == exsitTemplateNode.getType(),
				"创建规则定义时，发现至少一个节点定义的类型和对应的模板节点中的不一致");
		// Types 3, 6, 8 and 10 need their extension object (ruleLockExt, ruleAggregationExt or
		// ruleTimerExt), which is created through its own service. Types 9, 10 and 11 need
		// extType. Other types need nothing extra.
		if (type == 2) {
			Integer sourceType = node.getSourceType();
			Validate.notNull(sourceType, "创建规则节点定义时，节点工作逻辑类型必须填写");
			Validate.isTrue(sourceType == exsitTemplateNode.getSourceType(),
					"创建规则定义时，发现至少一个节点定义的数据源类型和对应的模板节点中的不一致");
		} else if (type == 3) {
			// 锁节点
			RuleLockNodeEntity ruleLockNode = node.getRuleLockExt();
			Validate.notNull(ruleLockNode, "锁节点定义[%s]，没有发现传入的扩展信息ruleLockExt，请检查", nodeCode);
			ruleLockNode = this.ruleLockNodeService.create(ruleLockNode);
		} else if (type == 6) {
			// A/B并行分支节点
			RuleConcurrentAggregationEntity ruleConcurrentAggregation = node.getRuleAggregationExt();
			Validate.notNull(ruleConcurrentAggregation, "A/B并行分支处理节点定义[%s]，没有发现传入的扩展信息ruleAggregationExt ，请检查", nodeCode);
			ruleConcurrentAggregation = this.ruleConcurrentAggregationService.create(ruleConcurrentAggregation);
		} else if (type == 8) {
			// 计时节点
			RuleTimerNodeEntity ruleTimerNode = node.getRuleTimerExt();
			Validate.notNull(ruleTimerNode, "计时节点定义[%s]，没有发现传入的扩展信息ruleTimerExt，请检查", nodeCode);
			// timerCount may be zero but not negative. timeUnit must be 1 to 4: a value of 0 or 5
			// is rejected.
			Validate.isTrue(ruleTimerNode.getTimerCount() >= 0, "暂停的时间数不能为负数，请检查");
			Validate.isTrue((ruleTimerNode.getTimeUnit() > 0 && ruleTimerNode.getTimeUnit() < 5), "暂停的时间单位错误，请检查");
			ruleTimerNode = this.ruleTimerNodeService.create(ruleTimerNode);
		} else if (type == 9) {
			Integer extType = node.getExtType();
			Validate.notNull(extType, "创建业务扩展节点时，节点扩展类型必须填写");
		} else if (type == 10) {
			Integer extType = node.getExtType();
			Validate.notNull(extType, "创建A/B并行扩展节点时，节点扩展类型必须填写");
			RuleConcurrentAggregationEntity ruleConcurrentAggregation = node.getRuleAggregationExt();
			Validate.notNull(ruleConcurrentAggregation, "自定义A/B并行分支处理节点定义[%s]，没有发现传入的扩展信息ruleAggregationExt ，请检查",
					nodeCode);
			ruleConcurrentAggregation = this.ruleConcurrentAggregationService.create(ruleConcurrentAggregation);
		} else if (type == 11) {
			Integer extType = node.getExtType();
			Validate.notNull(extType, "创建条件判定扩展节点时，节点扩展类型必须填写");
		}

		// The node is linked to its definition before saving, so the definition must already have
		// its id.
		node.setDefinition(ruleDefinition);
		this.ruleNodeService.create(node);
		nodeCodeMapping.put(nodeCode, node);
	}

	/**
	 * Checks that the node's bound parameters cover its template's parameters by name, then saves
	 * each bound parameter with its direction set (type 1 for inputs, 2 for outputs).
	 */
	private void validateAndSaveRuleNodeParams(RuleDefinitionEntity ruleDefinition, RuleNodeEntity node,
			Map<String, RuleNodeEntity> nodeCodeMapping) {
		String templateNodeId = node.getTemplateNode().getId();
		RuleTemplateNodeEntity templateNode = this.ruleTemplateNodeService.findDetailsById(templateNodeId);
		Set<RuleTemplateParamsEntity> inputTemplates = templateNode.getInputs();
		Set<RuleTemplateParamsEntity> outputTemplates = templateNode.getOutputs();

		// Missing input or output sets are treated as empty. A template that declares parameters
		// will then fail the coverage check.
		Set<RuleNodeParamsEntity> inputs = node.getInputs() == null ? new HashSet<>() : node.getInputs();
		Set<RuleNodeParamsEntity> outputs = node.getOutputs() == null ? new HashSet<>() : node.getOutputs();

		Set<String> inputTemplateParamNames = inputs.stream().map(RuleNodeParamsEntity::getTemplateParamName)
				.collect(Collectors.toSet());
		Set<String> outputTemplateParamNames = outputs.stream().map(RuleNodeParamsEntity::getTemplateParamName)
				.collect(Collectors.toSet());

		// The check needs every template parameter name to be bound and the bound count to equal
		// the template count. For example, template inputs {a, b} with bindings a, b pass (2 ==
		// 2). Adding a binding c fails because the size is 3, and binding a twice fails because
		// only one name matches. With no template parameters no check runs.
		if (!CollectionUtils.isEmpty(inputTemplates)) {
			long count = inputTemplates.stream().filter((item) -> inputTemplateParamNames.contains(item.getParamName()))
					.count();
			Validate.isTrue((count == inputTemplates.size() && inputs.size() == inputTemplates.size()),
					"至少一个节点模板设定的入参，在节点定义中并没有绑定上下文信息，请检查!!");
		}

		if (!CollectionUtils.isEmpty(outputTemplates)) {
			long count = outputTemplates.stream()
					.filter((item) -> outputTemplateParamNames.contains(item.getParamName())).count();
			Validate.isTrue((count == outputTemplates.size() && outputs.size() == outputTemplates.size()),
					"至少一个节点模板设定的出参，在节点定义中并没有绑定上下文信息，请检查!!");
		}

		// The direction and owning node are set before the field checks, so a failing item has
		// already been changed when the exception is thrown.
		inputs.stream().forEach((inputItem) -> {
			String paramDesc = inputItem.getParamDesc();
			String paramType = inputItem.getParamType();
			String templateParamName = inputItem.getTemplateParamName();
			inputItem.setType(1);
			inputItem.setNode(node);
			Validate.notBlank(paramDesc, "入参数描述信息必须填写!!");
			Validate.notBlank(templateParamName, "入参【实参】-模板参数名信息必须填写!!");
			Validate.notNull(paramType, "入参数类型信息必须填写!!");
			this.ruleNodeParamsService.create(inputItem);
		});

		outputs.stream().forEach((outputItem) -> {
			String paramDesc = outputItem.getParamDesc();
			String paramType = outputItem.getParamType();
			String templateParamName = outputItem.getTemplateParamName();
			outputItem.setType(2);
			outputItem.setNode(node);
			Validate.notBlank(paramDesc, "出参数描述信息必须填写!!");
			Validate.notBlank(templateParamName, "出参【实参】-模板参数名信息必须填写!!");
			Validate.notNull(paramType, "出参数类型信息必须填写!!");
			this.ruleNodeParamsService.create(outputItem);
		});
	}

	/**
	 * Checks each node's count of lineType 1 lines against its type, then saves every submitted
	 * line of any lineType as a fresh entity joining two nodes from the map.
	 */
	private void validateAndSaveNexts(Set<RuleNodeEntity> nodes, Map<String, RuleNodeEntity> nodeCodeMapping) {
		nodes.stream().forEach((node) -> {
			Integer type = node.getType();
			String nodeCode = node.getCode();

			Set<RuleNodeNextsEntity> nexts = node.getNexts() == null ? new HashSet<>() : node.getNexts();
			// Only lineType 1 lines count toward the per-type rules. Lines of other types are
			// still saved below, but they are not counted.
			Set<RuleNodeNextsEntity> normalNexts = nexts.stream().filter((item) -> item.getLineType() == 1)
					.collect(Collectors.toSet());

			RuleNodeEntity fromNode = nodeCodeMapping.get(node.getCode());
			String fromNodeCode = fromNode.getCode();

			// Required lineType 1 line counts by type: 5 needs none, 6 and 10 need at least two, 1
			// and 11 need at least one. Every other type, such as 4 or 2, needs exactly one. For
			// example, a type 6 node with one such line fails.
			switch (type) {
			case 5:
				Validate.isTrue((normalNexts == null || normalNexts.size() == 0),
						"业务编号为[%s]的节点定义,其不能有任何（正常的）后续分支连线，请检查!!", new Object[] { nodeCode });
				break;
			case 6:
				Validate.isTrue((normalNexts.size() >= 2), "业务编号为[%s]的节点定义,其至少有两个（正常的）后续分支连线，请检查!!",
						new Object[] { nodeCode });
				break;
			case 10:
				Validate.isTrue((normalNexts.size() >= 2), "业务编号为[%s]的节点定义,其至少有两个（正常的）后续分支连线，请检查!!",
						new Object[] { nodeCode });
				break;
			case 1:
			case 11:
				Validate.isTrue((normalNexts.size() >= 1), "业务编号为[%s]的节点定义,其至少有一个（正常的）后续分支连线，请检查!!",
						new Object[] { nodeCode });
				break;
			default:
				Validate.isTrue((normalNexts.size() == 1), "业务编号为[%s]的节点定义,其必须有一个（正常的）后续分支连线，请检查!!",
						new Object[] { nodeCode });
				break;
			}

			// Every line, whatever its lineType, is turned into a new entity. The submitted line
			// objects themselves are never saved.
			nexts.stream().forEach((nextItem) -> {
				String conditions = nextItem.getConditions();
				String exceptions = nextItem.getExceptions();
				Integer lineType = nextItem.getLineType();
				// 其中默认排序，执行顺序值为100
				Integer sort = ((nextItem.getSort() == null) ? 100 : nextItem.getSort().intValue());
				String toNodeCode = nextItem.getToNodeCode();
				String bindParam = nextItem.getBindParam();

				// The target must be a node from this same submission. A code that only exists in
				// stored data is not found in the map and fails.
				RuleNodeEntity toNode = nodeCodeMapping.get(toNodeCode);
				Validate.notNull(toNode, "指定的目标定义节点[%s]未被发现，请检查!!", new Object[] { toNodeCode });

				// A from/to code pair may be stored only once. A second line between the same two
				// nodes, even with a different lineType, is rejected.
				RuleNodeNextsEntity exsitNext = this.ruleNodeNextsService.findByFromAndTo(fromNodeCode, toNodeCode);
				Validate.isTrue((exsitNext == null), "指定的连线从[%s]到[%s]已经存在，不能重复连接，请检查!!",
						new Object[] { fromNodeCode, toNodeCode });

				RuleNodeNextsEntity ruleNext = new RuleNodeNextsEntity();
				ruleNext.setConditions(conditions);
				ruleNext.setExceptions(exceptions);
				ruleNext.setFromNode(fromNode);
				ruleNext.setToNode(toNode);
				ruleNext.setLineType(lineType);
				ruleNext.setSort(sort);
				ruleNext.setBindParam(bindParam);
				this.ruleNodeNextsService.create(ruleNext);
			});
		});
	}

	/**
	 * Sets the creator and modifier to the same account and stamps the create and modify times.
	 * The project name is taken from the platform's app name.
	 */
	private RuleDefinitionEntity create(RuleDefinitionEntity ruleDefinitionEntity) {
		String account = this.findCreator();
		ruleDefinitionEntity.setCreateAccount(account);
		ruleDefinitionEntity.setCreateTime(new Date());
		ruleDefinitionEntity.setModifyAccount(account);
		ruleDefinitionEntity.setModifyTime(new Date());
		ruleDefinitionEntity.setProjectName(platformContext.getAppName());
		return createForm(ruleDefinitionEntity);
	}

	/**
	 * Validates, saves, then notifies listeners with onDefinitionModify. During create this
	 * happens before any node of the definition has been saved.
	 */
	private RuleDefinitionEntity createForm(RuleDefinitionEntity ruleDefinitionEntity) {
		// 验证数据合法性
		createValidation(ruleDefinitionEntity);
		// 保存主对象
		ruleDefinitionEntityRepository.save(ruleDefinitionEntity);
		// 保存、创建时的附加操作
		if (ruleDefinitionListeners != null) {
			ruleDefinitionListeners.forEach((item) -> {
				item.onDefinitionModify(ruleDefinitionEntity);
			});
		}
		return ruleDefinitionEntity;
	}

	/**
	 * Builds "/ruleengine/" plus the current day as yyyyMMdd, a slash, and one digit. nextInt(100)
	 * gives 0 to 99 and % 10 keeps the last digit, so a draw of 47 ends the path with 7.
	 */
	private String saveScriptContent() {
		Date nowDate = new Date();
		String folderName = (new SimpleDateFormat("yyyyMMdd")).format(nowDate);
		return StringUtils
				.join(new Serializable[] { "/ruleengine/", folderName, "/", (new Random()).nextInt(100) % 10 });
	}

	/**
	 * The id must be blank, and the audit fields, code, version, desc and both template file
	 * fields must be filled.
	 */
	private void createValidation(RuleDefinitionEntity ruleDefinitionEntity) {
		Validate.notNull(ruleDefinitionEntity, "进行当前操作时，信息对象必须传入!!");
		Validate.isTrue(StringUtils.isBlank(ruleDefinitionEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		ruleDefinitionEntity.setId(null);
		Validate.notBlank(ruleDefinitionEntity.getCreateAccount(), "添加信息时，创建人账号不能为空！");
		Validate.notNull(ruleDefinitionEntity.getCreateTime(), "添加信息时，创建时间不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getModifyAccount(), "添加信息时，更新人账号不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getCode(), "添加信息时，规则定义业务编号不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getCverion(), "添加信息时，规则定义版本不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getDesc(), "添加信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateFilename(), "添加信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateRelativepath(), "添加信息时，前端图形化展示结构描述文件的相对路径不能为空！");
		// Limits are strict: a length of 255 fails the "< 255" test. So the account may be up to
		// 254 characters, code and version up to 127, desc up to 511, and the file name and path
		// up to 255.
		Validate.isTrue((ruleDefinitionEntity.getCreateAccount() == null
				|| ruleDefinitionEntity.getCreateAccount().length() < 255), "创建人账号,在进行添加时填入值超过了限定长度(255)，请检查!");

		Validate.isTrue((ruleDefinitionEntity.getModifyAccount() == null
				|| ruleDefinitionEntity.getModifyAccount().length() < 255), "更新人账号,在进行添加时填入值超过了限定长度(255)，请检查!");

		Validate.isTrue((ruleDefinitionEntity.getCode() == null || ruleDefinitionEntity.getCode().length() < 128),
				"规则定义业务编号,在进行添加时填入值超过了限定长度(128)，请检查!");

		Validate.isTrue((ruleDefinitionEntity.getCverion() == null || ruleDefinitionEntity.getCverion().length() < 128),
				"规则定义版本,在进行添加时填入值超过了限定长度(128)，请检查!");

		Validate.isTrue((ruleDefinitionEntity.getDesc() == null || ruleDefinitionEntity.getDesc().length() < 512),
				"规则定义用途说明,在进行添加时填入值超过了限定长度(512)，请检查!");

		Validate.isTrue((ruleDefinitionEntity.getTemplateFilename() == null
				|| ruleDefinitionEntity.getTemplateFilename().length() < 256), "规则定义用途说明,在进行添加时填入值超过了限定长度(256)，请检查!");

		Validate.isTrue(
				(ruleDefinitionEntity.getTemplateRelativepath() == null
						|| ruleDefinitionEntity.getTemplateRelativepath().length() < 256),
				"前端图形化展示结构描述文件的相对路径" + ",在进行添加时填入值超过了限定长度(256)，请检查!");
	}

	/**
	 * Replaces a stored definition's graph: the old node-related rows are deleted and the
	 * submitted nodes are saved fresh under the same definition id. Code and version are not
	 * changed.
	 */
	@Override
	@Transactional
	public RuleDefinitionEntity update(RuleDefinitionEntity definition, JSONObject layoutContent,
			Map<String, Object> params) {
		Validate.notNull(definition, "修改规则定义时，定义信息必须传入");
		Validate.notNull(layoutContent, "规则定义结构内容必须传入!!");

		byte[] fileContent;
		try {
			fileContent = layoutContent.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e);
		}

		Validate.isTrue(fileContent != null && fileContent.length > 0, "修改规则定义时，页面布局文件必须传入");

		String desc = definition.getDesc();
		String definitionId = definition.getId();

		Validate.notBlank(definitionId, "修改规则定义时，其id信息必须传入!!");
		Validate.notBlank(desc, "修改规则定义时，其desc描述信息不能没有值!!");

		// The definition must already exist under the given id. Unlike create, there is no check
		// that the code and version are still free.
		RuleDefinitionEntity exsitRuleDefinition = this.findById(definitionId);
		Validate.notNull(exsitRuleDefinition, "修改规则定义时，指定的规则定义未找到[%s]，请重新设定", definitionId);

		Set<RuleNodeEntity> nodes = definition.getNodes();
		// The same start and end count rules as create apply to the new graph.
		long startNodeCount = nodes.stream().filter((item) -> item.getType() == 4).count();
		long endNodeCount = nodes.stream().filter((item) -> item.getType() == 5).count();
		Validate.isTrue(startNodeCount == 1L, "规则定义中必须有且只有一个开始节点，请检查!!");
		Validate.isTrue(endNodeCount >= 1L, "规则定义中必须至少有一个结束节点，请检查!!");

		// Collects the ids of every node stored under the definition. Each dependent row set is
		// removed by those ids before the node rows themselves.
		Set<RuleNodeEntity> ruleNodes = ruleNodeService.findDetailsByDefinition(definitionId);
		if (!CollectionUtils.isEmpty(ruleNodes)) {
			Set<String> ruleNodeIds = ruleNodes.stream().map(UuidEntity::getId).collect(Collectors.toSet());
			this.ruleLockNodeService.deleteByIds(ruleNodeIds.toArray(new String[0]));
			this.ruleConcurrentAggregationService.deleteByIds(ruleNodeIds.toArray(new String[0]));
			this.ruleTimerNodeService.deleteByIds(ruleNodeIds.toArray(new String[0]));
			this.ruleNodeParamsService.deleteByRuleNodes(ruleNodeIds.toArray(new String[0]));
			this.ruleNodeNextsService.deleteByFromNodes(ruleNodeIds.toArray(new String[0]));
			// Node rows are deleted last, after the lock, aggregation, timer, parameter and
			// outgoing line rows keyed by the same ids.
			this.ruleNodeService.deleteByIds(ruleNodeIds.toArray(new String[0]));
		}

		String relativePath = saveScriptContent();

		// The name comes from the stored code and version, not the submitted ones, so it stays
		// stable. The folder is drawn again on every update.
		String fileName = StringUtils
				.join(new String[] { exsitRuleDefinition.getCode(), "_", exsitRuleDefinition.getCverion(), ".txt" });
		this.venusFileService.saveFile(relativePath, fileName, fileName, fileContent);

		definition.setTemplateFilename(fileName);
		definition.setTemplateRelativepath(relativePath);
		// 处理扩展参数
		if (params != null && !params.isEmpty()) {
			definition.setExtParams(JsonUtils.obj2JsonString(params));
		}
		// Goes through updateForm, which copies only selected fields onto the stored row.
		this.update(definition);

		Map<String, RuleNodeEntity> nodeCodeMapping = new HashMap<>();

		// Ids on each node, its parameters, lines and extension objects are cleared so the
		// create-time "id must be null" checks pass and every row is inserted again.
		nodes.stream().forEach((node) -> {
			node.setId(null);
			if (node.getInputs() != null) {
				node.getInputs().stream().forEach(item -> item.setId(null));
			}
			if (node.getOutputs() != null) {
				node.getOutputs().stream().forEach(item -> item.setId(null));
			}
			if (node.getNexts() != null) {
				node.getNexts().stream().forEach(item -> item.setId(null));
			}
			if (node.getRuleAggregationExt() != null) {
				node.getRuleAggregationExt().setId(null);
			}
			if (node.getRuleLockExt() != null) {
				node.getRuleLockExt().setId(null);
			}
			if (node.getRuleTimerExt() != null) {
				node.getRuleTimerExt().setId(null);
			}

			validateAndSaveRuleNode(definition, node, nodeCodeMapping);
			validateAndSaveRuleNodeParams(definition, node, nodeCodeMapping);
		});

		// As in create, lines are saved only after all nodes are mapped.
		validateAndSaveNexts(nodes, nodeCodeMapping);
		// 保存、创建时的附加操作
		if (ruleDefinitionListeners != null) {
			// Listeners are notified here once, after the nodes and lines are rebuilt. updateForm
			// itself does not notify them.
			ruleDefinitionListeners.forEach((item) -> {
				item.onDefinitionModify(definition);
			});
		}
		return definition;
	}

	/**
	 * Stamps the modifier from findModifyor and the current time before copying the fields onto
	 * the stored row.
	 */
	private RuleDefinitionEntity update(RuleDefinitionEntity ruleDefinitionEntity) {
		String account = this.findModifyor();
		ruleDefinitionEntity.setModifyAccount(account);
		ruleDefinitionEntity.setModifyTime(new Date());
		return updateForm(ruleDefinitionEntity);
	}

	/**
	 * Only the modifier, time, desc, file location, return param and any given extension params
	 * are copied onto the stored row. Code, version and creation fields keep their stored values.
	 */
	private RuleDefinitionEntity updateForm(RuleDefinitionEntity ruleDefinitionEntity) {
		// 验证数据合法性
		updateValidation(ruleDefinitionEntity);

		// The stored row is reloaded and changed, while the submitted entity is only a source of
		// values. The result is saved with saveAndFlush, which writes it to the database at once.
		String currentId = ruleDefinitionEntity.getId();
		Optional<RuleDefinitionEntity> optionalCurrent = ruleDefinitionEntityRepository.findById(currentId);
		RuleDefinitionEntity currentRuleDefinitionEntity = optionalCurrent.orElse(null);

		Validate.notNull(currentRuleDefinitionEntity, "未发现指定的原始模型对象信");

		// 设计变更后的数据内容
		currentRuleDefinitionEntity.setModifyAccount(ruleDefinitionEntity.getModifyAccount());
		currentRuleDefinitionEntity.setModifyTime(ruleDefinitionEntity.getModifyTime());
		currentRuleDefinitionEntity.setDesc(ruleDefinitionEntity.getDesc());
		currentRuleDefinitionEntity.setTemplateFilename(ruleDefinitionEntity.getTemplateFilename());
		currentRuleDefinitionEntity.setTemplateRelativepath(ruleDefinitionEntity.getTemplateRelativepath());
		currentRuleDefinitionEntity.setReturnParam(ruleDefinitionEntity.getReturnParam());
		if (ruleDefinitionEntity.getExtParams() != null) {
			currentRuleDefinitionEntity.setExtParams(ruleDefinitionEntity.getExtParams());
		}
		// 保存主对象
		ruleDefinitionEntityRepository.saveAndFlush(currentRuleDefinitionEntity);
		return currentRuleDefinitionEntity;
	}

	/**
	 * Code and version are not checked because updateForm never copies them. The same strict
	 * length limits as create apply to the fields that are copied.
	 */
	private void updateValidation(RuleDefinitionEntity ruleDefinitionEntity) {
		Validate.isTrue(!StringUtils.isBlank(ruleDefinitionEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notBlank(ruleDefinitionEntity.getModifyAccount(), "修改信息时，更新人账号不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getDesc(), "修改信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateFilename(), "修改信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateRelativepath(), "修改信息时，前端图形化展示结构描述文件的相对路径不能为空！");
		Validate.isTrue((ruleDefinitionEntity.getModifyAccount() == null
				|| ruleDefinitionEntity.getModifyAccount().length() < 255), "更新人账号,在进行修改时填入值超过了限定长度(255)，请检查!");

		Validate.isTrue(
				(ruleDefinitionEntity.getDesc() == null || ruleDefinitionEntity.getDesc().length() < 512),
				"规则定义用途说明,在进行修改时填入值超过了限定长度(512)，请检查!");
		Validate.isTrue((ruleDefinitionEntity.getTemplateFilename() == null
				|| ruleDefinitionEntity.getTemplateFilename().length() < 256), "规则定义用途说明,在进行修改时填入值超过了限定长度(256)，请检查!");

		Validate.isTrue(
				(ruleDefinitionEntity.getTemplateRelativepath() == null
						|| ruleDefinitionEntity.getTemplateRelativepath().length() < 256),
				"前端图形化展示结构描述文件的相对路径" + ",在进行修改时填入值超过了限定长度(256)，请检查!");
	}

	/**
	 * Deletes the definition row if it exists. Blank ids are rejected.
	 */
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

		RuleDefinitionEntity current = this.findById(id);
		if (current != null) {
			ruleDefinitionEntityRepository.delete(current);
		}

		// 删除时的附加操作
		if (ruleDefinitionListeners != null) {
			// Listeners are notified even when no row was found, and then receive null.
			ruleDefinitionListeners.forEach((item) -> {
				item.onDefinitionDelete(current);
			});
		}
	}

	@Override
	public RuleDefinitionEntity findDetailsById(String id) {
		// A blank id returns null without querying.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return ruleDefinitionEntityRepository.findDetailsById(id);
	}

	@Override
	public RuleDefinitionEntity findDetailsByCodeAndVersion(String code, String cversion) {
		// If either key is blank the method returns null without querying.
		if (StringUtils.isBlank(code) || StringUtils.isBlank(cversion)) {
			return null;
		}
		return ruleDefinitionEntityRepository.findDetailsByCodeAndVersion(code, cversion);
	}

	@Override
	public RuleDefinitionEntity findByCodeAndVersion(String code, String cversion) {
		// This null return for blank keys is what lets create treat a blank code or version as
		// "not yet used".
		if (StringUtils.isBlank(code) || StringUtils.isBlank(cversion)) {
			return null;
		}
		return ruleDefinitionEntityRepository.findByCodeAndVersion(code, cversion);
	}

	@Override
	public RuleDefinitionEntity findById(String id) {
		// A blank id returns null. Otherwise the repository's Optional is unwrapped to the entity
		// or null.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<RuleDefinitionEntity> optional = ruleDefinitionEntityRepository.findById(id);
		return optional.orElse(null);
	}

	@Override
	public Page<RuleDefinitionEntity> findByConditions(Pageable pageable, String code, String desc) {
		// A null pageable defaults to the first page with 50 rows.
		if (pageable == null) {
			pageable = PageRequest.of(0, 50);
		}
		return ruleDefinitionEntityRepository.findByConditions(pageable, code, desc);
	}

	@Override
	public List<RuleDefinitionEntity> findAll() {
		// Sort.by defaults to ascending, so the oldest definitions come first.
		return ruleDefinitionEntityRepository.findAll(Sort.by("createTime"));
	}

	@Override
	public String findContentByCodeAndVersion(String code, String version) {
		// Reads the stored layout file of a definition. It returns null for blank keys, an unknown
		// definition, or a missing or empty file.
		if (StringUtils.isBlank(code) || StringUtils.isBlank(version)) {
			return null;
		}
		RuleDefinitionEntity ruleDefinition = ruleDefinitionEntityRepository.findByCodeAndVersion(code, version);
		if (ruleDefinition == null) {
			return null;
		}
		byte[] content = this.venusFileService.readFileContent(ruleDefinition.getTemplateRelativepath(),
				ruleDefinition.getTemplateFilename());
		if (content == null || content.length == 0) {
			return null;
		} else {
			// Decodes with UTF-8, the same charset create used when writing.
			return new String(content, StandardCharsets.UTF_8);
		}

	}

	/**
	 * Saves the given definition and graph as a new row under newVersion by running the full
	 * create. The stored row for the old version is left as it is.
	 */
	@Override
	@Transactional
	public RuleDefinitionEntity updateVersion(RuleDefinitionEntity definition, String newVersion,
			JSONObject layoutContent) {
		Validate.notNull(definition, "规则定义为空，请检查！");
		Validate.notBlank(definition.getCode(), "规则定义编号为空，请检查！");
		Validate.notBlank(definition.getCverion(), "规则定义版本为空，请检查！");
		Validate.notBlank(newVersion, "规则定义升级版本号为空，请检查！");
		// The new version must differ from the current one, and a definition with the current code
		// and version must already exist.
		Validate.isTrue(!definition.getCverion().equals(newVersion), "升级版本号与原版本号相同，请检查！");

		RuleDefinitionEntity ruleDefinitionEntity = this.ruleDefinitionEntityRepository
				.findByCodeAndVersion(definition.getCode(), definition.getCverion());
		Validate.notNull(ruleDefinitionEntity, "原升级规则定义为空，请检查！");

		// The id is cleared so create's "id must be null" check passes. Node, parameter and line
		// ids are not cleared here, so they must already be null.
		definition.setId(null);
		definition.setCverion(newVersion);
		// Extension params are copied from the stored row. Null params are passed to create, so
		// this value is kept and not replaced.
		definition.setExtParams(ruleDefinitionEntity.getExtParams());
		return this.create(definition, layoutContent, null);
	}
}
