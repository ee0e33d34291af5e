package com.torvevio.platform.core.service.script.persistent;

public class SimplePersistentGroovyServiceFactory {
}
