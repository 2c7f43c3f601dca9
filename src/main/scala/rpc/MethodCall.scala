/*
 * Two RPC call records with upickle JSON codecs, each carrying its input as JSON text.
 */
package rpc

import upickle.default.ReadWriter

final case class MethodCall(id: Int, name: String, inputJson: String) derives ReadWriter
/**
 * Has MethodCall's fields except the id.
 */
final case class HttpMethodCall(name: String, inputJson: String) derives ReadWriter
