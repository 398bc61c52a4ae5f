package cn.valvilio.cloud.core.mqtt;

/**
 * Receives a text payload together with the topic it arrived on.
 */
public interface MqttEventHandler {

    void handleMessage(String topic, String message);

    String getTopic();
}
