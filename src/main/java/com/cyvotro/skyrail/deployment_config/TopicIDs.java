/*
 * Integer topic identifiers, with TOPIC_IDS collecting a subset of them.
 */
package com.cyvotro.skyrail.deployment_config;

public class TopicIDs {

    public static final int TOPIC_ID_SEE_AND_DO = 2;
    public static final int TOPIC_ID_EXPERIENCE_OVERVIEW = 3;
    public static final int TOPIC_ID_GETTING_HERE = 4;
    public static final int TOPIC_ID_WHATS_ON = 5;
    public static final int TOPIC_ID_SEARCH = 7;
    public static final int TOPIC_ID_RAINFOREST_RANGERS = 8;
    public static final int TOPIC_ID_BLOG = 9;
    public static final int TOPIC_ID_CANOPY_CAFE = 10;


    /**
     * Five of the eight IDs, in the order 9, 3, 8, 7, 10; see-and-do, getting-here and what's-on
     * are left out.
     */
    public static final int[] TOPIC_IDS = {TOPIC_ID_BLOG, TOPIC_ID_EXPERIENCE_OVERVIEW, TOPIC_ID_RAINFOREST_RANGERS, TOPIC_ID_SEARCH, TOPIC_ID_CANOPY_CAFE};

}
