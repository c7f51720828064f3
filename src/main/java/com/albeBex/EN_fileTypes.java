/*
 * Five constant file-type tags, carrying no fields or behaviour.
 */
package com.albeBex;

public enum EN_fileTypes {
  en_topicsIcon,
  en_activityObb,
  en_activityIcon,
  en_activityNavIcon,
  en_topicNavIcon
}
