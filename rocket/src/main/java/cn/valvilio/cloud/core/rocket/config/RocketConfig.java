/*
 * Builds Aliyun ONS ordered producers and consumers from RocketProps settings, without calling
 * start on them. Every factory begins with getProperties, which copies the access key, secret key
 * and name server address. It then adds the group ID, and for consumers a thread count and an
 * optional broadcasting mode. Subscription tables built by createSubscriptionTable are passed into
 * the consumer factories. rocketProps must be injected before any factory or the topic-less table
 * overload runs.
 */
package cn.valvilio.cloud.core.rocket.config;

import cn.valvilio.cloud.core.rocket.props.RocketProps;

import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.PropertyValueConst;
import com.aliyun.openservices.ons.api.bean.OrderConsumerBean;
import com.aliyun.openservices.ons.api.bean.OrderProducerBean;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.order.MessageOrderListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class RocketConfig {

    private static final Logger log = LoggerFactory.getLogger(RocketConfig.class);

    @Resource
    public RocketProps rocketProps;

    /**
     * 创建顺序消息的生产者
     */
    protected OrderProducerBean createProducer(String groupId) {
        // Each call builds a new producer bean with fresh Properties carrying credentials, name
        // server and group ID.
        OrderProducerBean producerBean = new OrderProducerBean();
        // 设置关键属性
        Properties properties = getProperties();
        //设置groupID
        properties.put(PropertyKeyConst.GROUP_ID, groupId);
        producerBean.setProperties(properties);
        return producerBean;
    }

    /**
     * No MessageModel property is set here, so the client library's default message model applies.
     */
    protected OrderConsumerBean createConsumer(String groupId, Map<Subscription, MessageOrderListener> subscriptionTable) {
        OrderConsumerBean consumerBean = new OrderConsumerBean();
        Properties properties = createConsumerProperties(groupId);
        consumerBean.setProperties(properties);
        consumerBean.setSubscriptionTable(subscriptionTable);
        return consumerBean;
    }

    /**
     * Same as createConsumer but sets MessageModel to BROADCASTING, so each consumer instance in
     * the group receives every message instead of sharing them.
     */
    protected OrderConsumerBean createBroadcastConsumer(String groupId, Map<Subscription, MessageOrderListener> subscriptionTable) {
        OrderConsumerBean consumerBean = new OrderConsumerBean();
        Properties properties = createConsumerProperties(groupId, true);
        consumerBean.setProperties(properties);
        consumerBean.setSubscriptionTable(subscriptionTable);
        return consumerBean;
    }


    private Properties createConsumerProperties(String groupId) {
        return createConsumerProperties(groupId, false);
    }

    private Properties createConsumerProperties(String groupId, boolean isBroadcast) {
        Properties properties = getProperties();
        //设置groupID及消费线程数量
        properties.put(PropertyKeyConst.GROUP_ID, groupId);
        // Twice the available processors plus one, stored as a string; for example, 4 processors
        // give "9".
        properties.put(PropertyKeyConst.ConsumeThreadNums, "" + (Runtime.getRuntime().availableProcessors() * 2 + 1));
        if (isBroadcast) {
            properties.put(PropertyKeyConst.MessageModel, PropertyValueConst.BROADCASTING);

        }
        return properties;
    }

    public Map<Subscription, MessageOrderListener> createSubscriptionTable(String topic, String tag, MessageOrderListener listener) {
        Subscription subscription = new Subscription();
        subscription.setTopic(topic);
        subscription.setExpression(tag);
        Map<Subscription, MessageOrderListener> subscriptionTable = new HashMap<>(2);
        // ObjectUtils.isEmpty is true for null, so a null listener yields an empty table; a
        // listener object is otherwise not empty and is added, so the table holds at most one
        // entry.
        if (!ObjectUtils.isEmpty(listener)) {

            subscriptionTable.put(subscription, listener);
        }
        return subscriptionTable;
    }

    /**
     * Same as the three-argument overload, but the topic comes from rocketProps, so injection must
     * already be done.
     */
    public Map<Subscription, MessageOrderListener> createSubscriptionTable(String tag, MessageOrderListener listener) {
        Subscription subscription = new Subscription();
        subscription.setTopic(rocketProps.getTopic());
        subscription.setExpression(tag);
        Map<Subscription, MessageOrderListener> subscriptionTable = new HashMap<>(2);
        if (!ObjectUtils.isEmpty(listener)) {

            subscriptionTable.put(subscription, listener);
        }
        return subscriptionTable;
    }


    /**
     * Properties extends Hashtable, which rejects null values, so an unset accessKey, secretKey or
     * nameAddr makes this throw NullPointerException.
     */
    private Properties getProperties() {
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.AccessKey, rocketProps.getAccessKey());
        properties.put(PropertyKeyConst.SecretKey, rocketProps.getSecretKey());
        properties.put(PropertyKeyConst.NAMESRV_ADDR, rocketProps.getNameAddr());
        return properties;
    }
}
