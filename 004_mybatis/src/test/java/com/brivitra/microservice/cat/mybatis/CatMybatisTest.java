/*
 * Builds an app from an in-memory H2 SqlSessionFactory and @EnableCatMybatis, then runs one good
 * and one failing mapper call. It checks that a CAT server stub receives an SQL transaction for
 * each, with the matching status.
 */
package com.brivitra.microservice.cat.mybatis;

import static com.brivitra.microservice.stub.cat.CatServerStub.transaction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivitra.microservice.stub.cat.CatServerStub;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.spi.MessageTree;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = CatMybatisTest.App.class)
public class CatMybatisTest {

    public interface CountMapper {
        /**
         * information_schema.tables exists in H2, so count succeeds; broken selects from a table
         * that is never created, so it fails.
         */
        @Select("select count(*) from information_schema.tables")
        int count();

        @Select("select * from missing_table")
        int broken();
    }

    @EnableCatMybatis
    static class App {
        @Bean
        SqlSessionFactory sqlSessionFactory() throws Exception {
            JdbcDataSource dataSource = new JdbcDataSource();
            dataSource.setURL("jdbc:h2:mem:cat");
            SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
            factoryBean.setDataSource(dataSource);
            SqlSessionFactory factory = factoryBean.getObject();
            factory.getConfiguration().addMapper(CountMapper.class);
            return factory;
        }
    }

    private static CatServerStub cat;

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @BeforeClass
    public static void startCat() throws Exception {
        cat = CatServerStub.startForClient("cat-mybatis-test");
    }

    @Test
    public void statementsAreLoggedAsSqlTransactions() throws Exception {
        try (SqlSession session = sqlSessionFactory.openSession()) {
            session.getMapper(CountMapper.class).count();
            try {
                session.getMapper(CountMapper.class).broken();
                // fail throws an AssertionError, which catch (Exception) does not catch, so the
                // test still fails if broken returns normally.
                fail();
            } catch (Exception expected) {
            }
        }
        // getName of a nested interface uses $, so the prefix is the outer class's full name, then
        // $CountMapper and a dot.
        String prefix = CountMapper.class.getName() + ".";
        assertEquals(Message.SUCCESS, cat.await(transaction("SQL", prefix + "count"), 20000).getMessage().getStatus());
        MessageTree broken = cat.await(transaction("SQL", prefix + "broken"), 20000);
        // The failure status only has to mention SQL.
        assertTrue(broken.getMessage().getStatus().contains("SQL"));
    }
}
