/*
 * Maps create, update, lookup and batch-delete requests for organization extension records onto
 * OrganizationExtendService, with one service call per endpoint. Each handler hands the service
 * result to buildHttpResultW along with property paths. Single-record writes and extension lookups
 * pass 'organization' with 'organization.parent'. Lookups that start from an organization or from
 * roots pass 'organization' with 'organization.child', and the dictionary query passes
 * 'organization' alone. A RuntimeException is logged with its stack trace and turned into a
 * response by buildHttpResultForException, so no handler propagates it.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.organization.OrganizationExtendService;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组织架构扩展inner接口
 */
@RestController
@RequestMapping("/v1/nebula/organizationExtend")
public class OrganizationExtendController extends BaseController {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationExtendController.class);

  /**
   * Required injection: the context fails to start without an OrganizationExtendService bean, so
   * no handler needs a null check.
   */
  @Autowired
  private OrganizationExtendService organizationExtendService;

  @ApiOperation(value = "添加组织机构扩展信息（标记删除单独提出来，避免影响了原有产品的功能）")
  @PostMapping
  public ResponseModel create(@ApiParam(name = "组织机构扩展相关信息") @RequestBody OrganizationExtendVo vo) {
    try {
      // The request body goes to the service unchanged, and the response carries the object the
      // service returns, not the body.
      OrganizationExtendVo organizationExtendVo = organizationExtendService.create(vo);
      return buildHttpResultW(organizationExtendVo, "organization", "organization.parent");
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "更新组织机构扩展信息（标记删除单独提出来，避免影响了原有产品的功能）")
  @PatchMapping
  public ResponseModel update(@ApiParam(name = "组织机构扩展相关信息") @RequestBody OrganizationExtendVo vo) {
    try {
      OrganizationExtendVo organizationExtendVo = organizationExtendService.update(vo);
      return buildHttpResultW(organizationExtendVo, "organization", "organization.parent");
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "根据组织id详细查询扩展组织详情")
  @GetMapping(value = "/findDetailByOrganization")
  public ResponseModel findDetailByOrganization(@ApiParam(name = "id", value = "组织机构id") @RequestParam(name = "id") String id) {
    try {
      OrganizationExtendVo organizationExtendVo = organizationExtendService.findDetailByOrganization(id);
      return buildHttpResultW(organizationExtendVo, "organization", "organization.child");
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "查询没有父级的组织以及他的下级组织(当组织被标记删除时候，将解绑父级组织,下级组织都没有没标记删除)")
  @GetMapping(value = "/findByNullParent")
  public ResponseModel findByNullParent() {
    try {
      // Takes no input, so the service alone decides which parentless organizations come back.
      List<OrganizationExtendVo> organizationExtendVo = organizationExtendService.findByNullParent();
      return buildHttpResultW(organizationExtendVo, "organization", "organization.child");
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "根据传过来得数组id进行批量删除(当组织被标记删除时候，将解绑父级组织,所以所有下级组织都没有没标记删除)")
  @DeleteMapping(value = "/deleteByIds")
  public ResponseModel deleteByIds(@ApiParam(name = "ids", value = "组织机构ids") @RequestParam(name = "ids") String[] ids) {
    try {
      organizationExtendService.deleteByIds(ids);
      // The delete returns nothing, so the no-argument helper builds the response.
      return buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "根据扩展id查询扩展组织的详情")
  @GetMapping("/findDetailsById")
  public ResponseModel findDetailsById(@ApiParam(name = "id", value = "组织机构扩展id") @RequestParam(name = "id") String id) {
    try {
      OrganizationExtendVo organizationExtendVo = organizationExtendService.findDetailsById(id);
      return buildHttpResultW(organizationExtendVo, "organization", "organization.parent");
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @GetMapping("findByOrgIdStruSelfAndDescendant")
  @ApiOperation(value = "根据组织ID查询当前组织及当前组织的所有下级")
  public ResponseModel findByOrgIdStruSelfAndDescendant(@RequestParam(required = false) @ApiParam("组织机构ID，不传则返回所有组织机构") String orgId) {
    try {
      List<OrganizationExtendVo> orgs = organizationExtendService.findByOrgIdStruSelfAndDescendant(orgId);
      return buildHttpResultW(orgs, "organization", "organization.parent");
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value="根据数据字典编码和字典值查询")
  @GetMapping("findDetailsByDictCodeAndDictValue")
  public ResponseModel findDetailsByDictCodeAndDictValue(@RequestParam @ApiParam("字典编码") String dictCode, @RequestParam @ApiParam("字典值")String dictValue){
    try {
      List<OrganizationExtendVo> orgs = organizationExtendService.findDetailsByDictCodeAndDictValue(dictCode, dictValue);
      return buildHttpResultW(orgs, "organization");
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }
}
