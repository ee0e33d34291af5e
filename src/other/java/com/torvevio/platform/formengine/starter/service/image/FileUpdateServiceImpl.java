/*
 * Stores uploaded files, given either as multipart parts or as base64 strings paired with names,
 * and records one OrdinaryFileEntity per file; later calls extend, delete or list those records.
 * Each public upload method validates its input and builds a path from the optional subsystem, a
 * day folder and a random bucket digit. It renames the file to a UUID plus the lower-cased
 * extension and calls the private fileUpload, which writes the bytes through FormEngineFileService
 * and builds the entity. The image variants only check extensions, then delegate to the general
 * upload methods. Later calls find records by the pair of stored file name and relative path.
 */
package com.torvevio.platform.formengine.starter.service.image;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;
import com.torvevio.platform.formengine.starter.repository.OrdinaryFileRepository;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;
import org.springframework.web.multipart.MultipartFile;

@Service("ImageUpdateServiceImpl")
public class FileUpdateServiceImpl implements FileUpdateService {

    private final Logger LOGGER = LoggerFactory.getLogger(FileUpdateServiceImpl.class);
    @Value("${kuiper.file.maxFileSize}")
    private Integer maxFileSize;
    /**
     * Extra extensions that the image uploads accept, compared case-insensitively; Spring fills
     * the array from the property value split on commas.
     */
    @Value("${kuiper.file.whitePrefixs}")
    private String[] whitePrefixs;

    @Autowired
    private FormEngineFileService formEngineFileService;

    @Autowired
    private OrdinaryFileRepository ordinaryFileRepository;

    @Transactional
    @Override
    public List<OrdinaryFileEntity> fileUpload(String subSystem,String creator,Integer effective,MultipartFile[] files) throws IllegalArgumentException{
        Validate.isTrue(files != null && files.length > 0, "上传的文件信息至少有一个，请检查!!");
        Validate.notBlank(creator,"附件的提交人必须传入，请检查!!");
        // Runs before any path is built, so a subsystem containing a ".." segment can never become
        // part of a storage path.
        validateSubSystem(subSystem);
        List<OrdinaryFileEntity> ordinaryFileEntitys = new LinkedList<>();
        // Each file's bytes are written to storage inside this loop, but the entity rows are
        // persisted together only after the loop ends.
        for(MultipartFile file : files){
            byte[] fileContext = null;
            try{
                fileContext = file.getBytes();
            }catch (Exception e){
                LOGGER.error(e.getMessage(), e);
                // A read failure on any part aborts the whole call; parts already processed in
                // this loop have their bytes written but no rows saved.
                throw new IllegalArgumentException(e);
            }

            //文件后缀
            String originalFilename = file.getOriginalFilename();
            String prefix = null;
            // The extension is the text after the last dot, lower-cased: "a.TAR.GZ" gives "gz",
            // and a name with no dot leaves prefix null.
            int prefixIndex = originalFilename.lastIndexOf(".");
            if(prefixIndex != -1){
                prefix = originalFilename.substring(prefixIndex+1);
                prefix = prefix.toLowerCase();//转小写
            }

            //文件上传路径
            Date nowDate = new Date();
            String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);//创建日期
            // The UUID becomes the stored name's stem, so an extension "png" gives "<uuid>.png";
            // with no extension, StringUtils.join treats the null prefix as empty and gives
            // "<uuid>.".
            String renameImage = UUID.randomUUID().toString();
            String relativePath = null;
            if(!StringUtils.isBlank(subSystem)){
                // nextInt(100) % 10 picks a bucket digit from 0 to 9, so subsystem "crm" yields a
                // path like "/crm/yyyyMMdd/7"; without a subsystem the path is "/yyyyMMdd/7".
                relativePath = StringUtils.join(new Serializable[]{"/",subSystem, "/", folderName, "/", new Random().nextInt(100) % 10});
            }else{
                relativePath = StringUtils.join(new Serializable[]{"/",folderName, "/", new Random().nextInt(100) % 10});
            }

            //文件重命名
            String fileRename = StringUtils.join(new String[]{renameImage, ".", prefix});

            //保存信息
            OrdinaryFileEntity result = fileUpload(relativePath, originalFilename, fileRename, prefix, effective, creator, fileContext);
            ordinaryFileEntitys.add(result);
        }
        // One save call persists every entity built above; the returned list holds those same
        // entity objects.
        ordinaryFileRepository.save(ordinaryFileEntitys);

        return ordinaryFileEntitys;
    }

    @Transactional
    @Override
    public List<OrdinaryFileEntity> fileUpload(String subSystem,String creator,Integer effective,String[] fileNanmes, String[] base64Contents) {
        Validate.notBlank(creator,"文件的提交人必须传入，请检查!!");
        validateSubSystem(subSystem);
        if(base64Contents == null || base64Contents.length == 0){
            throw new IllegalArgumentException("错误的base64编码文件内容!!");
        }
        if(fileNanmes == null || fileNanmes.length == 0){
            throw new IllegalArgumentException("错误的文件名数量信息!!");
        }
        // Names and contents are paired by index, so both arrays must be the same length.
        Validate.isTrue(fileNanmes.length == base64Contents.length, "文件内容数量和文件名数量不匹配，请检查!!");

        List<OrdinaryFileEntity> ordinaryFileEntitys = new LinkedList<>();
        for(int index = 0;index < fileNanmes.length; index++){
            String originalFilename = fileNanmes[index];
            String base64Content = base64Contents[index];
            // Malformed base64 makes the decoder throw IllegalArgumentException, ending the call
            // at this entry.
            byte[] fileContext = Base64Utils.decodeFromString(base64Content);

            //文件后缀
            String prefix = null;
            int prefixIndex = originalFilename.lastIndexOf(".");
            if(prefixIndex != -1){
                prefix = originalFilename.substring(prefixIndex+1);
                prefix = prefix.toLowerCase();//转小写
            }

            //文件上传路径
            Date nowDate = new Date();
            String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);//创建日期
            String renameImage = UUID.randomUUID().toString();
            String relativePath = null;
            if(!StringUtils.isBlank(subSystem)){
                relativePath = StringUtils.join(new Serializable[]{"/",subSystem, "/", folderName, "/", new Random().nextInt(100) % 10});
            }else{
                relativePath = StringUtils.join(new Serializable[]{"/",folderName, "/", new Random().nextInt(100) % 10});
            }

            //文件重命名
            String fileRename = StringUtils.join(new String[]{renameImage, ".", prefix});

            //保存信息
            OrdinaryFileEntity result = fileUpload(relativePath, originalFilename, fileRename, prefix, effective, creator, fileContext);
            ordinaryFileEntitys.add(result);
        }
        ordinaryFileRepository.save(ordinaryFileEntitys);

        return ordinaryFileEntitys;
    }

    /**
     * Blank subsystems pass, because the upload methods then build paths without a subsystem
     * segment.
     */
    private static void validateSubSystem(String subSystem) {
        if(StringUtils.isBlank(subSystem)){
            return;
        }
        // Splits on both "/" and "\", so "a/../b" and "a\..\b" are rejected while "a/b" passes; "
        // .. " is rejected too because segments are trimmed.
        for(String segment : subSystem.split("[/\\\\]")){
            Validate.isTrue(!"..".equals(segment.trim()), "错误的子系统路径信息，请检查!!");
        }
    }

    private OrdinaryFileEntity fileUpload(String relativePath,String originalFilename,String fileRename, String prefix,Integer effective,String creator ,byte[] fileContext){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //过期时间
        Date effectiveDate = null;
        try {
            // When no duration is given, the expiry defaults to this far-future date, which in
            // effect never expires.
            effectiveDate = simpleDateFormat.parse("3999-01-01 00:00:00");
        } catch (ParseException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage());
        }
        if(effective != null){
            // Only a positive day count is accepted; zero or a negative value throws.
            Validate.isTrue(effective.intValue() > 0, "错误的有效期时长（单位“天”）, 请检查!!");
            Calendar calendar = Calendar.getInstance();
            // Counts the days from the current moment, so effective 7 gives an expiry exactly
            // seven days from now.
            calendar.add(Calendar.DAY_OF_MONTH, effective);
            effectiveDate = calendar.getTime();
        }

        //保存文件信息
        formEngineFileService.saveFile(relativePath, fileContext, originalFilename, fileRename);

        //返回信息
        OrdinaryFileEntity result = new OrdinaryFileEntity();
        // The entity is only built here and not persisted; the calling upload method saves the
        // whole batch.
        result.setCommitUser(creator);
        result.setRelativeLocal(relativePath);
        result.setFileName(fileRename);
        result.setEffectiveDate(effectiveDate);
        result.setCreateDate(new Date());
        result.setOriginalFileName(originalFilename);
        result.setPrefix(prefix);

        return result;
    }

    @Transactional
    @Override
    public List<OrdinaryFileEntity> fileImageUpload(String subsystem, String creator, Integer effective, MultipartFile[] files) throws IllegalArgumentException {
        Validate.isTrue(files != null && files.length > 0, "上传的图片文件信息至少有一个，请检查!!");
        Validate.notBlank(creator,"图片文件的提交人必须传入，请检查!!");

        // Every name is checked before delegating, so one unsupported extension rejects the whole
        // batch and nothing is stored.
        for(MultipartFile file : files){
            //文件后缀
            String originalFilename = file.getOriginalFilename();
            String prefix = null;
            int prefixIndex = originalFilename.lastIndexOf(".");
            if(prefixIndex != -1){
                prefix = originalFilename.substring(prefixIndex+1);
                prefix = prefix.toLowerCase();//转小写
            }
            // Names without an extension are rejected; the five built-in types are matched against
            // the already lower-cased extension, and the whitelist is matched ignoring case.
            if(StringUtils.isBlank(prefix) || !(StringUtils.equals(prefix, "png") || StringUtils.equals(prefix, "gif") ||
                    StringUtils.equals(prefix, "jpg") || StringUtils.equals(prefix, "jpeg") ||
                    StringUtils.equals(prefix, "bmp") || StringUtils.equalsAnyIgnoreCase(prefix, this.whitePrefixs))){
                throw new IllegalArgumentException("file prefix not be support it(bmp/jpg/png/gif/white prefixs)!");
            }
        }
        return fileUpload(subsystem, creator, effective, files);
    }

    @Override
    public List<OrdinaryFileEntity> fileImageUpload(String subsystem,String creator,Integer effective,String[] fileNanmes, String[] base64Contents){
        Validate.notBlank(creator,"图片文件的提交人必须传入，请检查!!");
        if(base64Contents == null || base64Contents.length == 0){
            throw new IllegalArgumentException("错误的base64编码文件内容!!");
        }
        if(fileNanmes == null || fileNanmes.length == 0){
            throw new IllegalArgumentException("错误的文件名数量信息!!");
        }
        Validate.isTrue(fileNanmes.length == base64Contents.length, "文件内容数量和文件名数量不匹配，请检查!!");

        // Only the file names are inspected here; the base64 content is decoded later by the
        // general upload method.
        for(int index = 0;index < fileNanmes.length; index++){
            String originalFilename = fileNanmes[index];

            //文件后缀
            String prefix = null;
            int prefixIndex = originalFilename.lastIndexOf(".");
            if(prefixIndex != -1){
                prefix = originalFilename.substring(prefixIndex+1);
                prefix = prefix.toLowerCase();//转小写
            }
            if(StringUtils.isBlank(prefix) || !(StringUtils.equals(prefix, "png") || StringUtils.equals(prefix, "gif") ||
                    StringUtils.equals(prefix, "jpg") || StringUtils.equals(prefix, "jpeg") ||
                    StringUtils.equals(prefix, "bmp") || StringUtils.equalsAnyIgnoreCase(prefix, this.whitePrefixs))){
                throw new IllegalArgumentException("file prefix not be support it(bmp/jpg/png/gif/white prefixs)!");
            }
        }

        return fileUpload(subsystem, creator, effective, fileNanmes, base64Contents);
    }

    @Transactional
    @Override
    public void updateEffective(String[] fileReNames) {
        if(fileReNames == null || fileReNames.length == 0){
            return;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //过期时间
        Date effectiveDate = null;
        try {
            effectiveDate = simpleDateFormat.parse("3999-01-01 00:00:00");
        } catch (ParseException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage());
        }

        // Each entry moves its matching record back to the far-future expiry, which keeps it out
        // of later lookups by effective date.
        for(int index = 0 ; index < fileReNames.length; index++){
            String fileReNameItem = fileReNames[index];
            // Splits at the last "/", so "/crm/yyyyMMdd/3/abc.png" gives relative path
            // "/crm/yyyyMMdd/3" and name "abc.png"; an entry with no "/" makes substring(0, -1)
            // throw StringIndexOutOfBoundsException.
            int targetIndex = fileReNameItem.lastIndexOf("/");
            String fileReName = fileReNameItem.substring(targetIndex+1);
            String relativeLocal = fileReNameItem.substring(0, targetIndex);

            OrdinaryFileEntity currentOrdinaryFile = ordinaryFileRepository.findByFileNameAndRelativeLocal(fileReName, relativeLocal);
            // Entries with no matching record are skipped without error.
            if(currentOrdinaryFile != null){
                currentOrdinaryFile.setEffectiveDate(effectiveDate);
                ordinaryFileRepository.save(currentOrdinaryFile);
            }
        }
    }

    @Transactional
    @Override
    public void deleteFiles(JSONArray files) {
        Validate.isTrue(files != null && files.size() > 0, "至少传入一个文件的数据信息!!");

        for(int index = 0; index < files.size(); index++){
            JSONObject file = files.getJSONObject(index);
            String fileName = file.getString("fileName");
            String relativeLocal = file.getString("relativeLocal");

            OrdinaryFileEntity currentOrdinaryFile = ordinaryFileRepository.findByFileNameAndRelativeLocal(fileName, relativeLocal);
            if(currentOrdinaryFile != null){
                // The stored bytes are removed first, then the row, both keyed by the same name
                // and path; entries without a record are skipped.
                formEngineFileService.deleteFile(relativeLocal, currentOrdinaryFile.getOriginalFileName(), fileName);
                ordinaryFileRepository.deleteByFileNameAndRelativeLocal(fileName, relativeLocal);
            }
        }
    }

    @Override
    public List<OrdinaryFileEntity> findByEffectiveDate(Date currentDate) {
        if(currentDate == null){
            // A null date returns null rather than an empty list.
            return null;
        }
        return ordinaryFileRepository.findByEffectiveDate(currentDate);
    }

}
