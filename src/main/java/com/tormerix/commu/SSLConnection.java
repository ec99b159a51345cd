package com.tormerix.commu;

/** A Connection over TLS. */
public interface SSLConnection extends Connection {
}
