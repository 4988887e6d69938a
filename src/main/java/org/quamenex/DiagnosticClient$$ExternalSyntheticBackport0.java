package org.quamenex;

/**
 * Empty final class with no members; nothing here references it.
 */
public final class DiagnosticClient$$ExternalSyntheticBackport0 {
}
