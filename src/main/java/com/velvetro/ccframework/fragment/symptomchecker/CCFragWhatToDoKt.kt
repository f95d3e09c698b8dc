@file:JvmName("CCFragWhatToDoKt")

package com.velvetro.ccframework.fragment.symptomchecker

/**
 * File-private, so it does not clash with CCFragWhatToDo.TAG.
 */
private const val TAG = "CCFragWhatToDo"
