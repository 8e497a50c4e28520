package org.telegram.tgnet;

/** Base of every object sent to or received from the messenger's server. */
public class TLObject {
}
