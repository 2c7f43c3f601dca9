// Stand-in for sttp client4's fetch backend, which is not served for Scala.js: sends a request with dom.fetch.
package sttp.client4.fetch

import org.scalajs.dom
import sttp.client4.{Request, Response, WebSocketBackend}
import scala.concurrent.Future
import scala.scalajs.concurrent.JSExecutionContext.Implicits.queue
import scala.scalajs.js

object FetchBackend:
  def apply(): WebSocketBackend[Future] = new WebSocketBackend[Future]:
    def send[T](request: Request[T]): Future[Response[T]] =
      val init = new dom.RequestInit {}
      init.method = request.method.asInstanceOf[dom.HttpMethod]
      init.headers = js.Dictionary(request.headers.toSeq*)
      init.body = request.body
      for
        response <- dom.fetch(request.uri.toString, init).toFuture
        text <- response.text().toFuture
      yield Response(request.responseAs.fromResponse(response.status, text))
