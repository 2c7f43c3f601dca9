/*
 * Pairs an integer id with an upickle-serializable outcome: a string value, a completion marker,
 * or an error string.
 */
package rpc

final case class MethodResponse(
    id: Int,
    value: MethodResponse.Value
) derives upickle.default.ReadWriter

object MethodResponse:
  enum Value derives upickle.default.ReadWriter:
    case Single(jsonValue: String)
    case Done
    case Error(value: String)
