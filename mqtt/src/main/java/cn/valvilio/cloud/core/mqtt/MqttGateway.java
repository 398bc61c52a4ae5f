/*
 * Spring Integration builds a proxy for this interface that sends each call's bytes as a message
 * on mqttOutboundChannel, with the annotated arguments copied into MQTT headers.
 */
package cn.valvilio.cloud.core.mqtt;

import org.springframework.integration.annotation.MessagingGateway;
import org.springframework.integration.mqtt.support.MqttHeaders;
import org.springframework.messaging.handler.annotation.Header;

@MessagingGateway(defaultRequestChannel = "mqttOutboundChannel")
public interface MqttGateway {

    void sendToMqtt(byte[] message, @Header(MqttHeaders.TOPIC) String topic);

    /**
     * Shorter overloads add no QoS or retained header for the arguments they leave out.
     */
    void sendToMqtt(byte[] message, @Header(MqttHeaders.TOPIC) String topic, @Header(MqttHeaders.QOS) int qos);

    void sendToMqtt(byte[] message, @Header(MqttHeaders.TOPIC) String topic, @Header(MqttHeaders.QOS) int qos, @Header(MqttHeaders.RETAINED) boolean retained);
}
