/*
 * Manages which user accounts maintain a template, and each binding call replaces the whole
 * maintainer set rather than adding to it. Both binding methods first delete the existing
 * maintainer rows through the repository and then save one new row per account, all within one
 * transaction. The code-based variant applies the same maintainer list to every template returned
 * for a code. It also allows the change only when the caller is in a list of permitted accounts.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateMaintainerEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.repository.TemplateMaintainerRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateMaintainerService;

import java.security.Principal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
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

    @Autowired
    private PlatformContext platformContext;

    @Override
    @Transactional
    public void binding(String code, String[] maintainerIds, String[] maintainerAccounts, Principal principal) {
        Validate.notBlank(code, "授权时，指定的模板code必须传入!!");

        String account = principal.getName();
        Validate.notBlank(account, "未能获取到当前用户信息，请检查!!");
        // With no permitted accounts supplied, only the account "admin" may rebind. The names are
        // trimmed, so " admin " still matches a principal named "admin".
        if (maintainerAccounts == null || maintainerAccounts.length == 0) {
            maintainerAccounts = new String[]{"admin"};
        }
        List<String> maintainerAccountList = Arrays.stream(maintainerAccounts).map(String::trim).collect(Collectors.toList());
        Validate.isTrue(maintainerAccountList.contains(account), "当前用户没有授权权限，请联系管理员!!");

        Validate.isTrue(maintainerIds != null && maintainerIds.length > 0, "未指定维护人员信息，请选择维护人员!!");

        // Every template sharing the code is cleared first and then bound: with 2 maintainer ids
        // and 3 templates, 3 unbinds run, followed by 6 saved rows. Each maintainer id string is
        // stored as the row's user account.
        List<TemplateEntity> dbTemplates = templateService.findByCode(code);
        Validate.isTrue(!CollectionUtils.isEmpty(dbTemplates), "根据指定的模板code，未能获取到模板信息!!");
        for (TemplateEntity template : dbTemplates) {
            templateMaintainerRepository.unbindByTemplateId(template.getId());
        }

        for (String maintainerId : maintainerIds) {
            for (TemplateEntity template : dbTemplates) {
                this.bindingMaintainer(template, maintainerId);
            }
        }
    }

    @Override
    @Transactional
    public void binding(String templateId, String[] accounts) {
        Validate.notBlank(templateId, "授权时，指定的模板id必须传入!!");
        TemplateEntity template = templateService.findById(templateId);
        Validate.notNull(template, "根据指定的模板id，未能获取到模板信息!!");
        templateMaintainerRepository.unbindByTemplateId(templateId);
        // A null account array, like an empty one, leaves the template with no maintainers after
        // the unbind above.
        if (accounts == null) {
            return;
        }
        for (String account : accounts) {
            this.bindingMaintainer(template, account);
        }
    }

    /**
     * Builds one maintainer row linking the template to the account, stamped with the current time
     * and the application name from the platform context.
     */
    private void bindingMaintainer(TemplateEntity template, String account) {
        TemplateMaintainerEntity maintainer = new TemplateMaintainerEntity();
        maintainer.setTemplate(template);
        maintainer.setUserAccount(account);
        maintainer.setCreateTime(new Date());
        maintainer.setProjectName(platformContext.getAppName());
        templateMaintainerRepository.save(maintainer);
    }

    @Override
    public Set<TemplateMaintainerEntity> findByTemplateId(String templateId) {
        return templateMaintainerRepository.findByTemplateId(templateId);
    }

    /**
     * Runs the same repository query as findByTemplateId.
     */
    @Override
    public Set<TemplateMaintainerEntity> findDetailsByTemplateId(String templateId) {
        return templateMaintainerRepository.findByTemplateId(templateId);
    }


}
