package com.torvevio.platform.formengine.starter.service.image;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;

import java.util.Date;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * File operations tied to a business record, identified by business id, business type and a sort
 * value.
 */
public interface FileUpdateService {

  /**
   * fileUpload.
   *
   * @param businessId   a {@link java.lang.String} object.
   * @param businessType a {@link java.lang.String} object.
   * @param sort         a {@link java.lang.Integer} object.
   * @param file         an array of {@link org.springframework.web.multipart.MultipartFile} objects.
   * @return a {@link java.util.List} object.
   */
  public List<OrdinaryFileEntity> fileUpload(String businessId, String businessType, Integer sort,
      MultipartFile[] file);

  /**
   * Variant taking original and stored file names in place of uploaded multipart content.
   */
  public List<OrdinaryFileEntity> fileUpload(String businessId, String businessType, Integer sort, String[] fileNames, String[] fileRenames);

  /**
   * fileImageUpload.
   *
   * @param businessId   a {@link java.lang.String} object.
   * @param businessType a {@link java.lang.String} object.
   * @param sort         a {@link java.lang.Integer} object.
   * @param file         an array of {@link org.springframework.web.multipart.MultipartFile} objects.
   * @return a {@link java.util.List} object.
   */
  public List<OrdinaryFileEntity> fileImageUpload(String businessId, String businessType, Integer sort,
      MultipartFile[] file);

  /**
   * Image variant taking original and stored file names in place of uploaded multipart content.
   */
  public List<OrdinaryFileEntity> fileImageUpload(String businessId, String businessType, Integer sort,
      String[] fileNames, String[] fileRenames);

  /**
   * <p>findByEffectiveDate.</p>
   *
   * @param isUsuallyUpload a {@link java.util.Date} object.
   * @return a {@link java.util.List} object.
   */
  public List<OrdinaryFileEntity> findByEffectiveDate(Date isUsuallyUpload);

  /**
   * <p>updateEffective.</p>
   *
   * @param isUsuallyUpload an array of {@link java.lang.String} objects.
   */
  public void updateEffective(String[] isUsuallyUpload);

  /**
   * <p>deleteFiles.</p>
   *
   * @param deleteFileIds a {@link com.alibaba.fastjson.JSONArray} object.
   */
  public void deleteFiles(JSONArray deleteFileIds);
}
