/*
 * Starts small non-web Spring applications against in-memory H2 databases to check the MyBatis and
 * Druid setup. The tests cover four things. Inserts go to the master, selects alternate across
 * slaves, startup fails without a master, and the order database stays apart from the default one.
 * Each database starts with a single item row holding its own name, so the result of a select
 * shows which database answered.
 */
package com.brivitra.microservice.config.mybatis;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivitra.microservice.config.EnableDefaultDatabase;
import com.brivitra.microservice.config.EnableOrderDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

public class DatabaseTest {

    /**
     * Its statements are bound from the mapper XML files matched by the mapperLocationPatterns on
     * the test applications.
     */
    public interface ItemMapper {
        List<String> names();

        void insert(String name);

        void insertWithKey(Map<String, Object> row);
    }

    /**
     * Only druid.default.* is used. The resulting factory bean is looked up as sqlSessionFactory.
     */
    @EnableDefaultDatabase(mapperLocationPatterns = "classpath*:mapper/*.xml")
    static class DefaultApp {
    }

    /**
     * Both databases are enabled, so orderSqlSessionFactory, bound to druid.order.*, exists beside
     * sqlSessionFactory.
     */
    @EnableDefaultDatabase(mapperLocationPatterns = "classpath*:mapper/*.xml")
    @EnableOrderDatabase(mapperLocationPatterns = "classpath*:mapper/*.xml")
    static class OrderApp {
    }

    private static String url(String database) {
        // DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last connection closes.
        // The tables made in createDatabases therefore last until the JVM exits and are shared by
        // all tests.
        return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1";
    }

    @BeforeClass
    public static void createDatabases() throws Exception {
        for (String database : new String[] {"master", "slave0", "slave1", "order"}) {
            try (Connection connection = DriverManager.getConnection(url(database))) {
                // Both statements in the string run on one connection. Each item table gets one
                // row holding the database name, for example slave0.
                connection.createStatement().execute("create table item(name varchar(20)); insert into item values ('" + database + "')");
            }
        }
    }

    private static ConfigurableApplicationContext run(Class<?> app, String... properties) {
        // No web server is started, and properties are given as key=value strings.
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE).properties(properties).run();
    }

    private static List<String> names(ConfigurableApplicationContext context, String factory) {
        return mapper(context, factory).names();
    }

    private static ItemMapper mapper(ConfigurableApplicationContext context, String factory) {
        // A new SqlSessionTemplate per call runs each mapper call in its own session. Each
        // statement therefore passes through the interceptor's data source choice afresh.
        return new SqlSessionTemplate(context.getBean(factory, SqlSessionFactory.class)).getMapper(ItemMapper.class);
    }

    @Test
    public void insertGoesToMasterAndSelectsRoundRobinOverSlaves() {
        String master = "druid.default.master.url=" + url("master");
        try (ConfigurableApplicationContext context = run(DefaultApp.class, master,
                "druid.default.slaves[0].url=" + url("slave0"), "druid.default.slaves[1].url=" + url("slave1"))) {
            // A write, so it must land on the master. The slaves are separate databases and never
            // see it.
            mapper(context, "sqlSessionFactory").insert("written");
            // the selectKey SELECT runs inside the insert and keeps its master
            mapper(context, "sqlSessionFactory").insertWithKey(new HashMap<>());
            // With two slaves, successive selects answer from slave0 then slave1 or the reverse.
            // So the first two results differ and the third repeats the first.
            List<String> first = names(context, "sqlSessionFactory");
            List<String> second = names(context, "sqlSessionFactory");
            assertTrue(Arrays.asList(singletonList("slave0"), singletonList("slave1")).contains(first));
            assertNotEquals(first, second);
            assertEquals(first, names(context, "sqlSessionFactory"));
        }
        // A second context with a master and no slaves answers selects from the master. That shows
        // both inserts landed there, alongside the seeded master row.
        try (ConfigurableApplicationContext context = run(DefaultApp.class, master)) {
            // keyed is the row written by insertWithKey from an empty map. Because its key query
            // ran inside the insert, it reached the master too.
            assertEquals(Arrays.asList("keyed", "master", "written"), names(context, "sqlSessionFactory"));
        }
    }

    @Test
    public void startupFailsWithoutMaster() {
        try {
            // No druid.default.master.url is set, so startup itself must fail. The deepest cause
            // must carry the message 未设置主库.
            run(DefaultApp.class).close();
            fail();
        } catch (Exception e) {
            assertEquals("未设置主库", NestedExceptionUtils.getMostSpecificCause(e).getMessage());
        }
    }

    @Test
    public void orderDatabaseIsApartFromDefault() {
        try (ConfigurableApplicationContext context = run(OrderApp.class, "druid.default.master.url=" + url("master"),
                "druid.order.master.url=" + url("order"))) {
            assertEquals(singletonList("order"), names(context, "orderSqlSessionFactory"));
            // contains rather than equals, because the master table is shared across tests and may
            // already hold rows inserted by another test.
            assertTrue(names(context, "sqlSessionFactory").contains("master"));
        }
    }
}
