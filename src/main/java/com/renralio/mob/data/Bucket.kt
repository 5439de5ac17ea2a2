/*
 * Holds three independent mutable lists that callers append to, with no size limits or ordering
 * enforced.
 */
package com.renralio.mob.data

/**
 * An accumulating bucket of messages, activities and questions.
 */
internal class Bucket {
  val messages: MutableList<Message> = ArrayList()
  val activities: MutableList<Activity> = ArrayList()
  val questions: MutableList<Question> = ArrayList()
}
