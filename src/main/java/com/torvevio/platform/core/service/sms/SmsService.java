package com.torvevio.platform.core.service.sms;

/**
 * 发送消息的接口类
 *
 */
public interface SmsService {

    /**
     * 发送消息
     *
     * @param phone      手机号
     * @param templateId 模板ID
     * @param smsType    短信类型
     */
    void sendSms(String phone, String templateId, SmsTypeEnums smsType);

    /**
     * 发送消息(带参数)，默认不做任何处理
     *
     * @param phone      手机号
     * @param templateId 模板ID
     * @param content    内容
     * @param smsType    短信类型
     */
    default void sendSms(String phone, String templateId, String content, SmsTypeEnums smsType) {
    }
}
