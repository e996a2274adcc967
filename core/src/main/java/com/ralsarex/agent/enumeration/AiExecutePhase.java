package com.ralsarex.agent.enumeration;

/**
 * When a unit agent runs relative to the wrapped call.
 */
public enum AiExecutePhase {
    BEFORE, AFTER, EXCEPTION, AROUND
}
