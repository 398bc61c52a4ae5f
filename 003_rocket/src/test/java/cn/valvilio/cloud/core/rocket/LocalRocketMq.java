package cn.valvilio.cloud.core.rocket;

import java.io.File;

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
import org.springframework.util.FileSystemUtils;

/**
 * Test stand-in for Aliyun's RocketMQ service: Apache RocketMQ's own name server and broker,
 * started in this JVM on 127.0.0.1 with one topic.
 */
public final class LocalRocketMq {

    public static final String NAME_ADDR = "127.0.0.1:19876";

    private LocalRocketMq() {
    }

    public static void start(String topic) throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        FileSystemUtils.deleteRecursively(new File(System.getProperty("user.home"), "store"));
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(19876);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(NAME_ADDR);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(20911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setHaListenPort(20912);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
        broker.registerBrokerAll(true, false, true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            broker.shutdown();
            namesrv.shutdown();
        }));
    }
}
