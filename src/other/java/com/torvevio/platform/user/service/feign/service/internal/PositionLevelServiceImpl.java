/*
 * Implements PositionLevelService by validating input locally, forwarding each operation to
 * PositionLevelFeignClient, and converting the returned ResponseModel into PositionLevelVo
 * objects, lists or pages. Create, update and delete notify each registered
 * PositionLevelEventListener, but only after the remote call has succeeded. A failed remote
 * response in those calls, and in enable and disable, raises an IllegalArgumentException through
 * Validate.isTrue carrying the remote error message.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.PageUtils;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.position.PositionLevelEventListener;
import com.torvevio.platform.user.common.service.position.PositionLevelService;
import com.torvevio.platform.user.common.vo.PositionLevelVo;
import com.torvevio.platform.user.service.feign.PositionLevelFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

public class PositionLevelServiceImpl implements PositionLevelService {

	@Autowired
	private PositionLevelFeignClient positionLevelFeignClient;
	/**
	 * When no listener beans exist this field stays null, so every notification path checks it
	 * with CollectionUtils.isEmpty before looping.
	 */
	@Autowired(required = false)
	private List<PositionLevelEventListener> positionLevelEventListener;

	/*
	 *	创建职级信息
	 */
	@Override
	public PositionLevelVo create(PositionLevelVo positionLevelVo) {
		Validate.notNull(positionLevelVo, "职位级别信息不能为空,请检查");
		// A new level must arrive without an id, and it must carry both a name and a code.
		Validate.isTrue(StringUtils.isBlank(positionLevelVo.getId()), "添加职位级别时，不能传入岗位职位级别ID,请重新添加!!");
		Validate.notBlank(positionLevelVo.getName(), "职位级别名称不能为空，请检查");
		Validate.notBlank(positionLevelVo.getCode(), "职位级别编码不能为空，请检查");
		ResponseModel response = this.positionLevelFeignClient.create(positionLevelVo);
		// A failed remote create stops here, before conversion and before any listener runs.
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		PositionLevelVo dbPositionLevel = (PositionLevelVo) JsonUtils.convert(response.getSuccessDataOrElse(null), PositionLevelVo.class);
		// The caller's role codes overwrite whatever the converted response held, so listeners and
		// the caller both see the submitted values.
		dbPositionLevel.setRoleCodes(positionLevelVo.getRoleCodes());
		// Listeners run in list order after the remote record already exists; an exception from
		// one skips the rest and propagates to the caller.
		if(!CollectionUtils.isEmpty(positionLevelEventListener)) {
			for(PositionLevelEventListener eventListener : positionLevelEventListener) {
				eventListener.onPositionLevelCreated(dbPositionLevel);
			}
		}
		return dbPositionLevel;
	}

	/*
	 *	更新职级信息
	 */
	@Override
	public PositionLevelVo update(PositionLevelVo positionLevelVo) {
		// Update requires an id and a name, but unlike create it does not require a code.
		this.updateValidation(positionLevelVo);
		ResponseModel response = this.positionLevelFeignClient.update(positionLevelVo);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		PositionLevelVo dbPositionLevel = (PositionLevelVo) JsonUtils.convert(response.getSuccessDataOrElse(null), PositionLevelVo.class);
		dbPositionLevel.setRoleCodes(positionLevelVo.getRoleCodes());
		if(!CollectionUtils.isEmpty(positionLevelEventListener)) {
			for(PositionLevelEventListener eventListener : positionLevelEventListener) {
				eventListener.onPositionLevelUpdated(dbPositionLevel);
			}
		}
		return dbPositionLevel;
	}

	private void updateValidation(PositionLevelVo positionLevelVo){
		Validate.notNull(positionLevelVo, "职位级别信息不能为空，请检查");
		Validate.isTrue(!StringUtils.isBlank(positionLevelVo.getId()), "修改职位级别时，必须传入职位级别id,请重新修改!!");
		Validate.notBlank(positionLevelVo.getName(), "职位级别名称不能为空，请检查!!");
	}

	/*
	 *	禁用职级信息
	 */
	@Override
	public void disableByIds(String[] ids) {
		// Disable and enable only check that ids are non-empty and that the remote call succeeded;
		// no listener is notified.
		Validate.notEmpty(ids, "职级ID不能为空");
		ResponseModel response = this.positionLevelFeignClient.disableByIds(ids);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
	}

	/*
	 *	启用职级信息
	 */
	@Override
	public void enableByIds(String[] positionLevelIds) {
		Validate.notEmpty(positionLevelIds, "职级ID不能为空");
		ResponseModel response = this.positionLevelFeignClient.enableByIds(positionLevelIds);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
	}

	/*
	 * 按条件查询职级列表
	 */
	@Override
	@NebulaServiceMethod(name = "PositionLevelService.findByConditions", desc = "条件查询职级列表", scope = NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "")
	public Page<PositionLevelVo> findByConditions(InvokeParams invokeParams, @ServiceMethodParam(name = "pageable") Pageable pageable) {
		// A null invokeParams is replaced with an empty one so that the parameter lookups below
		// can run. The pageable argument itself must be non-null.
		invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
		String name = (String) invokeParams.getInvokeParam("name");
		String code = (String) invokeParams.getInvokeParam("code");
		ResponseModel response = positionLevelFeignClient.findByConditions(name, code, pageable.getPageNumber(), pageable.getPageSize());
		// A null response or null data yields an empty page for the same pageable. Otherwise the
		// whole response is serialized to JSON and parsed by PageUtils into typed content.
		if (response != null && response.getData() != null) {
			Page<PositionLevelVo> page = PageUtils.convert2Page(JsonUtils.toJSONObject(response), new TypeReference<List<PositionLevelVo>>() {
			});
			return page;
		}
		return Page.empty(pageable);
	}

	/*
	 * 根据编码查询职级详情
	 */
	@Override
	public PositionLevelVo findByCode(String code) {
		// No success check is made here; whatever getSuccessDataOrElse(null) yields is converted
		// and returned, so callers should be ready for null.
		ResponseModel response = this.positionLevelFeignClient.findByCode(code);
		return (PositionLevelVo) JsonUtils.convert(response.getSuccessDataOrElse(null), PositionLevelVo.class);
	}

	/*
	 * 根据Id查询职级详情
	 */
	@Override
	public PositionLevelVo findById(String positionLevelId) {
		ResponseModel response = this.positionLevelFeignClient.findById(positionLevelId);
		return (PositionLevelVo) JsonUtils.convert(response.getSuccessDataOrElse(null), PositionLevelVo.class);
	}

	@Override
	public void deleteByIds(String[] ids) {
		Validate.notEmpty(ids, "职级ID不能为空");
		ResponseModel response = this.positionLevelFeignClient.deleteByIds(ids);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		// Events are built after the remote delete, so each id must still be found by findById.
		// For ids {"a","b"}: if "a" cannot be found, Validate.notNull throws and "b" gets no
		// event, even though both were already deleted remotely.
		for(String id: ids) {
			PositionLevelVo positionLevel = this.findById(id);
			Validate.notNull(positionLevel, "职位级别不存在:%s", id);
			this.sendDeleteEvent(positionLevel);
		}
	}

	private void sendDeleteEvent(PositionLevelVo positionLevel) {
		// Returns quietly when there are no listeners or no level, instead of failing.
		if(CollectionUtils.isEmpty(this.positionLevelEventListener) || positionLevel==null) {
			return;
		}
		this.positionLevelEventListener.forEach(listener -> {
			listener.onPositionLevelDeleted(positionLevel);
		});
	}

	@Override
	public List<PositionLevelVo> findAll() {
		ResponseModel response = positionLevelFeignClient.findAll();
		// An unsuccessful response falls back to an empty list, which converts to an empty typed
		// list rather than null.
		return (List<PositionLevelVo>) JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<PositionLevelVo>>() {});
	}
}
