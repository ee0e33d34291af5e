package com.torvevio.platform.tcc.common.joinpoint;

/**
 * ResponseConsumer是用于消费框架内置逻辑产生的响应结果的处理基类 <br/>
 * 其实现见{@link JoinPointerResponseConsumer}
 */
public abstract class ResponseConsumer implements Runnable {

}
