package com.velvetro.acframework.json

/**
 * Marks a getter or setter that the reflective JSON mapping (toJsonShallow, fromJsonShallow, toJson) skips.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonIgnore
