/*
 * Connects the application to one MQTT broker through Spring Integration, with a single Paho
 * client factory serving both directions. Outbound, anything sent into mqttOutboundChannel is
 * published by a Paho handler. Inbound, an adapter subscribes to every handler's topic filter and
 * feeds a private channel that dispatches each message by topic match.
 */
package cn.valvilio.cloud.core.mqtt;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.annotation.IntegrationComponentScan;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.mqtt.core.DefaultMqttPahoClientFactory;
import org.springframework.integration.mqtt.core.MqttPahoClientFactory;
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.integration.mqtt.support.MqttHeaders;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/** Joins MqttGateway and the MqttEventHandler beans to the broker named by mqtt.url. */
@Configuration
@IntegrationComponentScan
public class MqttConfig {

    @Bean
    public MqttPahoClientFactory mqttClientFactory(@Value("${mqtt.url}") String url) {
        DefaultMqttPahoClientFactory factory = new DefaultMqttPahoClientFactory();
        MqttConnectOptions options = new MqttConnectOptions();
        // Only the server URI is set; every other connection option keeps Paho's default.
        options.setServerURIs(new String[] {url});
        factory.setConnectionOptions(options);
        return factory;
    }

    @Bean
    public MessageChannel mqttOutboundChannel() {
        // A direct channel runs its handler on the sender's thread, so a failed publish surfaces
        // to the gateway's caller.
        return new DirectChannel();
    }

    /** Publishes with the topic, QoS and retained flag that the gateway's headers carry. */
    @Bean
    @ServiceActivator(inputChannel = "mqttOutboundChannel")
    public MessageHandler mqttOutbound(MqttPahoClientFactory mqttClientFactory) {
        // A fresh id per call keeps the outbound and inbound clients apart, since a broker
        // disconnects an earlier session when a new one reuses its id.
        return new MqttPahoMessageHandler(MqttAsyncClient.generateClientId(), mqttClientFactory);
    }

    /** Hands each message to every handler whose filter matches the topic it arrived on. */
    @Bean
    @ConditionalOnBean(MqttEventHandler.class)
    public MqttPahoMessageDrivenChannelAdapter mqttInbound(MqttPahoClientFactory mqttClientFactory, List<MqttEventHandler> handlers) {
        String[] topics = handlers.stream().map(MqttEventHandler::getTopic).toArray(String[]::new);
        MqttPahoMessageDrivenChannelAdapter adapter =
                new MqttPahoMessageDrivenChannelAdapter(MqttAsyncClient.generateClientId(), mqttClientFactory, topics);
        DirectChannel channel = new DirectChannel();
        channel.subscribe(message -> {
            // The header holds the concrete topic while filters may hold wildcards, so matching
            // uses MqttTopic.isMatched, not equality: filter valvilio/test/+ matches
            // valvilio/test/a but not valvilio/test/a/b.
            String topic = (String) message.getHeaders().get(MqttHeaders.RECEIVED_TOPIC);
            // A topic that matches several filters reaches each of those handlers in list order.
            // The String cast relies on the default converter delivering the payload as text.
            handlers.stream().filter(handler -> MqttTopic.isMatched(handler.getTopic(), topic))
                    .forEach(handler -> handler.handleMessage(topic, (String) message.getPayload()));
        });
        adapter.setOutputChannel(channel);
        return adapter;
    }
}
