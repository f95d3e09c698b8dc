package com.velvetro.ccframework.symptomchecker.data.encounter

/**
 * A topic the user has viewed during an encounter. type is "symptom" for a care guide and
 * "specialtopic" for a special topic.
 */
class SCETopicStub(var id: String, var title: String, var type: String)
