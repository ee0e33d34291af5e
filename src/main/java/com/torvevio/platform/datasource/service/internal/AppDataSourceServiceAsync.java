/*
 * Runs the repository lookup by app code on the executor bean named _defaultDatasourceExecutor and
 * blocks the caller until it finishes. Both dependencies are injected lazily, so they are resolved
 * on first use rather than at startup.
 */
package com.torvevio.platform.datasource.service.internal;

import com.torvevio.platform.datasource.entity.AppDataSource;
import com.torvevio.platform.datasource.repository.AppDataSourceRepository;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 应用数据源异步查询
 */
@Component
public class AppDataSourceServiceAsync {

    /**
     * AppDataSourceRepository
     */
    @Autowired
    @Lazy
    private AppDataSourceRepository appDataSourceRepository;

    /**
     * 线程池
     */
    @Autowired
    @Qualifier("_defaultDatasourceExecutor")
    @Lazy
    private ExecutorService threadPoolExecutor;

    public AppDataSource doFindDetailsFromRepository(String appCode) throws ExecutionException, InterruptedException {
        Future<AppDataSource> future = threadPoolExecutor.submit(new Callable<AppDataSource>() {
            @Override
            public AppDataSource call() throws Exception {
                return appDataSourceRepository.findByCode(appCode);
            }
        });
        // Blocks until the query completes. An exception thrown by the repository surfaces as
        // ExecutionException, and interrupting the waiting thread raises InterruptedException.
        return future.get();
    }

}
