/*
 * Stores import template records and serves their files for download. create and update check that
 * the code, stored file name and relative path are present and at most 255 characters long, and
 * update copies only the file fields onto the stored record. download loads the template bytes by
 * code. When a registered ImportTemplateProcess has the same import code, it opens the bytes as an
 * .xlsx workbook, passes it through ExcelExportWrapperBuilder and that process, and returns the
 * rewritten bytes; otherwise it returns the stored bytes unchanged.
 */
package com.torvevio.platform.imports.local.service.internal;

import com.torvevio.platform.imports.local.entity.ImportTemplateEntity;
import com.torvevio.platform.imports.local.excel.ExcelExportWrapperBuilder;
import com.torvevio.platform.imports.local.instances.ImportTemplateProcess;
import com.torvevio.platform.imports.local.repository.ImportTemplateRepository;
import com.torvevio.platform.imports.local.service.ImportTemplateService;
import com.torvevio.platform.venus.common.service.file.FileHandleService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * ImportTemplate 接口服务实现类
 * </p>
 *
 */
@Service("ImportTemplateServiceImpl")
public class ImportTemplateServiceImpl implements ImportTemplateService {

    @Autowired
    private ImportTemplateRepository importTemplateRepository;

    @Autowired
    private FileHandleService fileViewService;

    /**
     * Optional injection: when no ImportTemplateProcess beans exist the list stays null, and
     * download then returns stored files unchanged.
     */
    @Autowired(required = false)
    private List<ImportTemplateProcess> importTemplateProcessList;

    @Override
    @Transactional
    public ImportTemplateEntity create(ImportTemplateEntity importTemplateEntity) {
        this.createValidation(importTemplateEntity);
        return importTemplateRepository.saveAndFlush(importTemplateEntity);
    }

    private void createValidation(ImportTemplateEntity importTemplateEntity) {
        Validate.notNull(importTemplateEntity, "创建数据不能为空");
        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // blank text, so the length checks below never see null.
        Validate.notBlank(importTemplateEntity.getCode(), "业务导入编码为空，请检查");
        Validate.notBlank(importTemplateEntity.getFileName(), "上传文件名不能为空");
        Validate.notBlank(importTemplateEntity.getRelativeLocal(), "上传文件相对路径不能为空");

        Validate.isTrue(importTemplateEntity.getCode().length() <= 255, "业务导入编码超长，请检查");
        Validate.isTrue(importTemplateEntity.getFileName().length() <= 255, "上传文件名超长，请检查");
        Validate.isTrue(importTemplateEntity.getRelativeLocal().length() <= 255, "上传文件相对路径超长，请检查");
    }

    @Override
    public ImportTemplateEntity update(ImportTemplateEntity importTemplateEntity) {
        this.updateValidation(importTemplateEntity);

        // findById throws if the record is missing. The code is validated but not copied, so a
        // template keeps its stored code; only the three file fields change.
        ImportTemplateEntity current = this.findById(importTemplateEntity.getId());

        current.setFileName(importTemplateEntity.getFileName());
        current.setRelativeLocal(importTemplateEntity.getRelativeLocal());
        current.setOriginalFileName(importTemplateEntity.getOriginalFileName());

        return importTemplateRepository.saveAndFlush(current);
    }

    private void updateValidation(ImportTemplateEntity importTemplateEntity) {
        Validate.notNull(importTemplateEntity, "更新数据不能为空");
        Validate.notBlank(importTemplateEntity.getId(), "更新操作主键不能为空");

        Validate.notBlank(importTemplateEntity.getCode(), "业务导入编码为空，请检查");
        Validate.notBlank(importTemplateEntity.getFileName(), "上传文件名不能为空");
        Validate.notBlank(importTemplateEntity.getRelativeLocal(), "上传文件相对路径不能为空");

        Validate.isTrue(importTemplateEntity.getCode().length() <= 255, "业务导入编码超长，请检查");
        Validate.isTrue(importTemplateEntity.getFileName().length() <= 255, "上传文件名超长，请检查");
        Validate.isTrue(importTemplateEntity.getRelativeLocal().length() <= 255, "上传文件相对路径超长，请检查");
    }

    @Override
    public ImportTemplateEntity findById(String id) {
        Validate.notBlank(id, "查询数据主键为空，请检查");

        Optional<ImportTemplateEntity> op = importTemplateRepository.findById(id);
        ImportTemplateEntity current = op.orElse(null);

        Validate.notNull(current, "查询数据不存在，请检查");
        return current;
    }

    @Override
    public ImportTemplateEntity findByCode(String code) {
        // Returns null when no template has this code; download checks for that case, and any
        // other caller has to check as well.
        return importTemplateRepository.findByCode(code);
    }

    @Override
    public byte[] download(String code) throws IOException {
        ImportTemplateEntity current = this.findByCode(code);
        Validate.notNull(current, "下载模板数据错误，请检查");

        byte[] fileByte = fileViewService.findContentByFilePathAndFileRename(current.getRelativeLocal(), current.getFileName());

        Validate.isTrue(fileByte != null && fileByte.length > 0, "下载模板文件不存在，请检查！");

        ImportTemplateProcess importTemplateProcess = this.getImportTemplateProcess(code);

        if (importTemplateProcess != null) {
            try (
                    InputStream is = new ByteArrayInputStream(fileByte);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
            ) {
                // XSSFWorkbook reads only the .xlsx format. An IOException from reading or writing
                // propagates through the throws clause, while runtime failures are rewrapped
                // below.
                Workbook wb = new XSSFWorkbook(is);
                wb = ExcelExportWrapperBuilder.build(wb).getWorkbook();
                // The matched process edits the workbook in place before it is written into os.
                importTemplateProcess.handl(wb);
                wb.write(os);

                return os.toByteArray();
            } catch (RuntimeException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            return fileByte;
        }

    }

    private ImportTemplateProcess getImportTemplateProcess(String code) {
        if (CollectionUtils.isEmpty(importTemplateProcessList)) return null;

        // Only the first process whose import code equals the requested code is used, so the order
        // of the injected list decides which one applies when several share a code.
        Optional<ImportTemplateProcess> op = importTemplateProcessList.stream().filter(item -> item.getImportCode().equals(code)).findFirst();
        return op.orElse(null);
    }

}
