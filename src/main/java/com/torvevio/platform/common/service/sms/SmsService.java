/*
 * Contract for sending a text message of a given type to a mobile number.
 */
package com.torvevio.platform.common.service.sms;

public interface SmsService {
    void sendSms(String userMobile, String content, SmsTypeEnums smsTypeEnums);

    // 带短信模板id的发送，默认不做任何处理
    default void sendSms(String userMobile, String templateId, String content, SmsTypeEnums smsTypeEnums) {

    }
}
