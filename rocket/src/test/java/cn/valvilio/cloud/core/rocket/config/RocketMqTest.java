/*
 * Starts an in-process RocketMQ name server and broker, then boots the ONS client configuration
 * against them with the properties below. One test sends an ordered message to a client that
 * always suspends and counts the redeliveries. The others check tag lookup, subscription tables
 * and which consumer broadcasts.
 */
package cn.valvilio.cloud.core.rocket.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valvilio.cloud.core.rocket.RocketMqClient;
import cn.valvilio.cloud.core.rocket.listen.RocketOrderListener;
import cn.valvilio.cloud.core.rocket.tags.RocketTagEnum;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.PropertyValueConst;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.bean.OrderProducerBean;
import com.aliyun.openservices.ons.api.order.OrderAction;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.FileSystemUtils;

/**
 * Listing SuspendingClient as a component class makes it a RocketMqClient bean for the listener.
 * The name-addr property points at the name server started below.
 */
@SpringBootTest(classes = {RocketMqTest.class, RocketMqTest.SuspendingClient.class}, properties = {
        "aliyun.rocket.access-key=ak", "aliyun.rocket.secret-key=sk", "aliyun.rocket.name-addr=127.0.0.1:8888",
        "aliyun.rocket.topic=main_topic", "aliyun.rocket.common-group-id=GID_common"})
@EnableAutoConfiguration
class RocketMqTest {

    // Records each id it is handed and always returns Suspend, asking for every delivery to be
    // retried.
    static class SuspendingClient implements RocketMqClient {

        /**
         * Copy-on-write because the consumer thread appends while the test thread reads.
         */
        final List<String> executed = new CopyOnWriteArrayList<>();

        public OrderAction execute(String msgID) {
            executed.add(msgID);
            return OrderAction.Suspend;
        }

        public String getTag() {
            return "test_tag";
        }
    }

    /** Apache RocketMQ's name server (port 8888) and broker stand in for Aliyun's service. */
    @BeforeAll
    static void startBroker() throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, "" + MQVersion.CURRENT_VERSION);
        System.setProperty("user.home", "target"); // the store and the client's logs go there
        // Deletes the store of a previous run so no old messages or offsets are redelivered.
        FileSystemUtils.deleteRecursively(new File("target/store"));
        // The default server config listens on 8888, the address that both the broker and
        // name-addr use.
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), new NettyServerConfig());
        namesrv.initialize();
        namesrv.start();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr("127.0.0.1:8888");
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(20911);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), new MessageStoreConfig());
        broker.initialize();
        broker.start();
        // Creates main_topic with four read and four write queues and permission 6, which is read
        // plus write.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("main_topic", 4, 4, 6));
        // Forces registration now, so producers and consumers can route to main_topic without
        // waiting for the periodic one.
        broker.registerBrokerAll(true, false, true);
    }

    @Autowired
    private OrderProducerBean producer;

    @Autowired
    private SuspendingClient client;

    @Autowired
    private RocketOrderListener listener;

    @Test
    void suspendedMessageComesBackUntilItMayNotBeRetried() throws Exception {
        // The second argument is the sharding key; messages with the same key are consumed in
        // order.
        String id = producer.send(new Message("main_topic", "test_tag", "hello".getBytes()), "order-1").getMessageId();
        // Polls for up to 60 seconds (600 × 100 ms) until eleven deliveries are recorded.
        for (int i = 0; i < 600 && client.executed.size() < 11; i++) {
            Thread.sleep(100);
        }
        // Three more seconds, so that a twelfth delivery would be recorded before the check.
        Thread.sleep(3000);
        // Expects the same id exactly eleven times: the first delivery and ten redeliveries, after
        // which the listener commits the message instead of suspending it.
        assertEquals(Collections.nCopies(11, id), client.executed);
    }

    @Test
    void tagsJoinAndLookUp() {
        // getEnum returns the constant whose value matches, and null for an unknown or null tag.
        assertEquals(RocketTagEnum.TEST_TAG, RocketTagEnum.getEnum("test_tag"));
        assertNull(RocketTagEnum.getEnum("other_tag"));
        assertNull(RocketTagEnum.getEnum(null));
    }

    @Test
    void subscriptionTableSkipsANullListenerAndDefaultsToTheMainTopic() {
        // A null listener yields an empty table, not an entry without a listener.
        assertTrue(listener.createSubscriptionTable("test_tag", null).isEmpty());
        Subscription subscription = listener.createSubscriptionTable("test_tag", listener).keySet().iterator().next();
        assertEquals("main_topic", subscription.getTopic());
    }

    @Test
    void onlyTheBroadcastConsumerBroadcasts() {
        // The broadcast consumer carries the BROADCASTING model and the group id it was given.
        Properties broadcast = listener.createBroadcastConsumer("GID_broadcast", Collections.emptyMap()).getProperties();
        assertEquals(PropertyValueConst.BROADCASTING, broadcast.get(PropertyKeyConst.MessageModel));
        assertEquals("GID_broadcast", broadcast.get(PropertyKeyConst.GROUP_ID));
        // The plain consumer leaves MessageModel unset, so the client's clustering default
        // applies.
        assertNull(listener.createConsumer("GID_common", Collections.emptyMap()).getProperties().get(PropertyKeyConst.MessageModel));
    }
}
