/*
 * Starts an Apache RocketMQ name server and broker inside the JVM once for the class. It then
 * checks the auto-configured RocketMQTemplate and listener containers end to end. Sync, one-way
 * and converted sends must reach the annotated listeners, and a delivery delay must arrive as a
 * start-deliver time. Sends to a broker that cannot be reached must be tried the configured number
 * of times. Without rocketmq properties, nothing may be configured. Both listeners feed one shared
 * queue, which the tests drain with a 60-second wait per item.
 */
package com.brivitra.microservice.rocketmq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.brivitra.microservice.rocketmq.annotation.RocketMQMessageListener;
import com.brivitra.microservice.rocketmq.autoconfigure.RocketMQAutoConfiguration;
import com.brivitra.microservice.rocketmq.autoconfigure.RocketMQProperties;
import com.brivitra.microservice.rocketmq.core.RocketMQListener;
import com.brivitra.microservice.rocketmq.core.RocketMQTemplate;
import com.brivitra.microservice.rocketmq.support.DefaultRocketMQListenerContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.protocol.body.TopicConfigSerializeWrapper;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Runs against an Apache RocketMQ name server (port 19876) and broker (port 20911) started in this JVM.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = RocketMQTest.App.class, properties = {"rocketmq.name-server=127.0.0.1:19876",
        "rocketmq.access-key=test-ak", "rocketmq.secret-key=test-sk"})
public class RocketMQTest {

    // Static and shared by both listeners and all tests. Each test polls exactly as many items as
    // it sends to the listener topics, so no message is left for the next test.
    private static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    // Public fields let fastjson write it on send and fill a new instance on receive.
    public static class Order {
        public String id;
    }

    // A String listener, so its container hands it the UTF-8 body unchanged.
    @RocketMQMessageListener(topic = "text-topic", consumerGroup = "GID_text")
    static class TextListener implements RocketMQListener<String> {
        @Override
        public void onMessage(String message) {
            received.add(message);
        }
    }

    // No order.topic property is set, so the placeholder falls back to order-topic. The Order type
    // makes its container parse each body from JSON.
    @RocketMQMessageListener(topic = "${order.topic:order-topic}", consumerGroup = "GID_order")
    static class OrderListener implements RocketMQListener<Order> {
        @Override
        public void onMessage(Order message) {
            received.add(message);
        }
    }

    // @Import registers both listener classes as beans, so each gets a container from the
    // auto-configuration.
    @SpringBootApplication
    @Import({TextListener.class, OrderListener.class})
    static class App {
    }

    @Autowired
    private RocketMQTemplate template;

    private static NamesrvController namesrv;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Sets the system property that RemotingCommand reads for the protocol version, before any
        // server or client in this JVM starts.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, String.valueOf(MQVersion.CURRENT_VERSION));
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        // Port 19876 matches rocketmq.name-server in the test properties.
        namesrvNetty.setListenPort(19876);
        namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr("127.0.0.1:19876");
        brokerConfig.setBrokerIP1("127.0.0.1");
        // Lets the broker create topics that are not registered below when they are first used.
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(20911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        // A timestamped directory under target keeps each run's store apart from earlier runs.
        storeConfig.setStorePathRootDir("target/rocketmq-store-" + System.currentTimeMillis());
        storeConfig.setStorePathCommitLog(storeConfig.getStorePathRootDir() + "/commitlog");
        // 16 MiB mapped commit-log files keep the store small for a test run.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
        // The three topics the tests send to are created up front, each with one read queue and
        // one write queue.
        for (String topic : new String[] {"text-topic", "order-topic", "delay-topic"}) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
        }
        // Registers the broker and its topic routes with the name server right away, so clients
        // can find them at once.
        broker.registerBrokerAll(true, false, true);
        TopicConfigSerializeWrapper deadTopic = new TopicConfigSerializeWrapper();
        deadTopic.getTopicConfigTable().put("dead-topic", new TopicConfig("dead-topic", 1, 1, 6));
        // dead-topic is routed only to a broker address on port 1 of the local host. Every send to
        // it fails, which exercises the attempt counts.
        namesrv.getRouteInfoManager().registerBroker("DefaultCluster", "127.0.0.1:1", "dead-broker", 0, null, deadTopic, null, null);
    }

    private static Message<String> text(String payload) {
        return MessageBuilder.withPayload(payload).build();
    }

    // Completes the future with either the SendResult or the OnExceptionContext. The test can then
    // tell which path ran by the result's type.
    private static SendCallback callback(CompletableFuture<Object> result) {
        return new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                result.complete(sendResult);
            }

            @Override
            public void onException(OnExceptionContext context) {
                result.complete(context);
            }
        };
    }

    private static Object next() throws InterruptedException {
        // Returns null when nothing arrives within 60 seconds, and the assertions that follow then
        // fail.
        return received.poll(60, TimeUnit.SECONDS);
    }

    @Test
    public void sendsReachTheListeners() throws Exception {
        template.syncSend("text-topic", text("sync"));
        // The text after the colon becomes the message tag. The listener subscribes with *, so it
        // still receives the message.
        template.sendOneWay("text-topic:tag", text("one-way"));
        Order order = new Order();
        order.id = "order-1";
        template.convertAndSend("order-topic", order);
        // Three items in any order, because the two topics are consumed by separate containers.
        Object[] messages = {next(), next(), next()};
        assertThat(messages).contains("sync", "one-way");
        // The received Order is a new instance parsed from JSON, so its id field is compared.
        assertThat(messages).anySatisfy(message -> assertThat(message).isInstanceOfSatisfying(Order.class, order1 -> assertEquals("order-1", order1.id)));
    }

    @Test
    public void delayedSendCarriesStartDeliverTime() throws Exception {
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.GROUP_ID, "GID_delay");
        properties.put(PropertyKeyConst.AccessKey, "test-ak");
        properties.put(PropertyKeyConst.SecretKey, "test-sk");
        properties.put(PropertyKeyConst.NAMESRV_ADDR, "127.0.0.1:19876");
        // A plain ONS consumer in its own group reads delay-topic, which no listener bean covers.
        // This lets the test see the raw start-deliver time.
        Consumer consumer = ONSFactory.createConsumer(properties);
        BlockingQueue<Long> startDeliverTimes = new LinkedBlockingQueue<>();
        consumer.subscribe("delay-topic", "*", (message, context) -> {
            startDeliverTimes.add(message.getStartDeliverTime());
            return Action.CommitMessage;
        });
        consumer.start();
        long before = System.currentTimeMillis();
        // The third argument is a delay in milliseconds. The bounds below show it arrives as an
        // absolute start-deliver time.
        template.syncSend("delay-topic", text("later"), 5000);
        long after = System.currentTimeMillis();
        long startDeliverTime = startDeliverTimes.poll(60, TimeUnit.SECONDS);
        consumer.shutdown();
        // Bounded by clock readings taken just before and after the send. For example, before 1000
        // and after 1020 require a start time from 6000 to 6020.
        assertTrue(startDeliverTime >= before + 5000 && startDeliverTime <= after + 5000);
    }

    @Test
    public void asyncSendAndRetriesWhenTheBrokerCannotBeReached() throws Exception {
        CompletableFuture<Object> sent = new CompletableFuture<>();
        template.asyncSend("text-topic", text("async"), callback(sent));
        // A successful async send reports a SendResult, and the text listener then receives the
        // message.
        assertThat(sent.get(60, TimeUnit.SECONDS)).isInstanceOf(SendResult.class);
        assertEquals("async", next());

        RocketMQProperties unreachable = new RocketMQProperties();
        unreachable.setNameServer("127.0.0.1:19876");
        unreachable.setAccessKey("test-ak");
        unreachable.setSecretKey("test-sk");
        // Three attempts for each send style, checked through the send counts below.
        unreachable.getProducer().setRetryTimesWhenSendFailed(3);
        unreachable.getProducer().setRetryTimesWhenSendAsyncFailed(3);
        // Builds a producer from these hand-made properties instead of the context's, using the
        // same auto-configuration method.
        Producer producer = new RocketMQAutoConfiguration().producerFactory(unreachable);
        AtomicInteger sends = new AtomicInteger();
        // A JDK proxy counts every Producer call whose method name starts with send and then
        // delegates. It unwraps InvocationTargetException so callers see the producer's own
        // exception.
        Producer counting = (Producer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Producer.class}, (proxy, method, args) -> {
            if (method.getName().startsWith("send")) {
                sends.incrementAndGet();
            }
            try {
                return method.invoke(producer, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        RocketMQTemplate unreachableTemplate = new RocketMQTemplate(counting, unreachable);
        // Called by hand because this template is built outside the Spring context.
        unreachableTemplate.afterPropertiesSet();
        try {
            unreachableTemplate.syncSend("dead-topic", text("lost"));
            fail();
        } catch (MessagingException expected) {
            // Three send calls for retryTimesWhenSendFailed of 3 before the MessagingException
            // surfaces.
            assertEquals(3, sends.get());
        }
        CompletableFuture<Object> failed = new CompletableFuture<>();
        unreachableTemplate.asyncSend("dead-topic", text("lost"), callback(failed));
        // The async failure reaches onException only after all attempts, so the wait is longer
        // than elsewhere.
        assertThat(failed.get(120, TimeUnit.SECONDS)).isInstanceOf(OnExceptionContext.class);
        // Six in total: the three from the sync send plus three async attempts.
        assertEquals(6, sends.get());
        // No context owns this template, so the test disposes of it itself.
        unreachableTemplate.destroy();
    }

    @Test
    public void refusesMessageWithoutPayloadAndNeedsProperties() {
        try {
            // A Mockito mock Message returns a null payload, and the template must reject it with
            // IllegalArgumentException.
            template.syncSend("text-topic", mock(Message.class));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Only the auto-configuration and one listener are present, with no rocketmq properties.
        // The context must then contain no producer, template or listener container.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RocketMQAutoConfiguration.class))
                .withUserConfiguration(TextListener.class)
                .run(context -> assertThat(context).doesNotHaveBean(Producer.class).doesNotHaveBean(RocketMQTemplate.class)
                        .doesNotHaveBean(DefaultRocketMQListenerContainer.class));
    }
}
