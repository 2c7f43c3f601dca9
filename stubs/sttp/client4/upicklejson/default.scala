// Stand-in for sttp client4's upickle module, which is not served for Scala.js: only asJson, through upickle.
package sttp.client4.upicklejson

import sttp.client4.{ResponseAs, asStringOrStatus}
import scala.util.Try

object default:
  // Left for a status outside 2xx, or for a body that does not parse as T.
  def asJson[T: upickle.default.Reader]: ResponseAs[Either[String, T]] = ResponseAs: (code, text) =>
    asStringOrStatus(code, text).flatMap(body => Try(upickle.default.read[T](body)).toEither.left.map(_.toString))
