package com.torvevio.platform.rbac.server.service.sms;

/**
 *  短信验证码接口
 *  rbac模块不提供短信发送功能，此功能由其它接口来提供
 */
public interface SmsService {

    /**
     * 执行发送短信的逻辑
     * @param phone  发送的目的手机号
     * @param content 发送的短信内容
     * @param smsType 消息体在终端显示的类型
     */
    void sendSms(String phone, String content, SmsTypeEnums smsType);
}
