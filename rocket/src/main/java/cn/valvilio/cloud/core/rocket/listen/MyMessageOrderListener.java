/*
 * Abstract base for ordered-message listeners that inherits RocketConfig's factories and adds
 * retry-limit checks.
 */
package cn.valvilio.cloud.core.rocket.listen;

import cn.valvilio.cloud.core.rocket.config.RocketConfig;

import com.aliyun.openservices.ons.api.order.MessageOrderListener;

public abstract class MyMessageOrderListener extends RocketConfig implements MessageOrderListener {

    private Integer RETRY_TIMES = 10;

    /**
     * True while runTime is below 10: runTime 9 gives true, 10 gives false.
     */
    public Boolean canRetryTenTimes(int runTime) {
        return canRetryTimes(runTime, RETRY_TIMES);
    }

    public Boolean canRetryTimes(int runTime, int runTimes) {
        if (runTime < runTimes) {
            return true;
        }
        return false;
    }
}
