package app.vocab

/**
 * Progress of one topic for its bar: the topic's word count and how many of its words were done
 * in any activity.
 */
data class TopicProgress(val max: Int, val progress: Int)
