/*
 * Turns each parsed spreadsheet row into a user and then creates that user. process rejects a row
 * whose account or non-blank phone already exists, maps the gender text to its code, and copies
 * the row into a UserVo. execute then sets the shared pre-encoded default password on it and calls
 * create. Any failure inside process is rethrown as ExcelMigrateException carrying only the
 * original message.
 */
package com.torvevio.platform.user.excel.process;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.kuiper.starter.common.excel.exception.ExcelMigrateException;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsImportBoxProcess;
import com.torvevio.platform.user.common.enums.UserGenderEnum;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.excel.vo.UserImportExcelVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UserImportProcess implements FormDetailsImportBoxProcess<UserVo, UserImportExcelVo> {
    private String encodedPassword;

    @PostConstruct
    public void init() {
        // Runs after field injection, so the lazy encoder is already set; the password is hashed
        // once and every imported user receives this same encoded value.
        this.encodedPassword = passwordEncoder.encode("12345678");
    }

    @Autowired
    private UserService userService;
    @Autowired
    @Qualifier("nebulaToolkitService")
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    @Qualifier("passwordEncoder")
    @Lazy
    private PasswordEncoder passwordEncoder;

    @Override
    public UserVo process(UserImportExcelVo excelBean, Map<String, Object> params, String templateCode, String templateVersion) {
        try {
            //校验账号和电话是否已存在
            validateExcelBean(excelBean);
            //excel转实体
            return copyExcelToEntity(excelBean);
        } catch (Exception e) {
            // Only the message survives here; the original exception type and its cause are not
            // passed on.
            throw new ExcelMigrateException(e.getMessage());
        }
    }

    @Override
    public void execute(UserVo userVo, Map<String, Object> params) {
        // The password is applied here rather than in process, so the object built from the row
        // never carries one.
        userVo.setPassword(this.encodedPassword);
        userService.create(userVo);
    }

    public String importProcessName() {
        return "用户导入";
    }

    private UserVo copyExcelToEntity(UserImportExcelVo excelBean) {
        // Must run before the copy so the gender code is filled in; an unrecognised or blank
        // description leaves gender null instead of failing the row.
        convertGender(excelBean);

        return nebulaToolkitService.copyObjectByWhiteList(excelBean, UserVo.class, HashSet.class, ArrayList.class,
                new String[0]
        );
    }

    private void convertGender(UserImportExcelVo excelBean) {
        String gender = excelBean.getGenderStr();
        UserGenderEnum userGenderEnum = UserGenderEnum.valueOfDesc(gender);
        excelBean.setGender(Objects.nonNull(userGenderEnum) ? userGenderEnum.getGender() : null);
    }

    private void validateExcelBean(UserImportExcelVo excelBean) {
        String account = excelBean.getAccount();
        UserVo byAccount = userService.findByAccount(account);
        // A failed Validate check throws IllegalArgumentException, which process catches and
        // rewraps; the account is checked even when blank, while the phone is checked only if
        // present.
        Validate.isTrue(Objects.isNull(byAccount), "账号：%s，已存在", account);

        String phone = excelBean.getPhone();
        if (StringUtils.isNotBlank(phone)) {
            UserVo byPhone = userService.findByPhone(phone);
            Validate.isTrue(Objects.isNull(byPhone), "电话：%s，已存在", phone);
        }
    }

}
