/*
 * Stand-in for an SMS gateway (no gateway can be had here); not a gateway rebuild. It is the
 * program's SmsService (platform.common's, which the validate codes of security local and rbac v1 use): each
 * message it is given, phone and text, is written to the program's log ("SMS to <phone>: <text>"),
 * where the receiver reads it; nothing leaves the machine.
 * It is compiled into the program (the pom's add-source lists stubs/sms) and joined to it by
 * spring.main.sources=SmsStandIn in application.properties; as the bean "smsService" it takes the
 * place of the SmsServiceAdapters of security local and rbac v1, which refuse every message.
 */

import com.torvevio.platform.common.service.sms.SmsService;
import com.torvevio.platform.common.service.sms.SmsTypeEnums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("smsService")
public class SmsStandIn implements SmsService {

  private static final Logger LOGGER = LoggerFactory.getLogger(SmsStandIn.class);

  @Override
  public void sendSms(String userMobile, String content, SmsTypeEnums smsTypeEnums) {
    LOGGER.info("SMS to {}: {}", userMobile, content);
  }
}
