/*
 * Wires one ordered producer and one ordered consumer in the common group, and sends each consumed
 * message to the first RocketMqClient whose tag equals the message's. The consumer subscribes to
 * every tag of RocketTagEnum with this class as listener. Spring calls start after creating each
 * bean and shutdown on close.
 */
package cn.valvilio.cloud.core.rocket.listen;

import cn.valvilio.cloud.core.rocket.RocketMqClient;
import cn.valvilio.cloud.core.rocket.tags.RocketTagEnum;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.bean.OrderConsumerBean;
import com.aliyun.openservices.ons.api.bean.OrderProducerBean;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.OrderAction;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the ordered producer and consumer; each message goes to the RocketMqClient of its tag.
 */
@Configuration
public class RocketOrderListener extends MyMessageOrderListener {

    /**
     * With no client beans the field keeps this empty list, and every message is committed.
     */
    @Autowired(required = false)
    private List<RocketMqClient> clients = Collections.emptyList();

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public OrderProducerBean orderProducer() {
        return createProducer(rocketProps.getCommonGroupId());
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public OrderConsumerBean orderConsumer() {
        return createConsumer(rocketProps.getCommonGroupId(), createSubscriptionTable(RocketTagEnum.allTag(), this));
    }

    /**
     * A suspended message is committed once it may not be retried, as is one no client takes.
     */
    @Override
    public OrderAction consume(Message message, ConsumeOrderContext context) {
        for (RocketMqClient client : clients) {
            // A message with no tag matches no client, since equals on null is false.
            if (client.getTag().equals(message.getTag())) {
                // Clients get only the message id, not its body or tag.
                OrderAction action = client.execute(message.getMsgID());
                if (action == OrderAction.Suspend && !canRetryTenTimes(message.getReconsumeTimes())) {
                    return OrderAction.Success;
                }
                return action;
            }
        }
        return OrderAction.Success;
    }
}
