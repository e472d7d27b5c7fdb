/*
 * Lists history event kinds; ADVANCE is the single constant.
 */
package com.garvelia.wordcraft.utility;

/**
 * Kinds of event recorded in the user's history.
 */
public enum EventType {
    ADVANCE
}
