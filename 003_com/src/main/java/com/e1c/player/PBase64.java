/*
 * Base64 decoding of parameter values sent with data_encoding="base64" (line breaks allowed).
 */
package com.e1c.player;

public class PBase64
{
  public static byte[] decode( String data ) {
    return java.util.Base64.getMimeDecoder().decode( data );
  }
}
