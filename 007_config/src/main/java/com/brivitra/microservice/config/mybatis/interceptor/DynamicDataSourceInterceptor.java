/*
 * MyBatis plugin on Executor.update and on the four-argument Executor.query that chooses the data
 * source type once per outermost statement. The first intercepted call on a thread marks the
 * thread and stores READ_ONLY for SELECT or WRITE for anything else in DynamicDataSource. It then
 * runs the statement and afterwards clears both the choice and the mark. Calls arriving while the
 * mark is set simply proceed on the choice already made.
 */
package com.brivitra.microservice.config.mybatis.interceptor;

import com.brivitra.microservice.config.mybatis.DataSourceTypeEnum;
import com.brivitra.microservice.config.mybatis.DynamicDataSource;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 动态数据源拦截器：查询语句使用从库，其他语句使用主库；
 * 在另一语句执行中嵌套执行的语句（如selectKey）沿用外层语句的数据源
 */
@Intercepts({
    // Executor.update carries insert, update and delete statements. Only the four-argument query
    // overload is matched.
    @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
    @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})})
public class DynamicDataSourceInterceptor implements Interceptor {

  /**
   * 当前线程是否已有外层语句选定数据源
   */
  private static final ThreadLocal<Boolean> OUTER_STATEMENT = new ThreadLocal<>();

  @Override
  public Object intercept(Invocation invocation) throws Throwable {
    // A nested statement must not overwrite the outer choice. Otherwise a SELECT run inside an
    // insert would switch to a slave mid-write.
    if (OUTER_STATEMENT.get() != null) {
      return invocation.proceed();
    }
    // The mark is set before proceeding, so any statement started during this one is treated as
    // nested.
    OUTER_STATEMENT.set(Boolean.TRUE);
    MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
    DynamicDataSource.putDataSource(SqlCommandType.SELECT == mappedStatement.getSqlCommandType()
        ? DataSourceTypeEnum.READ_ONLY : DataSourceTypeEnum.WRITE);
    try {
      return invocation.proceed();
    } finally {
      // Runs even when the statement throws, so the next statement on a reused thread starts with
      // no routing and no mark.
      DynamicDataSource.clear();
      OUTER_STATEMENT.remove();
    }
  }
}
