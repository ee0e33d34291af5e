/*
 * Creates and seeds administrative regions through the region repository. create validates the
 * input, copies it into a new entity, sets its level from the parent chain and saves it. It then
 * clears the static tree cache in AdministrativeRegionVoServiceImpl and notifies the organization
 * service for the current tenant. init loads a JSON tree from the classpath only into an empty
 * table and saves it depth first, each parent before its children.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.repository.AdministrativeRegionRepository;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.vo.AdministrativeRegionVo;
import com.torvevio.platform.user2.service.region.AdministrativeRegionService;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AdministrativeRegionServiceImpl implements AdministrativeRegionService {

    @Autowired
    private AdministrativeRegionRepository administrativeRegionRepository;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private OrganizationVoService organizationVoService;

    @Override
    @Transactional
    public AdministrativeRegionEntity create(AdministrativeRegionEntity region) {
        // Validate throws NullPointerException or IllegalArgumentException here, so invalid input
        // fails before anything is copied or saved.
        this.createValidation(region);
        AdministrativeRegionEntity dbRegion = nebulaToolkitService.copyObjectByWhiteList(region, AdministrativeRegionEntity.class, HashSet.class, ArrayList.class,
                new String[]{"parent"});
        // The dimensionality code is stored blank on create, whatever the caller sent.
        dbRegion.setDimensionalityCode("");
        // The level must be set before save; initLevel reads the copy's parent, so the level
        // depends on what the copy keeps of it.
        this.initLevel(dbRegion);
        this.administrativeRegionRepository.save(dbRegion);
        // The cache is cleared after save, so the next findTree rebuilds the tree and includes the
        // new region.
        AdministrativeRegionVoServiceImpl.clearCache();
        // 通知刷新缓存
        String tenantCode = TenantUtils.getTenantCode();
        this.organizationVoService.notifyCacheRefresh(tenantCode);
        return dbRegion;
    }

    private void createValidation(AdministrativeRegionEntity region) {
        Validate.notNull(region, "行政区域数据不能为空！");
        // A preset id is rejected because this path only inserts new rows.
        Validate.isTrue(region.getId() == null, "新增数据不能有主键ID");
        Validate.notBlank(region.getRegionCode(), "编码不能为空！");
        Validate.notBlank(region.getRegionName(), "名称不能为空！");
        Validate.notBlank(region.getLongitude(), "经度不能为空！");
        Validate.notBlank(region.getLatitude(), "纬度不能为空！");
        AdministrativeRegionEntity parent = region.getParent();
        if (parent != null) {
            Validate.notBlank(parent.getId(), "上级区域ID不能为空");
            // Only the parent's id is checked here; the parent must already exist in the
            // repository.
            AdministrativeRegionEntity dbParent = administrativeRegionRepository.findById(parent.getId()).orElse(null);
            Validate.notNull(dbParent, "未找到上级区域：%s", parent.getId());
        }
        // Region codes are unique, so a second region with the same code is rejected.
        AdministrativeRegionEntity dbRegion = this.administrativeRegionRepository.findByRegionCode(region.getRegionCode());
        Validate.isTrue(dbRegion == null, "行政区域已存在: %s，请检查数据", region.getRegionCode());
    }

    @Override
    @Transactional
    public void init() {
        // Seeding happens only on an empty table; once any region exists, calling init again does
        // nothing.
        long count = administrativeRegionRepository.count();
        if (count > 0) {
            return;
        }
        try (
                InputStream inputStream = AdministrativeRegionServiceImpl.class.getClassLoader().getResourceAsStream("region.json");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        ) {
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which is harmless for JSON because its line
            // breaks are only whitespace.
            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                sb.append(line);
            }
            List<AdministrativeRegionVo> regionVos = JsonUtils.json2Obj(sb.toString(), new TypeReference<List<AdministrativeRegionVo>>() {
            });
            // Top-level entries from the file get a null parent.
            this.init(null, regionVos);
        } catch (IOException e) {
            throw new RuntimeException("读取行政区域文件错误！");
        }
    }

    /**
     * The level counts the region plus each of its ancestors. With no parent it is 1; with a
     * parent whose own parent has no parent, it goes 1, then 2, then 3 after one loop step.
     */
    private void initLevel(AdministrativeRegionEntity region) {
        int level = 1;
        AdministrativeRegionEntity parent = region.getParent();
        if (parent != null) {
            AdministrativeRegionEntity dbParent = administrativeRegionRepository.findById(parent.getId()).orElse(null);
            Validate.notNull(dbParent, "未找到上级区域：%s", parent.getId());
            level++;
            // 逐级向上查找，每多一级上级区域，级别加1
            while ((dbParent = dbParent.getParent()) != null) {
                level++;
            }
        }
        region.setRegionLevel(level);
    }

    /**
     * Each entry is saved before its children are processed, so every child refers to an already
     * saved parent. initLevel is not called here, so the level is whatever the copy takes from the
     * JSON.
     */
    private void init(AdministrativeRegionEntity parent, List<AdministrativeRegionVo> regionVos) {
        if (CollectionUtils.isEmpty(regionVos)) {
            return;
        }
        for (AdministrativeRegionVo regionVo : regionVos) {
            AdministrativeRegionEntity region = nebulaToolkitService.copyObjectByWhiteList(regionVo, AdministrativeRegionEntity.class, HashSet.class, ArrayList.class,
                    new String[]{"parent"});
            // Clearing the id makes every JSON entry a new row, regardless of any ids in the file.
            region.setId(null);
            region.setParent(parent);
            region.setDimensionalityCode("");
            // Coordinates from the file are dropped, so seeded regions have blank latitude and
            // longitude, which create does not allow.
            region.setLatitude("");
            region.setLongitude("");
            this.administrativeRegionRepository.save(region);
            this.init(region, regionVo.getChildren());
        }
    }

    @Override
    public AdministrativeRegionEntity findById(String id) {
        // A blank id returns null without calling the repository.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return administrativeRegionRepository.findById(id).orElse(null);
    }
}
