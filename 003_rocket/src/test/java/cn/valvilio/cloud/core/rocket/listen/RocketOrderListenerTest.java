package cn.valvilio.cloud.core.rocket.listen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.valvilio.cloud.core.rocket.LocalRocketMq;
import cn.valvilio.cloud.core.rocket.RocketMqClient;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.bean.OrderProducerBean;
import com.aliyun.openservices.ons.api.order.OrderAction;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = RocketOrderListenerTest.App.class, properties = {
        "aliyun.rocket.access-key=ak", "aliyun.rocket.secret-key=sk",
        "aliyun.rocket.name-addr=" + LocalRocketMq.NAME_ADDR, "aliyun.rocket.topic=valvilio_topic",
        "aliyun.rocket.common-group-id=GID_valvilio"})
class RocketOrderListenerTest {

    @EnableAutoConfiguration
    static class App {

        @Bean
        SuspendingClient suspendingClient() {
            return new SuspendingClient();
        }
    }

    static class SuspendingClient implements RocketMqClient {

        final List<String> executed = new CopyOnWriteArrayList<>();

        @Override
        public OrderAction execute(String msgID) {
            executed.add(msgID);
            return OrderAction.Suspend;
        }

        @Override
        public String getTag() {
            return "test_tag";
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        LocalRocketMq.start("valvilio_topic");
    }

    @Autowired
    private OrderProducerBean producer;

    @Autowired
    private SuspendingClient client;

    @Test
    void suspendedMessageComesBackUntilItMayNotBeRetried() throws Exception {
        Message message = new Message("valvilio_topic", "test_tag", "hello".getBytes(StandardCharsets.UTF_8));
        String id = producer.send(message, "order-1").getMessageId();
        long deadline = System.currentTimeMillis() + 60_000;
        while (client.executed.size() < 11 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Thread.sleep(3000);
        assertEquals(Collections.nCopies(11, id), client.executed);
    }
}
