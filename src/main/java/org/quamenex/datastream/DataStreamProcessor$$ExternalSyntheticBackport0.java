package org.quamenex.datastream;

public final class DataStreamProcessor$$ExternalSyntheticBackport0 {
}
