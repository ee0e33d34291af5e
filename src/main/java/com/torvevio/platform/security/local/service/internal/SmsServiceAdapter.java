/*
 * Implements SmsService by throwing IllegalArgumentException on every send, so no SMS is ever
 * delivered.
 */
package com.torvevio.platform.security.local.service.internal;

import com.torvevio.platform.common.service.sms.SmsService;
import com.torvevio.platform.common.service.sms.SmsTypeEnums;

public class SmsServiceAdapter implements SmsService {

    @Override
    public void sendSms(String phone, String content, SmsTypeEnums smsType) {
        throw new IllegalArgumentException("not support sms service!");
    }
}
