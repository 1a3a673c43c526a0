/*
 * The single encryption mode, set on EncryptHelper through its builder.
 */
package im.sum.crypto.adaptors;

/**
 * How EncryptHelper encrypts: NON = the plain text itself with the EC scheme, no AES layer.
 */
public enum Mode {
    NON
}
