// Stand-in for sttp client4's core, which is not served for Scala.js: only the members that rpc.HttpClientBuilder
// calls. A request is plain data; sttp.client4.fetch.FetchBackend sends it.
package sttp.client4

final case class Uri(value: String):
  override def toString: String = value

extension (context: StringContext) def uri(args: Any*): Uri = Uri(context.s(args*))

// Turns a response's status and body text into the response's body.
final case class ResponseAs[T](fromResponse: (Int, String) => T)

final case class Response[T](body: T)

final case class Request[T](method: String, uri: Uri, body: String, headers: Map[String, String], responseAs: ResponseAs[T]):
  def post(uri: Uri): Request[T] = copy(method = "POST", uri = uri)
  def body(body: String): Request[T] = copy(body = body)
  def header(name: String, value: String): Request[T] = copy(headers = headers + (name -> value))
  def contentType(contentType: String): Request[T] = header("Content-Type", contentType)
  def response[T2](responseAs: ResponseAs[T2]): Request[T2] = Request(method, uri, body, headers, responseAs)
  def auth: RequestAuth[T] = RequestAuth(this)
  def show(): String = s"$method $uri, headers: ${headers.keys.mkString(", ")}, body: $body"

final class RequestAuth[T](request: Request[T]):
  def bearer(token: String): Request[T] = request.header("Authorization", s"Bearer $token")

trait WebSocketBackend[F[_]]:
  def send[T](request: Request[T]): F[Response[T]]

// A status outside 2xx is a Left holding the status and the body.
def asStringOrStatus(code: Int, text: String): Either[String, String] =
  if code >= 200 && code < 300 then Right(text) else Left(s"status $code: $text")

val basicRequest: Request[Either[String, String]] =
  Request("GET", Uri(""), "", Map.empty, ResponseAs(asStringOrStatus))
