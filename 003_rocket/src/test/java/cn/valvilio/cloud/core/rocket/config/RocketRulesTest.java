package cn.valvilio.cloud.core.rocket.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valvilio.cloud.core.rocket.props.RocketProps;
import cn.valvilio.cloud.core.rocket.tags.RocketTagEnum;

import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.PropertyValueConst;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.order.OrderAction;

import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RocketRulesTest {

    private final RocketConfig config = new RocketConfig();

    RocketRulesTest() {
        config.rocketProps = new RocketProps();
        config.rocketProps.setAccessKey("ak");
        config.rocketProps.setSecretKey("sk");
        config.rocketProps.setNameAddr("127.0.0.1:19876");
        config.rocketProps.setTopic("main_topic");
    }

    @Test
    void tagsJoinAndLookUp() {
        assertEquals("test_tag", RocketTagEnum.allTag());
        assertEquals(RocketTagEnum.TEST_TAG, RocketTagEnum.getEnum("test_tag"));
        assertNull(RocketTagEnum.getEnum("other_tag"));
        assertNull(RocketTagEnum.getEnum(null));
    }

    @Test
    void subscriptionTableSkipsANullListenerAndDefaultsToTheMainTopic() {
        assertTrue(config.createSubscriptionTable("topic", "test_tag", null).isEmpty());
        assertTrue(config.createSubscriptionTable("test_tag", null).isEmpty());
        Subscription subscription = config.createSubscriptionTable("test_tag", (message, context) -> OrderAction.Success)
                .keySet().iterator().next();
        assertEquals("main_topic", subscription.getTopic());
        assertEquals("test_tag", subscription.getExpression());
    }

    @Test
    void onlyTheBroadcastConsumerBroadcasts() {
        Properties broadcast = config.createBbRoadCastConsumer("GID_broadcast", Collections.emptyMap()).getProperties();
        assertEquals(PropertyValueConst.BROADCASTING, broadcast.get(PropertyKeyConst.MessageModel));
        assertEquals("GID_broadcast", broadcast.get(PropertyKeyConst.GROUP_ID));
        assertNull(config.createConsumer("GID_common", Collections.emptyMap()).getProperties().get(PropertyKeyConst.MessageModel));
    }
}
