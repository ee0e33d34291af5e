package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.DataViewAuthEntity;

import java.util.List;
import java.util.Set;

/**
 * Maintains data view permissions. Each permission belongs to one data view and carries sets of
 * horizontal and vertical rules, which are kept by their own services and loaded into the
 * permission by the "details" lookups. findById returns only the basic permission.
 * DataViewAuthHorizontalServiceImpl uses findById to check that the permission exists before it
 * saves any horizontal rules, and fails with "未找到数据权限" when findById returns null. Changing what
 * findById returns for an unknown id therefore changes that failure.
 */
public interface DataViewAuthService {

    /**
     * <p>
     * Description: 创建新的权限的持久化方法
     * </p>
     * 
     * @param auth
     *            在创建新的权限时，需要注意的重点有：
     *            <ul>
     *            <li>权限模型上必须定义当前权限属于哪个数据视图、以及权限的代码
     *            <li>权限模型上必须定义上横向权限、纵向权限的集合
     *            </ul>
     * @return 在完成创建新的权限持久时的返回结果，一般是新创建好的权限对象。
     */
    public DataViewAuthEntity create(DataViewAuthEntity auth);

    /**
     * <p>
     * Description: 更新已经存在的权限的持久化方法
     * </p>
     * 
     * @param auth
     *            在更新权限时，需要注意的重点有：
     *            <ul>
     *            <li>必须存在主键信息
     *            <li>必须定义当前权限所属的视图信息
     *            <li>必须定义新的权限名称、代码
     *            <li>必须定义并提供当前权限所关联上的横、纵向关联
     *            </ul>
     * @return 更新完成后的数据视图信息
     */
    public DataViewAuthEntity update(DataViewAuthEntity auth);

    /**
     * <p>
     * Description: 根据主键加载权限信息的持久化方法
     * </p>
     * 
     * @param id
     *            要加载的权限的主键值
     * @return 根据给定的主键内容，加载基本的权限内容
     */
    public DataViewAuthEntity findById(String id);

    /**
     * <p>
     * Description: 根据给定的权限代码，加载并返回权限信息，这里包含了对应上的横向、纵向、拦截器规则
     * </p>
     * 
     * @param code
     *            权限的代码
     * @return 根据给定的参数，加载并返回权限的基本信息
     */
    public DataViewAuthEntity findDetailsByCode(String code);
    
    /**
     * <p>
     * Description: 根据指定的视图主键，加载该视图对应的所有权限对象，包含横纵向权限
     * </p>
     * 
     * @param dataViewId
     *            要查询权限的视图主键
     * @return 相关视图对应的所有数据权限，包含对应的横、纵向权限配置
     */
    public Set<DataViewAuthEntity> findByDataView(String dataViewId);

    /**
     * 根据视图与权限代码，加载并返回权限信息
     * 
     * @param dataViewCode
     *            视图代码
     * @param authCode
     *            权限代码
     * @return 根据视图代码与权限代码，加载返回的权限信息
     */
    public DataViewAuthEntity findDetailsByDataViewCodeAndCode(String dataViewCode, String authCode);
    
    /**
     * 根据视图代码、权限代码、流程前置规则代码加载对应的权限信息
     *
     * @param dataViewCode 视图代码
     * @param authCode 权限代码
     * @param preRuleCode 流程前置规则代码
     * @return 权限信息
     */
    public DataViewAuthEntity findDetailsByDataViewCodeAndCodeAndPreRule(String dataViewCode, String authCode, String preRuleCode);

    /**
     * <p>
     * Description: 根据指定的权限的主健，删除数据权限
     * </p>
     * 
     * @param id
     *            要删除的权限的主健内容
     */
    public void deleteById(String id);
    
    /**
     * 导入java生成的权限信息以及导入结构化的权限文件
     * @param auth 要导入的权限信息
     * @param migrateImportModel 导入模型
     */
    public void importAuth(DataViewAuthEntity auth, MigrateImportModel migrateImportModel);

    /**
     * 导入java生成的权限集合信息以及导入结构化的权限文件，以权限集合为单位进行导入
     * 
     * @param auths 要导入的权限信息集合
     * @param migrateImportModel 导入模型
     */
    public void importAuths(List<DataViewAuthEntity> auths, MigrateImportModel migrateImportModel);
    
    /**
     * 根据视图主键的内容，批量加载对应的完整数据视图权限配置
     *
     * @param dataViewIds 视图主键内容集合
     * @return 根据视图主键加载的视图数据权限列表
     */
    public Set<DataViewAuthEntity> findDetailsByDataViewIds(String [] dataViewIds);
    
}
