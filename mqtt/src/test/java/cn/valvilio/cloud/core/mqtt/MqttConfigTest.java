package cn.valvilio.cloud.core.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = MqttConfigTest.App.class, properties = MqttConfigTest.URL)
class MqttConfigTest {

    /**
     * A key=value string, so it serves both as this test's property and as the second context's.
     */
    static final String URL = "mqtt.url=tcp://127.0.0.1:1883";

    @EnableAutoConfiguration
    static class App {

        @Bean
        Recorder matching() {
            return new Recorder("valvilio/test/+");
        }

        @Bean
        Recorder other() {
            return new Recorder("valvilio/other");
        }
    }

    /**
     * Queues each delivery as "topic message" so a test can wait for it with a timeout. The queue
     * is thread-safe because deliveries arrive on the client's thread.
     */
    static class Recorder implements MqttEventHandler {

        final String topic;

        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Recorder(String topic) {
            this.topic = topic;
        }

        public void handleMessage(String topic, String message) {
            received.add(topic + " " + message);
        }

        public String getTopic() {
            return topic;
        }
    }

    @Autowired
    private MqttGateway gateway;

    @Autowired
    private Recorder matching;

    @Autowired
    private Recorder other;

    @Test
    void sentTextReachesOnlyTheHandlerWhoseFilterMatches() throws Exception {
        gateway.sendToMqtt("hello".getBytes(), "valvilio/test/a");
        assertEquals("valvilio/test/a hello", matching.received.poll(10, TimeUnit.SECONDS));
        // One second of silence is taken as proof that the non-matching handler received nothing.
        assertNull(other.received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void retainedMessageReachesAHandlerThatSubscribesLater() throws Exception {
        // A topic unique to this run, so a retained message left by an earlier run cannot pass the
        // check.
        String topic = "valvilio/retained/" + System.nanoTime();
        // QoS 1 with the retained flag set: the broker keeps the message and delivers it to later
        // subscribers.
        gateway.sendToMqtt("kept".getBytes(), topic, 1, true);
        Recorder late = new Recorder(topic);
        // The late handler is registered before the new context creates its beans, so its adapter
        // subscribes only after the publish. Closing the context disconnects it.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
                .properties(URL).initializers(c -> c.getBeanFactory().registerSingleton("late", late)).run()) {
            assertEquals(topic + " kept", late.received.poll(10, TimeUnit.SECONDS));
        }
    }
}
