package com.torvevio.platform.rbac.server.service.ccode;

/**
 * 描述: 验证码生成与匹配操作接口
 */
public interface CheckCodeService {

    /**
     * 生成验证码文件
     *
     * @param userid        用户账号
     * @param size          验证码的位数
     * @param width         验证码图片的宽度
     * @param height        验证码图片的高度
     * @return 验证码图片（png）的字节内容
     */
    public byte[] generate(
            final String userid,
            final int size,
            final int width,
            final int height
    );

    /**
     * 生成验证码文件
     *
     * @param userid        用户账号
     * @param size          验证码的位数
     * @param width         验证码图片的宽度
     * @param height        验证码图片的高度
     * @return 验证码图片（png）的Base64编码
     */
    public String generateByBase64(
            final String userid,
            final int size,
            final int width,
            final int height
    );

    /**
     * 验证码匹配操作
     * @param userid 用户账号
     * @param original 用户输入的验证码
     * @return 是否匹配
     */
    public boolean match(final String userid, final String original);
}
