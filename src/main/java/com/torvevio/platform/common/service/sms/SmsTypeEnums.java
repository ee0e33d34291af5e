/*
 * Message kinds passed to SmsService when sending a text message.
 */
package com.torvevio.platform.common.service.sms;

public enum SmsTypeEnums {
    SUCCESS,
    ERROR,
    INFO;
}
