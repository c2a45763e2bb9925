package com.belmenia.sdk;

/**
 * Runs the SDK's request runnables; Carnival submits them to its single-threaded queue.
 */
interface RunnableExecutor {
    void submit(Runnable runnable);
}
