package com.zaldedor.fphiwidgetcore;

/**
 * Liveness modes of the face widget. Parcelled and sent in graph messages by ordinal, so the order
 * of the constants must not change.
 */
public enum WidgetLivenessMode {
    LIVENESS_PASSIVE,
    LIVENESS_BLINK,
    LIVENESS_MOVE
}
