/*
 * Registry of message tags, each with a description, offering lookup by tag string and a combined
 * subscription expression.
 */
package cn.valvilio.cloud.core.rocket.tags;

public enum RocketTagEnum {

    TEST_TAG("测试标签", "test_tag");


    RocketTagEnum(String explain, String tag) {
        this.explain = explain;
        this.tag = tag;
    }

    String explain;
    String tag;

    /**
     * 获取所有的tag，以||拼接
     */
    public static String allTag() {
        // Joins every tag with || between them and no leading or trailing separator; with only
        // TEST_TAG this returns "test_tag", and tags a and b would give "a||b".
        final StringBuilder builder = new StringBuilder();
        RocketTagEnum[] values = RocketTagEnum.values();
        for (int i = 0; i < values.length; i++) {
            if (i != 0) {
                builder.append("||");
            }
            builder.append(values[i].tag);
        }
        return builder.toString();
    }


    /**
     * Linear scan comparing each constant's tag with the argument; returns null when none matches,
     * including for a null argument.
     */
    public static RocketTagEnum getEnum(String tag) {
        for (RocketTagEnum type : RocketTagEnum.values()) {
            if (type.getTag().equals(tag)) {
                return type;
            }

        }
        return null;

    }

    public String getExplain() {
        return explain;
    }

    public String getTag() {
        return tag;
    }


}
