/*
 * Spring configuration that registers RocketProps for binding from the aliyun.rocket prefix so it
 * can be injected.
 */
package cn.valvilio.cloud.core.rocket.config;

import cn.valvilio.cloud.core.rocket.props.RocketProps;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration

@EnableConfigurationProperties(RocketProps.class)
public class RocketMqPropsConfiguration {

}
