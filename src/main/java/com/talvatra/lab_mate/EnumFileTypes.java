/*
 * Names five file kinds as plain constants with no fields or methods.
 */
package com.talvatra.lab_mate;

public enum EnumFileTypes {
    en_topicsIcon,
    en_activityObb,
    en_activityIcon,
    en_activityNavIcon,
    en_topicNavIcon
}
