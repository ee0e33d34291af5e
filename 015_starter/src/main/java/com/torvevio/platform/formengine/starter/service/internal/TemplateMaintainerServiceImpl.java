package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateMaintainerRepository;
import com.torvevio.platform.formengine.starter.service.TemplateMaintainerService;
import com.torvevio.platform.formengine.starter.service.TemplateService;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("TemplateMaintainerServiceImpl")
public class TemplateMaintainerServiceImpl implements TemplateMaintainerService {

    @Autowired
    private TemplateService templateService;

    @Autowired
    private TemplateMaintainerRepository templateMaintainerRepository;

    @Override
    @Transactional
    public void binding(String code, String[] maintainerIds, String[] maintainerAccounts, Principal principal) {
        Validate.notBlank(code, "授权时，指定的模板code必须传入!!");

        String account = principal.getName();
        Validate.notBlank(account, "未能获取到当前用户信息，请检查!!");
        if (maintainerAccounts == null || maintainerAccounts.length == 0) {
            maintainerAccounts = new String[]{"admin"};
        }
        List<String> maintainerAccountList = Arrays.stream(maintainerAccounts).map(String::trim).collect(Collectors.toList());
        Validate.isTrue(maintainerAccountList.contains(account), "当前用户没有授权权限，请联系管理员!!");

        Validate.isTrue(maintainerIds != null && maintainerIds.length >= 0, "未指定维护人员信息，请选择维护人员!!");

        List<TemplateEntity> dbTemplates = templateService.findByCode(code);
        Validate.isTrue(!CollectionUtils.isEmpty(dbTemplates), "根据指定的模板code，未能获取到模板信息!!");
        for (TemplateEntity template : dbTemplates) {
            templateMaintainerRepository.unbindingByTemplateId(template.getId());
        }

        for (String maintainerId : maintainerIds) {
            for (TemplateEntity template : dbTemplates) {
                templateMaintainerRepository.binding(template.getId(), maintainerId);
            }
        }
    }


}
