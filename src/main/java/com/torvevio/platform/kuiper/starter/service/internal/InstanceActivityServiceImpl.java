/*
 * Records and looks up activities on form instances, where each activity ties an instance to one
 * of its template's visibilities, an operator, a task code and an optional predecessor activity.
 * The entity-based create checks the instance, visibility and predecessor against the database
 * before saving. The argument-based create either returns an existing activity or builds a minimal
 * one and passes it to the entity-based create. Lookups return an empty set or null for blank keys
 * without querying, and two paths replace a predecessor with a copy that holds only its id and
 * audit fields.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.starter.repository.InstanceActivityRepository;
import com.torvevio.platform.kuiper.starter.repository.InstanceRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityRepository;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("InstanceActivityServiceImpl")
public class InstanceActivityServiceImpl implements InstanceActivityService {
	@Autowired
	private InstanceActivityRepository instanceActivityRepository;
	@Autowired
	private InstanceRepository instanceRepository;
	@Autowired
	private TemplateVisibilityRepository templateVisibilityRepository;
	/**
	 * Supplies the app name that create and updateTemplate write as each activity's project name.
	 */
	@Autowired
	private PlatformContext platformContext;

	@Transactional
	@Override
	public InstanceActivityEntity create(InstanceActivityEntity activity, String account) {
		// Every check runs before the single save, so a failing check (Validate throws
		// NullPointerException or IllegalArgumentException) leaves nothing written.
		Validate.notNull(activity, "创建活动时，必须传入活动信息!!");
		// The id must be blank. Clearing it also turns an empty or whitespace id into null, so
		// save inserts a new record.
		Validate.isTrue(StringUtils.isBlank(activity.getId()), "创建活动时，活动编号不能传入!!");
		activity.setId(null);
		// 第一步：对实例进行判定，实例编号必须有值。并且实例的模板必须有值。
		InstanceEntity currentInstance = activity.getInstance();
		Validate.notNull(currentInstance, "创建活动时，必须有相关的实例信息，请检查!!");
		String instanceId = currentInstance.getId();
		Validate.notBlank(instanceId, "创建活动时，未发现相关实例的数据编号，请检查!!");
		// Only the id of the passed instance is used; the instance is read again so that its
		// template comes from the database, not from the caller's object.
		Optional<InstanceEntity> op = instanceRepository.findById(instanceId);
		InstanceEntity dbInstance = op.orElse(null);
		Validate.notNull(dbInstance, "未找到指定的表单实例信息，请检查!!");

		TemplateEntity dbTemplate = dbInstance.getTemplate();
		Validate.notNull(dbTemplate, "创建活动时，未在数据库发现指定的模板信息!!");

		TemplateVisibilityEntity templateVisibility = activity.getTemplateVisibility();
		Validate.notNull(templateVisibility, "创建活动时，指定的模板可见性信息必须传入!!");
		String templateVisibilityId = templateVisibility.getId();
		Validate.notBlank(templateVisibilityId, "创建活动时，指定的模板可见性的编号信息必须传入!!");
		Optional<TemplateVisibilityEntity> opVisibility = templateVisibilityRepository.findById(templateVisibilityId);
		TemplateVisibilityEntity dbTemplateVisibility = opVisibility.orElse(null);
		Validate.notNull(dbTemplateVisibility, "创建活动时，指定的模板可见性未在数据库中发现!!");

		// The passed visibility only supplies a name. The same name must exist on the instance's
		// own template, or the activity is rejected.
		TemplateVisibilityEntity currentTemplateVisibility = this.templateVisibilityRepository
				.findByTemplateIdAndVisibilityName(dbTemplate.getId(), dbTemplateVisibility.getVisibilityName());
		Validate.notNull(currentTemplateVisibility, "创建活动指定的活动不属于指定的表单模板，请检测!!");

		Validate.notBlank(account, "当前操作者信息必须传入");
		String visibilityName = dbTemplateVisibility.getVisibilityName();
		Validate.notBlank(visibilityName, "指定的活动可见性的名称必须有值!!");

		InstanceActivityEntity previousActivity = null;
		if (activity.getPreviousActivity() == null) {
			// No predecessor was given, so the activity with the latest create time on this
			// instance becomes the predecessor. The first column of the first row is read as that
			// activity's id. With no rows, the activity has no predecessor.
			Object[][] results = this.instanceActivityRepository.findByInstanceIdAndMaxCreateTime(instanceId);
			if (results != null && results.length > 0) {
				String maxActivityId = results[0][0].toString();
				Optional<InstanceActivityEntity> opActivity = this.instanceActivityRepository.findById(maxActivityId);
				// If the id from the query no longer resolves, previousActivity stays null and the
				// activity is saved with no predecessor.
				previousActivity = opActivity.orElse(null);
			}
		} else {
			// Only the id of the caller's predecessor is used; the stored row is read back and
			// used in its place.
			String previousInstanceActivityId = activity.getPreviousActivity().getId();
			Validate.notBlank(previousInstanceActivityId, "指定的前序活动必须指定活动编号信息");
			Optional<InstanceActivityEntity> optional = this.instanceActivityRepository
					.findById(previousInstanceActivityId);
			Validate.isTrue(optional.isPresent(), "未发现指定的前序活动信息，请检查!!");
			previousActivity = optional.get();
		}
		// The "create" visibility is only allowed for the first activity of an instance, meaning
		// one with no predecessor.
		if (previousActivity != null) {
			Validate.isTrue(!StringUtils.equals(visibilityName, "create"), "当前活动存在前驱活动，不能使用create可见性进行活动创建!!");
		}
		// Create and modify fields share one timestamp, and both are set to the operator.
		Date time = new Date();
		activity.setCreateTime(time);
		activity.setCreator(account);
		activity.setModifyer(account);
		activity.setModifyTime(time);
		InstanceActivityEntity currentActivity = null;
		// The stored predecessor is a new object holding only the id and the creation and
		// modification fields of the found activity. Other fields of the predecessor are not
		// carried over.
		if (previousActivity != null) {
			currentActivity = new InstanceActivityEntity();
			currentActivity.setCreateTime(previousActivity.getCreateTime());
			currentActivity.setCreator(previousActivity.getCreator());
			currentActivity.setId(previousActivity.getId());
			currentActivity.setModifyer(previousActivity.getModifyer());
			currentActivity.setModifyTime(previousActivity.getModifyTime());
		}
		activity.setPreviousActivity(currentActivity);
		activity.setTemplate(dbTemplate);
		activity.setTemplateVisibility(currentTemplateVisibility);
		// A blank task code gets a random UUID, so every saved activity has a task code.
		if (StringUtils.isBlank(activity.getTaskCode())) {
			activity.setTaskCode(UUID.randomUUID().toString());
		}
		// The project name is always overwritten with the app name, whatever the caller set.
		activity.setProjectName(this.platformContext.getAppName());
		this.instanceActivityRepository.save(activity);
		// The caller's own object is returned, not the value returned by save.
		return activity;
	}

	@Transactional
	@Override
	public InstanceActivityEntity create(String taskCode, String instanceId, String visibilityName, String account) {
		// A "create" activity is never made here. It returns an existing one for the instance, or
		// null when the instance id is blank or none exists. With several matches, any one of them
		// may be returned.
		if ("create".equals(visibilityName)) {
			if (StringUtils.isBlank(instanceId)) {
				return null;
			}
			Set<InstanceActivityEntity> activities = this.instanceActivityRepository
					.findDetailsByInstanceIdAndVisibility(instanceId, visibilityName);
			if (CollectionUtils.isEmpty(activities)) {
				return null;
			}
			return activities.iterator().next();
		} else {
			// This is idempotent by task code. An existing activity with this code is returned as
			// is, without checking that its instance or visibility match the arguments.
			Validate.notBlank(taskCode, "第三方系统的唯一活动识别号必须传入!!");
			InstanceActivityEntity instanceActivity = this.instanceActivityRepository
					.findDetailsByTaskCode(taskCode);
			if (instanceActivity != null) {
				return instanceActivity;
			}
			// These checks are reached only when no activity already has this task code.
			Validate.notBlank(instanceId, "在创建活动时，实例编号名必须传入!!");
			Validate.notBlank(visibilityName, "在创建活动时，可见性名必须传入!!");

			Optional<InstanceEntity> op = instanceRepository.findById(instanceId);
			InstanceEntity instance = op.orElse(null);
			Validate.notNull(instance, "在创建活动时，未找到指定的表单实例信息!!");

			TemplateEntity currentTemplate = instance.getTemplate();
			Validate.isTrue(!StringUtils.equals(visibilityName, "create"), "名为create的可见性不允许独立创建为一个活动实例");
			
			// The visibility must exist on the instance's own template. No predecessor is set on
			// the new activity, so the entity-based create picks the instance's latest activity as
			// its predecessor.
			TemplateVisibilityEntity currentTemplateVisibility = this.templateVisibilityRepository
					.findByTemplateIdAndVisibilityName(currentTemplate.getId(), visibilityName);
			Validate.notNull(currentTemplateVisibility, "在指定的表单实例下未找到指定的可见性信息,请检查");

			InstanceActivityEntity currentActivity = new InstanceActivityEntity();
			currentActivity.setInstance(instance);
			currentActivity.setTemplateVisibility(currentTemplateVisibility);
			currentActivity.setTaskCode(taskCode);
			// The new object has no id, so it passes the blank-id check in the entity-based
			// create, which then does the full validation and the save.
			return create(currentActivity, account);
		}
	}

	@Transactional
	@Override
	public InstanceActivityEntity updateModifyer(String activityId, String account) {
		// Only the modifier and modify time change; the creator, create time and all other fields
		// keep their stored values.
		Validate.notBlank(activityId, "修改活动时，活动编号必须传入!!");
		Optional<InstanceActivityEntity> op = this.instanceActivityRepository.findById(activityId);
		InstanceActivityEntity activity = op.orElse(null);
		Validate.notNull(activity, "未找到指定的活动信息!!");

		// The account is checked after the lookup, so a missing activity is reported before a
		// missing account.
		Validate.notBlank(account, "当前操作者用户信息必须传入");
		activity.setModifyer(account);
		activity.setModifyTime(new Date());
		this.instanceActivityRepository.save(activity);
		return activity;
	}

	@Transactional
	@Override
	public void updateTemplate(List<InstanceActivityEntity> activities, TemplateEntity template) {
		Validate.notNull(activities, "活动信息不能为空");
		Validate.notNull(template, "模板对象不能为空！！！");
		Validate.notBlank(template.getCode(), "模板编号不能为空！！！");
		Validate.notBlank(template.getId(), "模版ID不能为空！！！");
		for (InstanceActivityEntity activity : activities) {
			TemplateVisibilityEntity visibility = activity.getTemplateVisibility();
			// Example: an activity on visibility "audit" is given the new template's "audit"
			// visibility. If that template has no such name, the check below throws with a message
			// naming the template code and the visibility name.
			TemplateVisibilityEntity newVisibility = this.templateVisibilityRepository
					.findByTemplateIdAndVisibilityName(template.getId(), visibility.getVisibilityName());
			Validate.notNull(newVisibility, "未找到模版[%s]可见性：%s", template.getCode(), visibility.getVisibilityName());
			activity.setTemplate(template);
			activity.setTemplateVisibility(newVisibility);
			activity.setProjectName(this.platformContext.getAppName());
			// Each activity is saved inside the loop. Because the method is transactional and the
			// failing check throws a runtime exception, saves already made for earlier activities
			// are rolled back.
			this.instanceActivityRepository.save(activity);
		}
	}

	@Override
	public Set<InstanceActivityEntity> findDetailsByInstanceId(String instanceId) {
		if (StringUtils.isBlank(instanceId)) {
			return Sets.newHashSet();
		}
		Set<InstanceActivityEntity> instanceActivities = this.instanceActivityRepository
				.findDetailsByInstanceId(instanceId);
		if (instanceActivities != null && !instanceActivities.isEmpty()) {
			instanceActivities.forEach(instanceActivityItem -> {
				InstanceActivityEntity previous = instanceActivityItem.getPreviousActivity();
				if (previous != null) {
					// The predecessor is replaced by a new object holding only its id and creation
					// and modification fields, the same trimmed form that create stores.
					InstanceActivityEntity currentActivity = new InstanceActivityEntity();
					currentActivity.setCreateTime(previous.getCreateTime());
					currentActivity.setCreator(previous.getCreator());
					currentActivity.setId(previous.getId());
					currentActivity.setModifyer(previous.getModifyer());
					currentActivity.setModifyTime(previous.getModifyTime());
					instanceActivityItem.setPreviousActivity(currentActivity);
				} else {
					instanceActivityItem.setPreviousActivity(null);
				}
			});
		}
		return instanceActivities;
	}

	@Override
	public Set<InstanceActivityEntity> findByInstanceId(String instanceId) {
		if (StringUtils.isBlank(instanceId)) {
			return Sets.newHashSet();
		}
		return this.instanceActivityRepository.findByInstanceId(instanceId);
	}

	@Override
	public InstanceActivityEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.instanceActivityRepository.findDetailsById(id);
	}

	@Override
	public InstanceActivityEntity findById(String id) {
		// There is no blank check here. A null id goes straight to the repository's findById,
		// which for a Spring Data repository throws IllegalArgumentException.
		Optional<InstanceActivityEntity> op = this.instanceActivityRepository.findById(id);
		return op.orElse(null);
	}

	@Override
	public InstanceActivityEntity findByTaskCode(String taskCode) {
		if (StringUtils.isBlank(taskCode)) {
			return null;
		}
		return this.instanceActivityRepository.findByTaskCode(taskCode);
	}

	@Override
	public InstanceActivityEntity findByInstanceIdAndTaskCode(String instanceId, String taskCode) {
		// Both keys must be non-blank. If either is blank, null is returned and no query is run.
		if (StringUtils.isBlank(instanceId)) {
			return null;
		}
		if (StringUtils.isBlank(taskCode)) {
			return null;
		}
		return this.instanceActivityRepository.findByInstanceIdAndTaskCode(instanceId, taskCode);
	}

	@Override
	public Set<InstanceActivityEntity> findByInstanceIdAndVisibility(String instanceId, String visibility) {
		// A blank instance id or a blank visibility gives a new empty set rather than a query.
		if (StringUtils.isBlank(instanceId) || StringUtils.isBlank(visibility)) {
			return Sets.newHashSet();
		}
		return this.instanceActivityRepository.findByInstanceIdAndVisibility(instanceId, visibility);
	}

	@Override
	public String findIdByMaxCreateTime(String instanceId) {
		if (StringUtils.isBlank(instanceId)) {
			return null;
		}
		Object[][] results = this.instanceActivityRepository.findByInstanceIdAndMaxCreateTime(instanceId);
		if (results == null || results.length == 0) {
			return null;
		}
		// The first column of the first row is taken as the activity id. With no rows, null is
		// returned above.
		return results[0][0].toString();
	}
}
