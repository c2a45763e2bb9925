/*
 * The event kinds; CustomEvent reports TYPE_CUSTOM.
 */
package com.belmenia.sdk;

enum EventType {
    TYPE_SESSION,
    TYPE_CUSTOM
}
