package com.torvevio.platform.tcc.common.joinpoint;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.ResponseCode;

import io.netty.channel.Channel;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JoinPointerResponseConsumer是用来消费服务器端执行切面后产生的响应结果，并将其返回给客户端的一个服务。
 */
public class JoinPointerResponseConsumer extends ResponseConsumer {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JoinPointerResponseConsumer.class);

    /**
     * 作为“生产者消费者模型”中的消费者，循环不断的从ResponseConsumerQueue队列中获取响应消息，
     * 只要消息通过校验，就通过其对应的客户端通道将消息返回至客户端
     */
    @Override
    public void run() {
        // The counter only bounds the loop. It ends after Long.MAX_VALUE - 1 iterations, and
        // skipped responses count too.
        long count = 0L;
        while (true) {
            count++;
            if (count == Long.MAX_VALUE) {
                return;
            }
            // 从用于处理JoinPointResponse的消息队列中取出JoinPointResponse的
            JoinPointerResponse joinpointResponse = ResponseConsumerQueue.take();
            // Drops invalid responses and those whose channel is closed. Passing ones are written
            // as one JSON document followed by a line separator.
            // take() gives null only once this thread is interrupted, that is, when its executor
            // stops; the interrupt flag stays set, so the loop ends here instead of spinning.
            if (joinpointResponse == null) {
                return;
            }
            if (!this.checkResponse(joinpointResponse)) {
                continue;
            }
            // 获取当前服务端所使用的客户端通道对象
            Channel clientClient = joinpointResponse.getNetworkChannel();
            // 将JoinPointResponse的响应体转化为文本型数据【JSON字符串】
            // 因此服务器端和客户端之间的信息传递，也是通过json的方式来进行传递的描述性数据
            String responseValue = JSONObject.toJSONString(joinpointResponse) + System.lineSeparator();
            // 将目前的服务器端所使用的clientClient将这个消息通过通道响应到客户端
            clientClient.writeAndFlush(responseValue);
        }
    }

    /**
     * 对整个JoinPointerResponse进行校验，返回校验结果 <br/>
     * 在这个校验的过程中，进行如下的校验规范：
     * <ul>
     * <li>1. 校验通道对象是否存在【是否断开】；</li>
     * <li>2. 校验请求编码是否存在【是否为空】；</li>
     * <li>3. 校验请求地址是否存在【是否为空】；</li>
     * <li>4. 校验返回编码是否存在【是否为空】；</li>
     * <li>5. 校验响应编号是否存在【是否为空】；</li>
     * </ul>
     * 请求时间和响应时间为空时，以当前时间补齐。
     * 校验发现不满足条件时，那么就返回false，若是满足条件，那么就返回true
     * 
     * @param joinpointResponse
     * @return
     */
    private boolean checkResponse(JoinPointerResponse joinpointResponse) {
        // 校验通道对象是否存在【是否断开】
        Channel channel = joinpointResponse.getNetworkChannel();
        // A missing or inactive channel fails without a log entry, since there is nowhere to send
        // the response.
        if (channel == null || !channel.isActive()) {
            return false;
        }

        // All checks run even after one fails. wrongMsg keeps only the last failing check, so
        // earlier failures are not logged.
        boolean isWrong = false;
        String wrongMsg = null;
        // 校验请求编码是否存在【是否为空】
        String requestId = joinpointResponse.getRequestId();
        if (StringUtils.isBlank(requestId)) {
            isWrong = true;
            wrongMsg = "未发现请求id（requestId），请检查!!";
        }

        // 校验请求时间是否存在【是否为空】
        LocalDateTime requestTime = joinpointResponse.getRequestTime();
        // Missing times are filled in place rather than treated as errors, so they never cause a
        // drop.
        if (requestTime == null) {
            joinpointResponse.setRequestTime(LocalDateTime.now());
        }

        // 校验请求地址是否存在【是否为空】
        String requestUri = joinpointResponse.getRequestUri();
        if (StringUtils.isBlank(requestUri)) {
            isWrong = true;
            wrongMsg = "未发现原始的请求资源路径（requestUri[" + requestUri + "]），请检查!!";
        }

        // 校验返回编码是否存在【是否为空】
        ResponseCode responseCode = joinpointResponse.getResponseCode();
        if (responseCode == null) {
            isWrong = true;
            wrongMsg = "未发现响应编码，请检查!!";
        }

        // 校验响应编号是否存在【是否为空】
        String responseId = joinpointResponse.getResponseId();
        if (StringUtils.isBlank(responseId)) {
            isWrong = true;
            wrongMsg = "未发现响应编号（responseId），请检查!!";
        }

        // 校验响应时间是否存在【是否为空】
        LocalDateTime responseTime = joinpointResponse.getResponseTime();
        if (responseTime == null) {
            joinpointResponse.setResponseTime(LocalDateTime.now());
        }
        if (isWrong) {
            LOGGER.error(wrongMsg);
        }

        // 当出现错误【isWrong为true】的时候，表示当前验证不通过。此时需要返回false，代表验证失败
        return !isWrong;
    }
}
