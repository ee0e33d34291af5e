/*
 * Flattens a region into an export row by copying its own fields and replacing the nested parent
 * object with the parent's code and name. A null region yields null.
 */
package com.torvevio.platform.user.excel.transfer;

import com.torvevio.platform.common.util.transfer.Transfer;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;
import com.torvevio.platform.user.excel.vo.AdministrativeRegionExportVo;

/**
 * @Description:行政区划导出转移类
 */
public class AdministrativeRegionExportVoTransfer implements Transfer<AdministrativeRegionVo, AdministrativeRegionExportVo> {
    @Override
    public AdministrativeRegionExportVo transfer(AdministrativeRegionVo vo) {
        if (vo == null) {
            return null;
        }
        AdministrativeRegionExportVo exportVo = new AdministrativeRegionExportVo();
        exportVo.setRegionName(vo.getRegionName());
        exportVo.setRegionCode(vo.getRegionCode());
        exportVo.setLongitude(vo.getLongitude());
        exportVo.setLatitude(vo.getLatitude());
        exportVo.setEmail(vo.getEmail());
        // Only the direct parent is read, and a region without one leaves both parent columns
        // unset.
        AdministrativeRegionVo parent = vo.getParent();
        if (parent != null) {
            exportVo.setParentCode(parent.getRegionCode());
            exportVo.setParentName(parent.getRegionName());
        }
        return exportVo;
    }
}
