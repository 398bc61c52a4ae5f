/*
 * Holds Aliyun RocketMQ settings bound from aliyun.rocket.* properties, with Lombok generating the
 * accessors; RocketConfig reads the credentials, name server address and topic from it.
 */
package cn.valvilio.cloud.core.rocket.props;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("aliyun.rocket")
public class RocketProps {
    public static final String PREFIX = "aliyun.rocket";
    /**
     * 阿里云 AK
     */
    private String accessKey;

    /**
     * 阿里云 SK
     */
    private String secretKey;

    /**
     * 名字服务器
     */
    private String nameAddr;

    /**
     * 广播消息的groupId：有的时候不同的服务器需要广播同一个消息，
     * 因为同一个组的机器只有一个可以接收消息，所以需要传递不同的groupId。
     * groupId的意思是根据不同的消费者。也就是同一个id只有一个消费者可以消费。
     */
    private String broadcastGroupId;

    /**
     * 主Topic
     */
    private String topic;

    /**
     * 通用的groupId 的ID
     */
    private String commonGroupId;

}
