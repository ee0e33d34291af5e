/*
 * Exposes HTTP endpoints under /v1/nebula/codeRules for creating and updating code generation
 * rules, saving a rule's script content, generating a code from a rule and searching rules. Each
 * handler hands its request data to the injected CodeRuleService and wraps the returned value with
 * a BaseController response builder. Service failures are logged and turned into an error response
 * by buildHttpResultForException rather than rethrown. The controller keeps no state of its own
 * beyond the service reference.
 */
package com.torvevio.platform.core.controller;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.CodeRuleEntity;
import com.torvevio.platform.core.service.CodeRuleService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/nebula/codeRules")
public class CodeRuleController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(CodeRuleController.class);

	@Autowired
	private CodeRuleService codeRuleService;

	@ApiOperation(value = "创建编码生成规则")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel create(@ApiParam(name = "编码生成规则信息") @RequestBody CodeRuleEntity entity) {
		// The JSON serialization of the entity is evaluated before the logger checks its level, so
		// it runs on every create call even when debug output is off.
		LOGGER.debug("创建编码生成规则：{}", JSON.toJSONString(entity));

		try {
			CodeRuleEntity codeRuleEntity = codeRuleService.create(entity);

			// Every handler that catches here catches Exception, so any checked or unchecked
			// failure from the service becomes an error response and is logged with its stack
			// trace.
			return buildHttpResultW(codeRuleEntity, new String[]{""});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "修改编码生成规则")
	@RequestMapping(value = "", method = RequestMethod.PATCH)
	public ResponseModel update(@ApiParam(name = "编码生成规则信息") @RequestBody CodeRuleEntity entity) {
		LOGGER.debug("修改编码生成规则：{}", JSON.toJSONString(entity));

		try {
			// The whole request body entity is passed to the service as is; this controller does
			// no validation or id check before the update.
			CodeRuleEntity codeRuleEntity = codeRuleService.update(entity);

			return buildHttpResultW(codeRuleEntity, new String[]{""});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "生成/修改编码生成规则脚本内容")
	@RequestMapping(value = "/updateContent", method = RequestMethod.PATCH)
	public ResponseModel updateContent(
			@ApiParam(name = "编码生成规则ID") @RequestParam(name = "ruleId", required = true) String ruleId,
			@ApiParam(name = "编码生成规则脚本内容") @RequestParam(name = "content", required = true) String content) {
		try {
			// Both ruleId and content are required request parameters, so Spring rejects a request
			// missing either one before this method runs.
			return buildHttpResultW(this.codeRuleService.updateContent(ruleId, content));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "根据规则生成编码")
	@RequestMapping(value = "/invoke", method = RequestMethod.POST)
	public ResponseModel invoke(
			@ApiParam(name = "编码生成规则的业务编码")@RequestParam(name="ruleCode") String ruleCode) {
		try {
			// The rule is selected by its business code, not its id, and the service's generated
			// string is returned through buildHttpResult rather than the W variant the other
			// handlers use.
			String content = codeRuleService.invoke(ruleCode);
			return buildHttpResult(content);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "查询业务编码生成规则脚本内容")
	@RequestMapping(value = "/findContentByCode", method = RequestMethod.GET)
	public ResponseModel findContentByCode(
			@ApiParam(name = "编码生成规则的业务编码") @RequestParam(name = "code") String code) {
		try {
			String content = this.codeRuleService.findContentByCode(code);
			return this.buildHttpResultW(content, new String[]{""});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照条件搜索编码生成规则，不支持模糊查询")
	@RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
	public ResponseModel findByConditions(
			@ApiParam(name="ruleName",value="名称")String ruleName,
			@ApiParam(name="ruleCode",value="编码")String ruleCode,
			@ApiParam(name="ruleType",value="类型")String ruleType,
			@ApiParam(name="language",value="语言")String language,
			@PageableDefault(50) Pageable pageable){
		try{
			// Arguments are passed in the service's order, pageable then ruleCode before ruleName,
			// which differs from the order the parameters are declared above.
			Page<CodeRuleEntity> page = codeRuleService.findByConditions(pageable, ruleCode, ruleName, ruleType, language);
			return buildHttpResultW(page, new String[]{""});
		} catch (Exception e){
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

    @ApiOperation("按照条件搜索编码生成规则，不支持模糊查询,不分页")
    @RequestMapping(value = "/findAllByConditions", method = RequestMethod.GET)
    public ResponseModel findAllByConditions(@RequestParam(required = false) @ApiParam("名称") String ruleName,
                                             @RequestParam(required = false) @ApiParam("编码") String ruleCode,
                                             @RequestParam(required = false) @ApiParam("类型") String ruleType,
                                             @RequestParam(required = false) @ApiParam("语言") String language) {
        try {
            // Absent filters stay null on this probe entity, and the service receives only this
            // entity, so no paging applies.
            CodeRuleEntity codeRule = new CodeRuleEntity();
            codeRule.setRuleName(ruleName);
            codeRule.setRuleCode(ruleCode);
            codeRule.setRuleType(ruleType);
            codeRule.setLanguage(language);
            List<CodeRuleEntity> codeRules = this.codeRuleService.findAllByConditions(codeRule);
            return buildHttpResultW(codeRules);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
