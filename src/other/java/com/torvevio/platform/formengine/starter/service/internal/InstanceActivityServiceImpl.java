/*
 * Creates activity records for form instances, stamps who last changed them and reads them back.
 * The entity-based create checks the instance, the template visibility and the operator, then
 * picks the previous activity: either the one given or the instance's latest. It forbids the
 * "create" visibility once a previous activity exists, links a copy of that activity that carries
 * only its id, creators and times, and saves. The string-based create first returns an existing
 * activity where it can and otherwise builds an entity and passes it to the first create. Read
 * methods return null for a blank id.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.InstanceActivityEntity;
import com.torvevio.platform.formengine.entity.InstanceEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.InstanceActivityRepository;
import com.torvevio.platform.formengine.starter.repository.InstanceRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateVisibilityRepository;
import com.torvevio.platform.formengine.starter.service.InstanceActivityService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.security.Principal;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 
 * 表单活动实例服务实现 
 */
@Service("InstanceActivityServiceImpl")
public class InstanceActivityServiceImpl implements InstanceActivityService {

	@Autowired
	private InstanceActivityRepository instanceActivityRepository;
	/**
	 * Maps the principal's account name to a user; only that user's id is stored, as creator and
	 * modifier.
	 */
	@Autowired
	private UserService userService;
	@Autowired
	private InstanceRepository instanceRepository;
	@Autowired
	private TemplateVisibilityRepository templateVisibilityRepository;
	
	/**
	 * 创建表单活动实例
	 * 
	 * @param instanceActivity
	 * @param principal
	 * @return InstanceActivity {@link InstanceActivityEntity}
	 * <p>instanceActivity中，id必须为null，previousActivity内部只使用id</p>
	 * <p>在创建之前验证前序活动是否存在</p>
	 * <p>如果存在，那么本次活动的visibilityName不能为create</p>
	 */
	@Override
	@Transactional
	public InstanceActivityEntity create(InstanceActivityEntity instanceActivity, Principal principal) {
//		校验新增的表单活动信息
		Validate.notNull(instanceActivity, "创建活动时，必须传入活动信息!!");
		// A supplied id is rejected; a whitespace-only id passes the check and is then cleared, so
		// save always inserts a new record.
		Validate.isTrue(StringUtils.isBlank(instanceActivity.getId()),"创建活动时，活动编号不能传入!!");
		instanceActivity.setId(null);
//		校验当前实例信息
		InstanceEntity currentInstance = instanceActivity.getInstance();
		Validate.notNull(currentInstance, "创建活动时，必须有相关的实例信息，请检查!!");
		String instanceId = currentInstance.getId();
		Validate.notBlank(instanceId, "创建活动时，未发现相关实例的数据编号，请检查!!");
		// The instance is reloaded by id, so the template used later comes from stored data and
		// not from the caller's object.
		InstanceEntity dbInstance = this.instanceRepository.findOne(instanceId);
		Validate.notNull(dbInstance, "未找到指定的表单实例信息，请检查!!");
		TemplateEntity dbTemplate = dbInstance.getTemplate();
		Validate.notNull(dbTemplate, "创建活动时，未在数据库发现指定的模板信息!!");
//		校验模板可见性信息
		TemplateVisibilityEntity templateVisibility = instanceActivity.getTemplateVisibility();
		Validate.notNull(templateVisibility, "创建活动时，指定的模板可见性信息必须传入!!");
		String templateVisibilityId = templateVisibility.getId();
		Validate.notBlank(templateVisibilityId, "创建活动时，指定的模板可见性的编号信息必须传入!!");
		TemplateVisibilityEntity dbTemplateVisibility = this.templateVisibilityRepository.findOne(templateVisibilityId);
		Validate.notNull(dbTemplateVisibility, "创建活动时，指定的模板可见性未在数据库中发现!!");
		String visibilityName = dbTemplateVisibility.getVisibilityName();
		Validate.notBlank(visibilityName, "指定的活动可见性的名称必须有值!!");
		// The visibility loaded by id is matched again by name within the instance's template; if
		// that template has no visibility of that name, creation fails, and the entity from this
		// second lookup is the one stored.
		TemplateVisibilityEntity currentTemplateVisibility = this.templateVisibilityRepository.findByTemplateIdAndVisibilityName(dbTemplate.getId(), visibilityName);
		Validate.notNull(currentTemplateVisibility, "创建活动指定的活动不属于指定的表单模板，请检测!!");
//		校验操作人
		Validate.notNull(principal, "当前操作者信息必须传入");
		String userAccount = principal.getName();
		Validate.notBlank(userAccount, "当前操作者用户信息必须传入");
		UserVo user = this.userService.findByAccount(userAccount);
		Validate.notNull(user, "未发现操作者信息，请检查!!");
//		尝试查找前序活动
		InstanceActivityEntity previousActivity = null;
		if(instanceActivity.getPreviousActivity() == null) {
//			未指定前序活动时，取该实例下创建时间最晚的活动作为前序活动（如果有）
			Object[][] results = this.instanceActivityRepository.findByInstanceIdAndMaxCreateTime(instanceId);
			// With no explicit previous activity, the first column of the first row is taken as
			// the id of the instance's latest activity; an instance with no activities gives no
			// rows, so the new activity becomes the first step.
			if(results != null && results.length > 0) {
				String maxActivityId = results[0][0].toString();
				previousActivity = this.instanceActivityRepository.findOne(maxActivityId);
			}
		}else {
//			前序活动不为空，那么就根据前序活动的id去获取前序活动信息
			String previousInstanceActivityId = instanceActivity.getPreviousActivity().getId();
			Validate.notBlank(previousInstanceActivityId, "指定的前序活动必须指定活动编号信息");
			// Only the id of the given previous activity is read; the full record comes from the
			// repository.
			previousActivity = this.instanceActivityRepository.findOne(previousInstanceActivityId);
			Validate.notNull(previousActivity, "未发现指定的前序活动信息，请检查!!");
		}
//		如果前序活动不为空的，那么就判定是否是后续的流转活动，后续流转活动不能使用create的可见性
		if(previousActivity != null) {
			// Example: adding a "create" activity to an instance that already has one fails here,
			// so "create" can only start an instance.
			Validate.isTrue(!StringUtils.equals(visibilityName, "create"), "当前活动存在前驱活动，不能使用create可见性进行活动创建!!");
		}
//		设置新创建活动的创建人和创建时间,修改人和修改时间
		Date time = new Date();
		// Create and modify times share one timestamp, and both user references are new entities
		// carrying only the operator's id.
		instanceActivity.setCreateTime(time);
		UserEntity creatore = new UserEntity();
		creatore.setId(user.getId());
		instanceActivity.setCreator(creatore);
		UserEntity modifyere = new UserEntity();
		modifyere.setId(user.getId());
		instanceActivity.setModifyer(modifyere);
		instanceActivity.setModifyTime(time);
//		如果前序是空的，那么这个活动是第一步的活动，否则就需要有前序活动编号
		InstanceActivityEntity currentActivity = null;
		// The link is a new entity holding the previous activity's id, creator, modifier and
		// times, not the loaded entity itself.
		if(previousActivity != null) {
			currentActivity = new InstanceActivityEntity();
			currentActivity.setCreateTime(previousActivity.getCreateTime());
			currentActivity.setCreator(previousActivity.getCreator());
			currentActivity.setId(previousActivity.getId());
			currentActivity.setModifyer(previousActivity.getModifyer());
			currentActivity.setModifyTime(previousActivity.getModifyTime());
		}
		instanceActivity.setPreviousActivity(currentActivity);
//		设置活动实例的表单模板，必须是表单实例的模板
		instanceActivity.setTemplate(dbTemplate);
//		设置当前活动实例数据库中的模板可见性信息
		instanceActivity.setTemplateVisibility(currentTemplateVisibility);
//		如果taskCode为空，那么就自动生成新的活动任务编号(以uuid命名)
		if(StringUtils.isBlank(instanceActivity.getTaskCode())) {
			instanceActivity.setTaskCode(UUID.randomUUID().toString());
		}
//		保存至数据库
		this.instanceActivityRepository.save(instanceActivity);
		// The filled-in argument is returned; the result of save is not used.
		return instanceActivity;
	}

	@Override
	@Transactional
	public InstanceActivityEntity create(String taskCode, String instanceId, String visibilityName, Boolean returnCreate, Principal principal) {
		Validate.notBlank(instanceId, "在创建活动时，实例编号名必须传入!!");
//		returnCreate为true时，如果实例下已有首个活动（没有前序活动），直接返回该活动
		if(returnCreate) {
			Set<InstanceActivityEntity> activityEntities = this.instanceActivityRepository.findByInstanceId(instanceId);
			Optional<InstanceActivityEntity> optional = activityEntities.stream().filter(e -> e.getPreviousActivity() == null).findFirst();
			if(optional.isPresent()) {
				return optional.get();
			}
		}
		Validate.notBlank(taskCode, "第三方系统的唯一活动识别号必须传入!!");
//		该taskCode对应的活动已存在时，直接返回已有活动
		InstanceActivityEntity instanceActivity = this.instanceActivityRepository.findByTaskCode(taskCode);
		if(instanceActivity != null) {
			return instanceActivity;
		}
		Validate.notBlank(visibilityName, "在创建活动时，可见性名必须传入!!");
		InstanceEntity instance = this.instanceRepository.findById(instanceId);
		Validate.notNull(instance, "在创建活动时，未找到指定的表单实例信息!!");
		TemplateEntity currentTemplate = instance.getTemplate();
		// This overload refuses the "create" visibility, so it can never add an instance's
		// starting activity under that name.
		Validate.isTrue(!StringUtils.equals(visibilityName, "create"), "名为create的可见性不允许独立创建为一个活动实例");
		// The visibility is looked up by name within the instance's template.
		TemplateVisibilityEntity currentTemplateVisibility = this.templateVisibilityRepository.findByTemplateIdAndVisibilityName(currentTemplate.getId(), visibilityName);
		Validate.notNull(currentTemplateVisibility, "在指定的表单实例下未找到指定的可见性信息,请检查");
		InstanceActivityEntity currentActivity = new InstanceActivityEntity();
		currentActivity.setInstance(instance);
		currentActivity.setTemplateVisibility(currentTemplateVisibility);
		currentActivity.setTaskCode(taskCode);
		// The previous activity is left unset, so the entity-based create links the new activity
		// to the instance's latest one.
		return this.create(currentActivity, principal);
	}
	
	/**
	 * 更新表单活动实例
	 * 
	 * @param id
	 * @param principal
	 * @return InstanceActivity {@link InstanceActivityEntity} <p>传入id，返回当前操作的实例</p>
	 *         <p>更新时，只更新操作者以及操作日期</p>
	 */
	@Override
	@Transactional
	public InstanceActivityEntity updateModifyer(String id, Principal principal) {
		Validate.notBlank(id, "修改活动时，活动编号必须传入!!");
		InstanceActivityEntity activity = this.instanceActivityRepository.findOne(id);
		Validate.notNull(activity, "未找到指定的活动信息!!");
//		校验操作人
		Validate.notNull(principal, "当前操作者信息必须传入");
		String userAccount = principal.getName();
		Validate.notBlank(userAccount, "当前操作者用户信息必须传入");
		UserVo user = this.userService.findByAccount(userAccount);
		Validate.notNull(user, "未发现操作者信息，请检查!!");
		UserEntity modifyere = new UserEntity();
		modifyere.setId(user.getId());
		activity.setModifyer(modifyere);
		// Only the modifier and modify time change; creator, links and task code stay as stored.
		activity.setModifyTime(new Date());
		this.instanceActivityRepository.save(activity);
		return activity;
	}

	/**
	 * 根据实例主键获取所有流程活动记录
	 * 
	 * @param instanceId 实例id
	 * @return {@link InstanceActivityEntity}的集合 {@link InstanceActivityEntity} <p>获取当前实例下的所有活动记录</p>
	 */
	@Override
	public Set<InstanceActivityEntity> findDetailsByInstanceId(String instanceId) {
		// A blank id gives null rather than an empty set.
		if (StringUtils.isBlank(instanceId)) {
			return null;
		}
		Set<InstanceActivityEntity> instanceActivities = this.instanceActivityRepository.findDetailsByInstanceId(instanceId);
		if (instanceActivities != null && !instanceActivities.isEmpty()) {
			// Each entity in the returned set has its previous activity swapped for a new entity
			// with only id, creator, modifier and times.
			instanceActivities.stream().forEach(instanceActivityItem->{
				InstanceActivityEntity previous = instanceActivityItem.getPreviousActivity();
				if (previous != null) {
					InstanceActivityEntity currentActivity = new InstanceActivityEntity();
					currentActivity.setCreateTime(previous.getCreateTime());
					currentActivity.setCreator(previous.getCreator());
					currentActivity.setId(previous.getId());
					currentActivity.setModifyer(previous.getModifyer());
					currentActivity.setModifyTime(previous.getModifyTime());
					instanceActivityItem.setPreviousActivity(currentActivity);
				}else {
					instanceActivityItem.setPreviousActivity(null);
				}
			});
		}
		return instanceActivities;
	}
	/**
	 * 根据实例主键获取所有流程活动记录(简单数据)
	 * 
	 * @param instanceId 实例id
	 * @return {@link InstanceActivityEntity}的集合 {@link InstanceActivityEntity} <p>获取当前实例下的所有活动记录</p>
	 */
	@Override
	public Set<InstanceActivityEntity> findByInstanceId(String instanceId) {
		if (StringUtils.isBlank(instanceId)) {
			return null;
		}
		// Unlike findDetailsByInstanceId, previous activities are returned as the repository
		// loaded them.
		return this.instanceActivityRepository.findByInstanceId(instanceId);
	}

	/**
	 *  通过实例活动主键获取实例活动记录
	 * @param id 实例活动主键
	 * @return {@link InstanceActivityEntity}
	 */
	@Override
	public InstanceActivityEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		// Blank ids return null without a query.
		return this.instanceActivityRepository.findDetailsById(id);
	}

	@Override
	public InstanceActivityEntity findById(String id) {
		// No blank check here, unlike findDetailsById; the id goes straight to the repository.
		return instanceActivityRepository.findById(id);
	}

}
