/*
 * Default SmsService that sends nothing: every sendSms call throws NotSupportedException, whatever
 * the arguments.
 */
package com.torvevio.platform.rbac.server.service.sms;

/**
 * 短信接口类，提供默认实现，不能发送短信
 */
public class SmsServiceAdapter implements SmsService {

    @Override
    public void sendSms(String phone, String content, SmsTypeEnums smsType) {
        throw new NotSupportedException("not support sms service!");
    }
}
