/*
 * Stores and maintains rule-template nodes, together with their processor sources and input/output
 * parameters, and binds those nodes to template groups. On create, the node is validated first:
 * field lengths, a unique code, distinct parameter names, and a processor class that must
 * implement the interface matching its type. Next the source record is saved, then the node
 * itself, and last its parameters, each linked back to the saved node. Update rewrites a fixed set
 * of node fields, updates each source the stored node already has, and replaces all parameters.
 * Group binding checks every requested node before changing any of them.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;
import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;
import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;
import com.torvevio.platform.mars.entity.RuleTemplateGroupEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.repository.RuleTemplateNodeEntityRepository;
import com.torvevio.platform.mars.service.RuleSourceAggregateDataViewEntityService;
import com.torvevio.platform.mars.service.RuleSourceScriptEntityService;
import com.torvevio.platform.mars.service.RuleSourceServicableEntityService;
import com.torvevio.platform.mars.service.RuleTemplateGroupEntityService;
import com.torvevio.platform.mars.service.RuleTemplateNodeEntityService;
import com.torvevio.platform.mars.service.RuleTemplateNodeService;
import com.torvevio.platform.mars.service.RuleTemplateParamsEntityService;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * service 接口实现
 * 
 */
@Service("RuleTemplateNodeEntityServiceImpl")
public class RuleTemplateNodeEntityServiceImpl extends AbstractMarsSaveableService implements RuleTemplateNodeEntityService, RuleTemplateNodeService {

    /**
     * Repository for the node entities; every node read and write in this service goes through it.
     */
    @Autowired
    private RuleTemplateNodeEntityRepository ruleTemplateNodeEntityRepository;
    @Autowired
    private RuleTemplateGroupEntityService ruleTemplateGroupEntityService;
    @Autowired
    private RuleTemplateParamsEntityService ruleTemplateParamsEntityService;
    @Autowired
    private RuleSourceServicableEntityService ruleSourceServicableService;
    @Autowired
    private RuleSourceAggregateDataViewEntityService ruleSourceAggregateDataViewService;
    @Autowired
    private RuleSourceScriptEntityService ruleSourceScriptService;
    @Autowired
    private ScriptService scriptService;
    /**
     * Used only for its class loader, so processor class names can be resolved and checked against
     * the rule interfaces.
     */
    @Autowired
    private ApplicationContext applicationContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleTemplateNodeEntityServiceImpl.class);

    /**
     * The five interface names are kept as strings and loaded at validation time, so this class
     * needs no compile-time reference to them; a type's processor must be assignable to the
     * matching interface.
     */
    private static final String STARTER_RULEABLE_INTERFACE = "com.torvevio.platform.mars.policy.process.rule.starter.StarterRuleable";

    private static final String PROCESS_RULEABLE_INTERFACE = "com.torvevio.platform.mars.policy.process.rule.logic.LogicRuleable";

    private static final String MUTEX_RULEABLE_INTERFACE = "com.torvevio.platform.mars.policy.process.rule.mutex.MutexLockRuleable";

    private static final String END_RULEABLE_INTERFACE = "com.torvevio.platform.mars.policy.process.rule.end.EndRuleable";

    private static final String CONDITION_RULEABLE_INTERFACE = "com.torvevio.platform.mars.policy.process.rule.conditions.ConditionRuleable";

    @Override
    @Transactional
    public RuleTemplateNodeEntity create(RuleTemplateNodeEntity ruleTemplateNodeEntity) {
        // Both the creator and the modifier fields start as the current account, so the non-blank
        // checks in createValidation pass for the audit fields.
        String account = this.findCreator();
        ruleTemplateNodeEntity.setCreateAccount(account);
        ruleTemplateNodeEntity.setCreateTime(new Date());
        ruleTemplateNodeEntity.setModifyAccount(account);
        ruleTemplateNodeEntity.setModifyTime(new Date());
        // A new node always starts enabled (1); bindTemplateGroup accepts only nodes in this
        // status.
        ruleTemplateNodeEntity.setNodeStatus(1);
        return this.createForm(ruleTemplateNodeEntity);
    }

    @Override
    @Transactional
    public RuleTemplateNodeEntity createForm(RuleTemplateNodeEntity ruleTemplateNode) {
        // Validation has to run before createValidationSource, because that method unboxes
        // getType(), and createValidation has already rejected a null type.
        this.createValidation(ruleTemplateNode);
        // Source records are saved before the node, so the node's save can point at the source
        // that was just persisted.
        this.createValidationSource(ruleTemplateNode);
        ruleTemplateNode.setProjectName(ApplicationContextUtils.getProjectName());
        // The node must be flushed before the parameters are created, because each parameter
        // references this node as its template node.
        ruleTemplateNodeEntityRepository.saveAndFlush(ruleTemplateNode);
        Set<RuleTemplateParamsEntity> intpus = ruleTemplateNode.getInputs();
        Set<RuleTemplateParamsEntity> outpus = ruleTemplateNode.getOutputs();
        this.createValidationParams(ruleTemplateNode, intpus, outpus);
        return ruleTemplateNode;
    }

    /**
     * Loads the processor class and all five rule interfaces through the application class loader.
     * It then checks that the processor implements the interface its type requires: 1 condition, 2
     * logic, 3 mutex lock, 4 starter, 5 end. Any other type value passes without a check.
     */
    private void validateNodeType(String ruleableClassValue, Integer type) {
        ClassLoader classLoader = applicationContext.getClassLoader();
        Class<?> ruleableClass = null;
        Class<?> starterRuleableInterface = null;
        Class<?> processRuleableInterface = null;
        Class<?> mutexRuleableInterface = null;
        Class<?> endRuleableInterface = null;
        Class<?> conditionRuleableInterface = null;
        try {
            ruleableClass = classLoader.loadClass(ruleableClassValue);
            starterRuleableInterface = classLoader.loadClass(RuleTemplateNodeEntityServiceImpl.STARTER_RULEABLE_INTERFACE);
            processRuleableInterface = classLoader.loadClass(RuleTemplateNodeEntityServiceImpl.PROCESS_RULEABLE_INTERFACE);
            mutexRuleableInterface = classLoader.loadClass(RuleTemplateNodeEntityServiceImpl.MUTEX_RULEABLE_INTERFACE);
            endRuleableInterface = classLoader.loadClass(RuleTemplateNodeEntityServiceImpl.END_RULEABLE_INTERFACE);
            conditionRuleableInterface = classLoader.loadClass(RuleTemplateNodeEntityServiceImpl.CONDITION_RULEABLE_INTERFACE);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        switch (type) {
        case 1:
            Validate.isTrue(conditionRuleableInterface.isAssignableFrom(ruleableClass), "判定组件所使用的处理器必须实现ConditionRuleable接口，请重新选择或者自行实现!!");
            break;
        case 2:
            Validate.isTrue(processRuleableInterface.isAssignableFrom(ruleableClass), "逻辑组件所使用的处理器必须实现LogicRuleable接口，请重新选择或者自行实现!!");
            break;
        case 3:
            Validate.isTrue(mutexRuleableInterface.isAssignableFrom(ruleableClass), "锁组件所使用的处理器必须实现MutexLockRuleable接口，请重新选择或者自行实现!!");
            break;
        case 4:
            Validate.isTrue(starterRuleableInterface.isAssignableFrom(ruleableClass), "开始组件所使用的处理器必须实现StarterRuleable接口，请重新选择或者自行实现!!");
            break;
        case 5:
            Validate.isTrue(endRuleableInterface.isAssignableFrom(ruleableClass), "结束组件所使用的处理器必须实现EndRuleable接口，请重新选择或者自行实现!!");
            break;
        // Unlisted type codes fall through here with no interface check.
        default:
        }
    }

    /**
     * Checks a node before insertion; any failure throws and stops the create before anything is
     * saved.
     */
    private void createValidation(RuleTemplateNodeEntity ruleTemplateNode) {
        Validate.notNull(ruleTemplateNode, "进行当前操作时，信息对象必须传入!!");
        // A create must not carry a primary key; the key is also set to null so the persistence
        // layer generates it.
        Validate.isTrue(StringUtils.isBlank(ruleTemplateNode.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        ruleTemplateNode.setId(null);
        Validate.notBlank(ruleTemplateNode.getCreateAccount(), "添加信息时，创建人账号不能为空！");
        Validate.notNull(ruleTemplateNode.getCreateTime(), "添加信息时，创建时间不能为空！");
        Validate.notBlank(ruleTemplateNode.getModifyAccount(), "添加信息时，更新人账号不能为空！");
        Validate.notBlank(ruleTemplateNode.getCode(), "添加信息时，节点模板业务编号不能为空！");
        Validate.notBlank(ruleTemplateNode.getName(), "添加信息时，节点模板业务名称（中文）不能为空！");
        Validate.notNull(ruleTemplateNode.getNodeStatus(), "添加信息时，节点可用状态不能为空！");
        Integer type = ruleTemplateNode.getType();
        Validate.notNull(type, "添加信息时，节点模板类型不能为空！");
        String ruleableClassValue = ruleTemplateNode.getRuleableClass();
        Validate.notBlank(ruleableClassValue, "添加信息时，运行时规则处理器完整类名不能为空！");

        // The length limits are strict "less than" checks, so a 255-character account is rejected
        // and a 254-character one passes. The same rule applies to code and name (limit 128) and
        // to the class name (limit 256).
        Validate.isTrue(ruleTemplateNode.getCreateAccount() == null || ruleTemplateNode.getCreateAccount().length() < 255, "创建人账号,在进行添加时填入值超过了限定长度(255)，请检查!");
        Validate.isTrue(ruleTemplateNode.getModifyAccount() == null || ruleTemplateNode.getModifyAccount().length() < 255, "更新人账号,在进行添加时填入值超过了限定长度(255)，请检查!");
        Validate.isTrue(ruleTemplateNode.getCode() == null || ruleTemplateNode.getCode().length() < 128, "节点模板业务编号,在进行添加时填入值超过了限定长度(128)，请检查!");
        Validate.isTrue(ruleTemplateNode.getName() == null || ruleTemplateNode.getName().length() < 128, "节点模板业务名称（中文）,在进行添加时填入值超过了限定长度(128)，请检查!");
        Validate.isTrue(ruleableClassValue == null || ruleableClassValue.length() < 256, "运行时规则处理器完整类名,在进行添加时填入值超过了限定长度(256)，请检查!");

        // Codes must be unique across nodes; any existing node with the same code rejects the
        // create.
        RuleTemplateNodeEntity currentRuleTemplateNodeEntity = this.findByCode(ruleTemplateNode.getCode());
        // 判断节点模板编号是否已存在
        Validate.isTrue(currentRuleTemplateNodeEntity == null, "节点模板业务编号已存在,请检查");

        // Type and class name have already been checked for null or blank, so only class loading
        // or the interface match can fail here.
        this.validateNodeType(ruleableClassValue, type);

        Set<RuleTemplateParamsEntity> intpus = ruleTemplateNode.getInputs();
        if (!CollectionUtils.isEmpty(intpus)) {
            // Blank names are dropped before the names are collected into a set, so both
            // duplicates and blank names reduce the set size. For example, inputs named "a", "a"
            // and "b" give a set of 2 against 3 inputs, and the create is rejected.
            Set<String> paramNames = intpus.stream().map(RuleTemplateParamsEntity::getParamName).filter(item -> StringUtils.isNotBlank(item)).collect(Collectors.toSet());
            Validate.isTrue(paramNames.size() == intpus.size(), "在进行节点模板添加时，发现至少一组入参名称重复，或为null。请检查!!");
        }
        Set<RuleTemplateParamsEntity> outtpus = ruleTemplateNode.getOutputs();
        if (!CollectionUtils.isEmpty(outtpus)) {
            Set<String> paramNames = outtpus.stream().map(RuleTemplateParamsEntity::getParamName).filter(item -> StringUtils.isNotBlank(item)).collect(Collectors.toSet());
            Validate.isTrue(paramNames.size() == outtpus.size(), "在进行节点模板添加时，发现至少一组出参名称重复，或为null。请检查!!");
        }

    }

    /**
     * Saves each input as parameter type 1 and each output as type 2. Each one gets a cleared id
     * and is linked to the given node, so every parameter is inserted as a new record. Null or
     * empty sets are skipped.
     */
    private void createValidationParams(RuleTemplateNodeEntity currentTemplateNode, Set<RuleTemplateParamsEntity> intpus, Set<RuleTemplateParamsEntity> outpus) {
        if (!CollectionUtils.isEmpty(intpus)) {
            intpus.stream().forEach(item -> {
                item.setId(null);
                item.setType(1);
                item.setTemplateNode(currentTemplateNode);
                ruleTemplateParamsEntityService.create(item);
            });
        }
        if (!CollectionUtils.isEmpty(outpus)) {
            outpus.stream().forEach(item -> {
                item.setId(null);
                item.setType(2);
                item.setTemplateNode(currentTemplateNode);
                ruleTemplateParamsEntityService.create(item);
            });
        }
    }

    private void createValidationSource(RuleTemplateNodeEntity node) {
        String nodeCode = node.getCode();
        // This unboxing relies on createValidation having already rejected a null type.
        int type = node.getType();
        Integer sourceType = node.getSourceType();
        // 如果当前节点组件类型不为逻辑组件，则直接忽略
        if (type != 2) {
            return;
        }
        if (sourceType == null) {
            throw new IllegalArgumentException("当节点组件类型为“逻辑组件”（type==2）时，必须为该组件设定处理源");
        }
        // Source types are 1 service, 2 aggregate data view and 3 script. Type 5 needs no source
        // record, and any other value is rejected.
        switch (sourceType) {
        // 发现是服务源
        case 1:
            RuleSourceServicableEntity ruleSourceServicable = node.getSourceServicable();
            Validate.notNull(ruleSourceServicable, "未发现为该节点模板指定的服务源信息");
            // The id is cleared so the service source is always inserted as a new record rather
            // than matched to an existing one.
            ruleSourceServicable.setId(null);
            ruleSourceServicable.setServicableMethod(ruleSourceServicable.getServicableMethod());
            ruleSourceServicableService.create(ruleSourceServicable);
            // Exactly one source field is kept, and the other two are nulled so the node refers to
            // only the source it was created with.
            node.setSourceServicable(ruleSourceServicable);
            node.setSourceAggregateDataView(null);
            node.setSourceScript(null);
            break;
        // 发现是数据视图源
        case 2:
            RuleSourceAggregateDataViewEntity ruleSourceAggregateDataView = node.getSourceAggregateDataView();
            Validate.notNull(ruleSourceAggregateDataView, "在创建编号为[%s]的节点模板时，未发现设定的数据源（数据视图[聚合]），请检查!!", nodeCode);
            String aggregateField = ruleSourceAggregateDataView.getAggregateField();
            Validate.notBlank(aggregateField, "在创建编号为[%s]的节点模板时，未发现指定的数据视图设定的聚合字段，请检查!!", nodeCode);
            Integer aggregateType = ruleSourceAggregateDataView.getAggregateType();
            Validate.notNull(aggregateType, "在创建编号为[%s]的节点模板时，未发现指定的数据视图设定的聚合类型，请检查!!", nodeCode);
            // A missing scale defaults to 0; the other three aggregate fields must all be present.
            Integer scale = ruleSourceAggregateDataView.getScale() == null ? 0 : ruleSourceAggregateDataView.getScale();
            String viewCode = ruleSourceAggregateDataView.getViewCode();
            Validate.notBlank(viewCode, "在创建编号为[%s]的节点模板时，未发现指定的数据视图设定的数据视图编号，请检查!!", nodeCode);
            // The checked values are written back onto the view entity before insertion, and its
            // id is cleared so a new row is created.
            ruleSourceAggregateDataView.setId(null);
            ruleSourceAggregateDataView.setAggregateField(aggregateField);
            ruleSourceAggregateDataView.setAggregateType(aggregateType);
            ruleSourceAggregateDataView.setScale(scale);
            ruleSourceAggregateDataView.setViewCode(viewCode);
            ruleSourceAggregateDataViewService.create(ruleSourceAggregateDataView);
            node.setSourceServicable(null);
            node.setSourceAggregateDataView(ruleSourceAggregateDataView);
            node.setSourceScript(null);
            break;
        // 发现是执行脚本
        case 3:
            RuleSourceScriptEntity ruleSourceScript = node.getSourceScript();
            Validate.notNull(ruleSourceScript, "在创建编号为[%s]的节点模板时，未发现设定的数据源（后端脚本），请检查!!", nodeCode);
            // The script source must point at a script that already exists. Its id is looked up
            // through scriptService, and the create fails if nothing is found.
            ScriptEntity currentScript = ruleSourceScript.getScript();
            Validate.notNull(currentScript, "在创建编号为[%s]的节点模板时，未发现设定的脚本内容，应首先创建/修改脚本内容，请检查!!", nodeCode);
            String scriptId = currentScript.getId();
            ScriptEntity exsitScript = scriptService.findById(scriptId);
            Validate.notNull(exsitScript, "在创建编号为[%s]的节点模板时，未发现设定的脚本内容，应首先创建/修改脚本内容，请检查!!", nodeCode);
            ruleSourceScriptService.create(ruleSourceScript);

            node.setSourceServicable(null);
            node.setSourceAggregateDataView(null);
            node.setSourceScript(ruleSourceScript);
            break;
        // Source type 5 needs no source record, and the source fields are left as they came in.
        case 5:
            break;
        default:
            throw new IllegalArgumentException("发现未知的处理源设定，请检查sourceType的传入值!!");
        }
    }

    @Override
    @Transactional
    public RuleTemplateNodeEntity update(RuleTemplateNodeEntity ruleTemplateNodeEntity) {
        // Only the modifier fields are refreshed here; creator fields are never touched on update.
        String account = this.findModifyor();
        ruleTemplateNodeEntity.setModifyAccount(account);
        ruleTemplateNodeEntity.setModifyTime(new Date());
        return this.updateForm(ruleTemplateNodeEntity);
    }

    @Override
    @Transactional
    public RuleTemplateNodeEntity updateForm(RuleTemplateNodeEntity ruleTemplateNodeEntity) {
        this.updateValidation(ruleTemplateNodeEntity);
        String currentId = ruleTemplateNodeEntity.getId();
        RuleTemplateNodeEntity currentRuleTemplateNodeEntity = ruleTemplateNodeEntityRepository.findDetailsById(currentId);
        // The loaded entity is the stored node with its details; a missing id fails here, after
        // validation has already passed.
        currentRuleTemplateNodeEntity = Validate.notNull(currentRuleTemplateNodeEntity, "未发现指定的原始模型对象信");
        currentRuleTemplateNodeEntity.setModifyAccount(ruleTemplateNodeEntity.getModifyAccount());
        currentRuleTemplateNodeEntity.setModifyTime(ruleTemplateNodeEntity.getModifyTime());
        currentRuleTemplateNodeEntity.setName(ruleTemplateNodeEntity.getName());
        currentRuleTemplateNodeEntity.setNodeStatus(ruleTemplateNodeEntity.getNodeStatus());
        currentRuleTemplateNodeEntity.setRuleableClass(ruleTemplateNodeEntity.getRuleableClass());
        ruleTemplateNodeEntityRepository.saveAndFlush(currentRuleTemplateNodeEntity);

        // 处理数据源信息
        if (currentRuleTemplateNodeEntity.getSourceAggregateDataView() != null) {

            RuleSourceAggregateDataViewEntity newRuleSourceAggregateDataViewEntity = ruleTemplateNodeEntity.getSourceAggregateDataView();
            Validate.notNull(newRuleSourceAggregateDataViewEntity, "修改时（处理器类型不能修改），必须设定数据视图（聚集）的相关信息，请检查!!");
            newRuleSourceAggregateDataViewEntity.setId(currentRuleTemplateNodeEntity.getSourceAggregateDataView().getId());

            ruleSourceAggregateDataViewService.update(newRuleSourceAggregateDataViewEntity);
        }
        if (currentRuleTemplateNodeEntity.getSourceScript() != null) {
            RuleSourceScriptEntity newRuleSourceScriptEntity = ruleTemplateNodeEntity.getSourceScript();
            Validate.notNull(newRuleSourceScriptEntity, "修改时（处理器类型不能修改），必须设定后端脚本（groovy）的相关信息，请检查!!");
            newRuleSourceScriptEntity.setId(currentRuleTemplateNodeEntity.getSourceScript().getId());

            ruleSourceScriptService.update(newRuleSourceScriptEntity);
        }
        if (currentRuleTemplateNodeEntity.getSourceServicable() != null) {
            RuleSourceServicableEntity newRuleSourceServicableEntity = ruleTemplateNodeEntity.getSourceServicable();
            Validate.notNull(newRuleSourceServicableEntity, "修改时（处理器类型不能修改），必须设定服务源的相关信息，请检查!!");
            newRuleSourceServicableEntity.setId(currentRuleTemplateNodeEntity.getSourceServicable().getId());

            ruleSourceServicableService.update(newRuleSourceServicableEntity);
        }

        String templateNodeId = ruleTemplateNodeEntity.getId();
        // Parameters are replaced rather than merged: all existing parameters of the node are
        // deleted, then the incoming inputs and outputs are inserted fresh through
        // createValidationParams.
        ruleTemplateParamsEntityService.deleteByTemplateNode(templateNodeId);
        Set<RuleTemplateParamsEntity> intpus = ruleTemplateNodeEntity.getInputs();
        Set<RuleTemplateParamsEntity> outpus = ruleTemplateNodeEntity.getOutputs();
        this.createValidationParams(ruleTemplateNodeEntity, intpus, outpus);
        // Returns the incoming entity, not the stored one that was saved, so fields not copied
        // above reflect what the caller sent.
        return ruleTemplateNodeEntity;
    }

    private void updateValidation(RuleTemplateNodeEntity ruleTemplateNodeEntity) {
        Validate.isTrue(!StringUtils.isBlank(ruleTemplateNodeEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notBlank(ruleTemplateNodeEntity.getModifyAccount(), "修改信息时，更新人账号不能为空！");
        Validate.notBlank(ruleTemplateNodeEntity.getName(), "修改信息时，节点模板业务名称（中文）不能为空！");
        Validate.notNull(ruleTemplateNodeEntity.getNodeStatus(), "修改信息时，节点可用状态不能为空！");
        Validate.notBlank(ruleTemplateNodeEntity.getRuleableClass(), "修改信息时，运行时规则处理器完整类名不能为空！");

        // The code may stay the same: a match on the node's own id is accepted. A blank code makes
        // findByCode return null, so it also passes.
        RuleTemplateNodeEntity currentForCode = this.findByCode(ruleTemplateNodeEntity.getCode());
        Validate.isTrue(currentForCode == null || StringUtils.equals(currentForCode.getId(), ruleTemplateNodeEntity.getId()), "节点模板业务编号已存在,请检查");

        Validate.isTrue(ruleTemplateNodeEntity.getModifyAccount() == null || ruleTemplateNodeEntity.getModifyAccount().length() < 255, "更新人账号,在进行修改时填入值超过了限定长度(255)，请检查!");
        Validate.isTrue(ruleTemplateNodeEntity.getName() == null || ruleTemplateNodeEntity.getName().length() < 128, "节点模板业务名称（中文）,在进行修改时填入值超过了限定长度(128)，请检查!");
        Validate.isTrue(ruleTemplateNodeEntity.getRuleableClass() == null || ruleTemplateNodeEntity.getRuleableClass().length() < 256, "运行时规则处理器完整类名,在进行修改时填入值超过了限定长度(256)，请检查!");

        Integer type = ruleTemplateNodeEntity.getType();
        Integer sourceType = ruleTemplateNodeEntity.getSourceType();
        // 如果节点类型是处理逻辑节点
        if (type != null && type.intValue() == 2) {
            Validate.notNull(sourceType, "修改信息时，当前节点模板的类型为“逻辑处理节点”，那么处理器类型（sourceType）必须选择");
            if (sourceType.intValue() == 1) {
                Validate.isTrue(ruleTemplateNodeEntity.getSourceServicable() != null, "当处理器类型为“服务源”时，则服务源名称等扩展信息必须填写!!");
            }
            if (sourceType.intValue() == 2) {
                Validate.isTrue(ruleTemplateNodeEntity.getSourceAggregateDataView() != null, "当处理器类型为“数据视图（聚集）”时，则数据视图编号等扩展信息必须填写!!");
            }
            if (sourceType.intValue() == 3) {
                Validate.isTrue(ruleTemplateNodeEntity.getSourceScript() != null, "当处理器类型为“后台脚本”时，则脚本内容等扩展信息必须填写!!");
            }
        }

    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // Deleting an id that no longer exists is a silent no-op; a blank id is rejected.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        RuleTemplateNodeEntity current = this.findById(id);
        if (current != null) {
            ruleTemplateNodeEntityRepository.delete(current);
        }
    }

    @Override
    public long countByTemplateGroup(String templateGroup) {
        // A blank group returns 0 without querying the repository.
        if (StringUtils.isBlank(templateGroup)) {
            return 0;
        }
        return ruleTemplateNodeEntityRepository.countByTemplateGroup(templateGroup);
    }

    @Override
    @Transactional
    public void bindTemplateGroup(String templateGroupId, String[] templateNodeIds) {
        // Binds nodes to a group only if the group exists, every id resolves to a node, and each
        // node is enabled and has the same type as the group. All nodes are checked in the first
        // loop before any is changed in the second, so one bad node means no node is rebound.
        RuleTemplateGroupEntity templateGroup = ruleTemplateGroupEntityService.findById(templateGroupId);
        Validate.notNull(templateGroup, "未找到指定的分组信息，请检查!!");

        Set<RuleTemplateNodeEntity> nodes = this.validateOnMapping(templateNodeIds);
        for (RuleTemplateNodeEntity node : nodes) {
            Validate.isTrue(node.getNodeStatus().intValue() == 1, "在绑定节点模板[%s]时，发现该节点模板已被禁用，不能参与绑定过程", node.getCode());
            Validate.isTrue(templateGroup.getType().intValue() == node.getType().intValue(), "在绑定节点模板[%s]是，发现该节点模板的类型和模板分组的类型不匹配，不能进行绑定!!", node.getCode());
        }
        for (RuleTemplateNodeEntity node : nodes) {
            node.setTemplateGroup(templateGroup);
        }
        ruleTemplateNodeEntityRepository.saveAll(nodes);
    }

    @Override
    @Transactional
    public void rebindTemplateGroup(String templateGroupId, String[] templateNodeIds) {
        // Clears every node from the group, then binds the given nodes; both steps run within this
        // method's transaction, so a failed bind check also undoes the unbind.
        this.unbindAllTemplateGroups(templateGroupId);
        this.bindTemplateGroup(templateGroupId, templateNodeIds);
    }

    @Override
    @Transactional
    public void unbindTemplateGroups(String templateGroupId, String[] templateNodeIds) {
        // Unbinding needs no status or type checks; each listed node just has its group cleared.
        RuleTemplateGroupEntity templateGroup = ruleTemplateGroupEntityService.findById(templateGroupId);
        Validate.notNull(templateGroup, "未找到指定的分组信息，请检查!!");

        Set<RuleTemplateNodeEntity> nodes = this.validateOnMapping(templateNodeIds);
        for (RuleTemplateNodeEntity node : nodes) {
            node.setTemplateGroup(null);
        }
        ruleTemplateNodeEntityRepository.saveAll(nodes);
    }

    @Override
    @Transactional
    public void unbindAllTemplateGroups(String templateGroupId) {
        // Clears the group from all of its nodes in one repository call, after confirming the
        // group exists.
        RuleTemplateGroupEntity templateGroup = ruleTemplateGroupEntityService.findById(templateGroupId);
        Validate.notNull(templateGroup, "在进行解绑操作时，未找到指定的分组信息，请检查!!");

        ruleTemplateNodeEntityRepository.unbindAllTemplateGroups(templateGroupId);
    }

    /**
     * Requires every id to resolve to a node. The result set's size is compared with the array
     * length, so a missing id, or a repeated id that can match only one node, makes the counts
     * differ and the call is rejected.
     */
    private Set<RuleTemplateNodeEntity> validateOnMapping(String[] templateNodeIds) {
        Set<RuleTemplateNodeEntity> nodes = ruleTemplateNodeEntityRepository.findByIds(templateNodeIds);
        Validate.isTrue(!CollectionUtils.isEmpty(nodes) && templateNodeIds.length == nodes.size(), "在进行模板分组和模板节点绑定/重绑定/解绑，发现传入的模板id编号信息为null，或者未全部找到匹配的模板节点信息，请检查");
        return nodes;
    }

    @Override
    public RuleTemplateNodeEntity findDetailsById(String id) {
        // Blank ids return null without a query, here and in findById and findByCode.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return ruleTemplateNodeEntityRepository.findDetailsById(id);
    }

    @Override
    public RuleTemplateNodeEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // An id with no row is turned into null rather than an empty Optional.
        Optional<RuleTemplateNodeEntity> op = ruleTemplateNodeEntityRepository.findById(id);
        return op.orElse(null);
    }

    @Override
    public RuleTemplateNodeEntity findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return ruleTemplateNodeEntityRepository.findByCode(code);
    }

    @Override
    public RuleTemplateNodeEntity findDetailsByCode(String code) {
        // Unlike the other finders, this one uses isEmpty, so a whitespace-only code is still
        // passed to the repository.
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        return ruleTemplateNodeEntityRepository.findDetailsByCode(code);
    }

    @Override
    public Set<RuleTemplateNodeEntity> findByTemplateGroupAndStatus(String templateGroup, Integer nodeStatus) {
        // A blank group returns null, not an empty set, so callers must check for null.
        if (StringUtils.isBlank(templateGroup)) {
            return null;
        }
        // A null status means no status filter: every node in the group is returned.
        if (nodeStatus == null) {
            // 不传状态，查询所有
            return ruleTemplateNodeEntityRepository.findByTemplateGroup(templateGroup);
        } else {
            return ruleTemplateNodeEntityRepository.findByTemplateGroupAndStatus(templateGroup, nodeStatus);
        }
    }

    @Override
    public List<RuleTemplateNodeEntity> findByTemplateGroupAndStatusAndType(String templateGroup, Integer nodeStatus, Integer type) {
        // No blank or null check here, so all three arguments go to the repository as given.
        return ruleTemplateNodeEntityRepository.findByTemplateGroupAndStatusAndType(templateGroup, nodeStatus, type);
    }

    @Override
    public Set<RuleTemplateNodeEntity> findByStatus(Integer status) {
        return ruleTemplateNodeEntityRepository.findByStatus(status);
    }

    @Override
    public RuleTemplateNodeEntity findByExtType(Integer extType, Integer type) {
        // The repository call receives type first and extType second.
        return ruleTemplateNodeEntityRepository.findByExtType(type, extType);
    }

    @Override
    public Page<RuleTemplateNodeEntity> findByConditions(Pageable pageable) {
        return ruleTemplateNodeEntityRepository.findByConditions(pageable);
    }

    @Override
    public Page<RuleTemplateNodeEntity> findByTypesAndStatus(Pageable pageable, Set<Integer> types, Integer status, String code, String name) {
        return ruleTemplateNodeEntityRepository.findByTypesAndStatus(pageable, types, status, code, name);
    }

    @Override
    @Transactional
    public RuleTemplateNodeEntity enable(String id) {
        return this.changeStatus(id, 1);
    }

    @Override
    @Transactional
    public RuleTemplateNodeEntity disable(String id) {
        return this.changeStatus(id, 0);
    }

    /**
     * Shared by enable (1) and disable (0). The node must exist, and the change also stamps the
     * current modifier and time before saving and flushing.
     */
    private RuleTemplateNodeEntity changeStatus(String id, int nodeStatus) {
        RuleTemplateNodeEntity current = this.findById(id);
        Validate.notNull(current, "未发现指定的节点模板信息[%s]，请检查!!", id);
        current.setNodeStatus(nodeStatus);
        current.setModifyAccount(this.findModifyor());
        current.setModifyTime(new Date());
        return ruleTemplateNodeEntityRepository.saveAndFlush(current);
    }
}
