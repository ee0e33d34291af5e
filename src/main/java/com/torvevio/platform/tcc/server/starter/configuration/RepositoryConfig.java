/*
 * Opens one LevelDB database in a directory taken from configuration and hands that single DB
 * instance to all three repository implementations. Instance, task and context records therefore
 * all live in the same store.
 */
package com.torvevio.platform.tcc.server.starter.configuration;

import com.torvevio.platform.tcc.server.repository.TransactionContextRepository;
import com.torvevio.platform.tcc.server.repository.TransactionInstanceRepository;
import com.torvevio.platform.tcc.server.repository.TransactionTaskRepository;
import com.torvevio.platform.tcc.server.repository.internal.TransactionContextRepositoryImpl;
import com.torvevio.platform.tcc.server.repository.internal.TransactionInstanceRepositoryImpl;
import com.torvevio.platform.tcc.server.repository.internal.TransactionTaskRepositoryImpl;

import java.io.File;
import java.io.IOException;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBFactory;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 资源库配置
 * 
 */
@Configuration
public class RepositoryConfig {
    /**
     * Falls back to /data/leveldb when tcc.repository.path is not set. The process must be able to
     * create and write files in that directory.
     */
    @Value("${tcc.repository.path:/data/leveldb}")
    private String path;
    
    @Bean
    public DB getDB(){
        File dir = new File(path);
        DBFactory factory = Iq80DBFactory.factory;
        // createIfMissing lets the first start create the database in an empty or absent
        // directory. The block cache is set to 6,553,500 bytes, about 6.25 MiB.
        Options options = new Options().createIfMissing(true).cacheSize(6553500L);
        try {
            return factory.open(dir, options);
        } catch (IOException e) {
            // Wrapping the checked IOException lets this bean method throw it unchecked, so a
            // failed open aborts context startup rather than leaving the repositories without a
            // database.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 事务实例的资源库
     * 
     * @return
     */
    @Bean
    @ConditionalOnClass(TransactionInstanceRepository.class)
    public TransactionInstanceRepository getTransactionInstanceRepository(DB leveldb){
        // Each repository receives the same DB bean, so any change to getDB (path, options)
        // affects all three stores together.
        return new TransactionInstanceRepositoryImpl(leveldb);
    }
    
    /**
     * 事务任务的资源库
     * 
     * @return
     */
    @Bean
    @ConditionalOnClass(TransactionTaskRepository.class)
    public TransactionTaskRepository getTransactionTaskRepository(DB leveldb){
        return new TransactionTaskRepositoryImpl(leveldb);
    }
    
    /**
     * 事务上下文的资源库
     * 
     * @return
     */
    @Bean
    @ConditionalOnClass(TransactionContextRepository.class)
    public TransactionContextRepository getTransactionContextRepository(DB leveldb){
        return new TransactionContextRepositoryImpl(leveldb);
    }
}
