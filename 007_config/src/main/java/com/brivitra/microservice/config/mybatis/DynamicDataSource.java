/*
 * Routes each JDBC connection request either to one master or, round-robin, to a list of slaves,
 * extending Spring's AbstractRoutingDataSource. Each thread keeps its own stack of
 * DataSourceTypeEnum values: putDataSource pushes, clear empties it, and determineCurrentLookupKey
 * reads the top on every connection lookup. Keys are strings built by buildKey and must match
 * those registered in afterPropertiesSet. The slave counter is shared by all threads.
 */
package com.brivitra.microservice.config.mybatis;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.CollectionUtils;

/**
 * 动态数据源
 *
 * <p>
 * 该类支持一主多从的模式
 *
 * 如果更加复杂的配置，需要使用更加复杂逻辑完成
 *
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

  private static final Logger log = LoggerFactory
      .getLogger(DynamicDataSource.class);

  /**
   * 主库
   */
  private DataSource master;

  /**
   * 从库
   */
  private List<? extends DataSource> slaves;

  /**
   * Keys are "WRITE" for the master and "READ_ONLY0" through "READ_ONLYn-1" for the n slaves, in
   * list order.
   */
  private final Map<Object, Object> dataSources = new HashMap<>();

  /**
   * 当前线程的数据源类型栈
   */
  private static final ThreadLocal<LinkedList<DataSourceTypeEnum>> DATASOURCE_KEY_HOLDER = ThreadLocal
      .withInitial(LinkedList::new);
  /**
   * 从库的使用次数，用于从库轮询的计数
   */
  private AtomicLong slaveCount = new AtomicLong(0);

  /**
   * setMaster must run before Spring initializes this bean; slaves are optional.
   */
  @Override
  public void afterPropertiesSet() {
    if (null == master) {
      throw new IllegalArgumentException("未设置主库");
    }
    //写数据源
    dataSources.put(buildKey(DataSourceTypeEnum.WRITE), master);
    //读数据源
    if (!CollectionUtils.isEmpty(slaves)) {
      for (int i = 0; i < slaves.size(); i++) {
        dataSources.put(buildKey(DataSourceTypeEnum.READ_ONLY, i), slaves.get(i));
      }
    }
    setDefaultTargetDataSource(master);
    setTargetDataSources(dataSources);
    // Must follow setTargetDataSources, since the parent resolves the target map here; a later
    // change to the map is not picked up.
    super.afterPropertiesSet();
  }

  /**
   * 将数据源类型放入栈中
   */
  public static void putDataSource(DataSourceTypeEnum dataSourceType) {
    printDataSourceLog();
    LinkedList<DataSourceTypeEnum> holder = DATASOURCE_KEY_HOLDER.get();
    // The most recent push decides routing; this class has no single pop, only clear, which
    // empties the whole stack.
    holder.offerFirst(dataSourceType);
  }

  /**
   * 从栈中将数据源类型清空的方法
   */
  public static void clear() {
    LinkedList<DataSourceTypeEnum> holder = DATASOURCE_KEY_HOLDER.get();
    holder.clear();
  }

  @Override
  protected Object determineCurrentLookupKey() {
    LinkedList<DataSourceTypeEnum> holder = DATASOURCE_KEY_HOLDER.get();
    // An empty stack, such as on a thread that never called putDataSource, routes to the master.
    DataSourceTypeEnum dataSourceType = null == holder.peekFirst() ? DataSourceTypeEnum.WRITE
        : holder.peekFirst();
    printDataSourceLog();
    if (DataSourceTypeEnum.WRITE.equals(dataSourceType)) {
      return buildKey(DataSourceTypeEnum.WRITE);
    } else if (DataSourceTypeEnum.READ_ONLY.equals(dataSourceType)) {
      //没有从库时使用主库
      if (getSlaveSize() == 0) {
        // READ_ONLY with no slaves configured falls back to the master's key.
        return buildKey(DataSourceTypeEnum.WRITE);
      }
      //轮询
      long count = slaveCount.incrementAndGet();
      // Resetting at Long.MAX_VALUE keeps the counter from wrapping to a negative value, which
      // would give a negative index.
      if (Long.MAX_VALUE == count) {
        slaveCount.set(0);
      }
      // With 3 slaves, counts 1, 2, 3, 4 give READ_ONLY1, READ_ONLY2, READ_ONLY0, READ_ONLY1.
      return buildKey(DataSourceTypeEnum.READ_ONLY, count % getSlaveSize());
    }

    // Reached only if a new enum constant is added; a null key makes the parent fall back to the
    // default target, the master.
    return null;
  }

  private static void printDataSourceLog() {
    if (log.isDebugEnabled()) {
      log.debug("数据源栈信息：{}", DATASOURCE_KEY_HOLDER.get());
    }
  }

  private int getSlaveSize() {
    return CollectionUtils.isEmpty(slaves) ? 0 : slaves.size();
  }

  private static String buildKey(DataSourceTypeEnum dataSourceType) {
    return buildKey(dataSourceType, 0);
  }

  /**
   * WRITE ignores the index; READ_ONLY appends it, so index 2 gives "READ_ONLY2".
   */
  private static String buildKey(DataSourceTypeEnum dataSourceType, long index) {
    if (DataSourceTypeEnum.WRITE.equals(dataSourceType)) {
      return DataSourceTypeEnum.WRITE.name();
    }
    return DataSourceTypeEnum.READ_ONLY.name() + index;
  }

  public DataSource getMaster() {
    return master;
  }

  public void setMaster(final DataSource master) {
    this.master = master;
  }

  public List<? extends DataSource> getSlaves() {
    return slaves;
  }

  public void setSlaves(final List<? extends DataSource> slaves) {
    this.slaves = slaves;
  }
}
