/*
 * Handler contract that turns a message ID into an ordered-consumption action and reports the tag
 * it handles.
 */
package cn.valvilio.cloud.core.rocket;

import com.aliyun.openservices.ons.api.order.OrderAction;

public interface RocketMqClient {

    OrderAction execute(String msgID);

    String getTag();

}
