package com.torvevio.platform.formengine.starter.service;

/**
 * @description 表单和列表模板导出的API接口类，导出内容以特定的数据结构写入zip文件当中。
 */
public interface TemplateMigrateService {

	/**
	 * 根据传递过来的表单模板编号或者列表模板编号进行批量导出操作，具体操作就是生成一个zip文件，缓存在内存当中，然后将其字节内容返回
	 * 
	 * @param templateFormIds
	 *            表单模板编号列表
	 * @param listTemplateIds
	 *            列表模板编号列表
	 * @param exportItems
	 *            表单模板每一个模板对应三个是否导出的设定，依序对应<code>PC布局、移动端布局、打印布局</code>
	 * @return 生成的zip文件字节内容，其中包括各布局文件以及序列化数据结构文件serial.in
	 */
	public byte[] export(String[] templateFormIds, String[] listTemplateIds, Boolean[] exportItems);

}
