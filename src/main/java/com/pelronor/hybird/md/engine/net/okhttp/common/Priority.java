/*
 * Task.compareTo relies on declaration order: HIGH runs before MEDIUM, which runs before LOW.
 */
package com.pelronor.hybird.md.engine.net.okhttp.common;

/**
 * 共享线程池中排队请求的优先级
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH
}
