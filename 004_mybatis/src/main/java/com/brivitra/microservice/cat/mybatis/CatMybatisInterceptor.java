/*
 * Times each MyBatis update and four-argument query as a CAT transaction of type SQL, named by the
 * mapped statement id. As a Spring bean post-processor, it also adds itself to each
 * SqlSessionFactory bean it processes, so those factories need no plugin setup by hand.
 */
package com.brivitra.microservice.cat.mybatis;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * 将Mybatis的每条语句记录为CAT的SQL事务，并加入应用中所有的SqlSessionFactory
 */
@Component
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})})
public class CatMybatisInterceptor implements Interceptor, BeanPostProcessor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Both intercepted signatures take the MappedStatement as their first argument, so index 0
        // holds it for either call.
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        // For a mapper method, the statement id is the mapper interface's full name, a dot and the
        // method name, such as ...$CountMapper.count in CatMybatisTest.
        Transaction transaction = Cat.newTransaction("SQL", mappedStatement.getId());
        try {
            Object result = invocation.proceed();
            transaction.setStatus(Message.SUCCESS);
            return result;
        } catch (Throwable e) {
            // unwrapThrowable removes reflection wrappers so the status shows the underlying
            // cause, while the throwable as caught is what gets rethrown.
            transaction.setStatus(ExceptionUtil.unwrapThrowable(e));
            throw e;
        } finally {
            // This runs on success and on failure, so the transaction started above is completed
            // either way.
            transaction.complete();
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof SqlSessionFactory) {
            ((SqlSessionFactory) bean).getConfiguration().addInterceptor(this);
        }
        return bean;
    }
}
