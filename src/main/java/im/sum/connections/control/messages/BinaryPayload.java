/*
 * A payload subclass that carries raw bytes in a public mutable field.
 */
package im.sum.connections.control.messages;

import im.sum.connections.Payload;

public class BinaryPayload extends Payload {
  public byte[] item;

  /**
   * Gives the parent a null argument.
   */
  protected BinaryPayload() {
    super(null);
  }
}
