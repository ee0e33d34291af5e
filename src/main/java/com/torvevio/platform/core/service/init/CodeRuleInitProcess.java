/*
 * Seeds code rules at startup from every JSON file under coderules on the classpath. init finds
 * the files and hands each stream to initCodeRules. initCodeRules reads the whole file and turns
 * its array of objects into CodeRuleEntity records. It creates only codes that are not yet stored,
 * then sets each new rule's content through CodeRuleService.
 */
package com.torvevio.platform.core.service.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.core.entity.CodeRuleEntity;
import com.torvevio.platform.core.service.CodeRuleService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 从classpath下的json文件初始化编码规则
 */
@Component("CodeRuleInitProcess")
public class CodeRuleInitProcess implements InitProcessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CodeRuleInitProcess.class);

    @Autowired
    private CodeRuleService codeRuleService;
    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public boolean doProcess() {
        return true;
    }

    @Override
    public void init() {
        try {
            // The classpath*: prefix collects matching files from every jar and directory on the
            // classpath, not just the first match.
            Resource[] resources = applicationContext.getResources("classpath*:/coderules/**.json");
            if (ArrayUtils.isEmpty(resources)) {
                return;
            }
            for (Resource resource : resources) {
                // Each stream is closed after its file is read, even when parsing throws.
                try(
                      InputStream is = resource.getInputStream()
                ) {
                    this.initCodeRules(is);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("读取编码规则文件错误，请检查文件");
        }
    }

    private void initCodeRules(InputStream inputstream) throws IOException {
        Validate.notNull(inputstream, "编码规则文件读取异常");
        // Bytes are collected in 512-byte chunks and decoded as UTF-8 only once at the end, so a
        // multi-byte character split across two chunks still decodes correctly.
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int count;
        while ((count = inputstream.read(buffer, 0, buffer.length)) != -1) {
            sb.write(buffer, 0, count);
        }
        String json = new String(sb.toByteArray(), StandardCharsets.UTF_8);
        if (StringUtils.isBlank(json)) {
            LOGGER.warn("初始化编码规则json为空！！");
            return;
        }
        // Each array element must be a JSON object, or the cast throws ClassCastException.
        JSONArray.parseArray(json).forEach(item -> {
            CodeRuleEntity codeRule = ((JSONObject) item).toJavaObject(CodeRuleEntity.class);
            CodeRuleEntity codeRuleEntity = codeRuleService.findByRuleCode(codeRule.getRuleCode());
            // Existing rule codes are never overwritten, so edits made at runtime survive
            // restarts. Only missing codes are created, with "admin" as the account, and get the
            // groovy body of their "content" as /v1/nebula/codeRules/updateContent takes it.
            if (codeRuleEntity == null) {
                codeRule.setCreateAccount("admin");
                codeRule.setModifyAccount("admin");
                // The rule is created first because updateContent takes the id generated by
                // create.
                codeRuleService.updateContent(codeRuleService.create(codeRule).getId(), ((JSONObject) item).getString("content"));
            }
        });
    }
}
