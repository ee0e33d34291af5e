/*
 * Startup step that builds and starts the socket TCC server. init configures a
 * SocketTccServerBuilder with a handler lookup, the configured port, the TccWorkExecutor pool and
 * the elector, then builds the server proxy and starts it. doProcess returns true unconditionally.
 */
package com.torvevio.platform.tcc.server.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.tcc.common.network.AbstractTccInboundHandler;
import com.torvevio.platform.tcc.server.elect.Elector;
import com.torvevio.platform.tcc.server.network.SocketTccServer;
import com.torvevio.platform.tcc.server.network.SocketTccServerBuilder;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("TccServerProcess")
public class TccServerProcess implements InitProcessService {

	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	@Qualifier("TccWorkExecutor")
	private ExecutorService executorService;
	/**
	 * Bound from the tcc.server.port property, and startup fails if that value cannot be resolved
	 * to an integer.
	 */
	@Value("${tcc.server.port}")
	private Integer port;
	@Autowired
	private Elector elector;

	@Override
	public boolean doProcess() {
		return true;
	}

	@Override
	public void init() {
		SocketTccServerBuilder builder = new SocketTccServerBuilder();
		// The handler is looked up from the context on every call rather than captured once, so
		// the bean's scope decides whether successive calls share one handler instance.
		builder.setHandlerInitializer(new SocketTccServer.TccInboundHandlerInitializer() {
			@Override
			public AbstractTccInboundHandler getTccInboundHandler() {
				return applicationContext.getBean(AbstractTccInboundHandler.class);
			}
		});
		builder.setPort(this.port);
		builder.setWorkGroupExecutor(this.executorService);
		builder.setElector(this.elector);
		SocketTccServerBuilder.SocketTccServerProxy socketTccServerProxy = builder.build();
		// build() runs only after all four settings are in place, and start() is then called on
		// the returned proxy rather than on a SocketTccServer directly.
		socketTccServerProxy.start();
	}

}
