// Stand-in for laminext's websocket module (io.laminext.websocket), which is not served for Scala.js: only the
// members that rpc.WebsocketClientBuilder calls, over dom.WebSocket and Airstream.
package io.laminext.websocket

import com.raquo.laminar.api.L.*
import org.scalajs.dom

object WebSocket:
  // The URL takes the page's host, with wss: on an https: page and ws: otherwise.
  def path(path: String): WebSocketBuilder[String, String] =
    val location = dom.window.location
    val scheme = if location.protocol == "https:" then "wss" else "ws"
    WebSocketBuilder(s"$scheme://${location.host}$path", Right(_), identity)

final class WebSocketBuilder[R, S](url: String, decode: String => Either[Throwable, R], encode: S => String):
  def receiveText[R2](decode: String => Either[Throwable, R2]): WebSocketBuilder[R2, S] = WebSocketBuilder(url, decode, encode)

  def sendText[S2](encode: S2 => String): WebSocketBuilder[R, S2] = WebSocketBuilder(url, decode, encode)

  // Only the managed kind is stood in: `connect` opens the socket on mount and closes it on unmount.
  def build(managed: Boolean): WebSocket[R, S] = WebSocket(url, decode, encode)

final class WebSocket[R, S](url: String, decode: String => Either[Throwable, R], encode: S => String):
  private var socket: Option[dom.WebSocket] = None
  // Messages sent while the socket is not open wait here until it opens.
  private val pending = collection.mutable.Queue.empty[String]
  private val bus = new EventBus[R]

  val received: EventStream[R] = bus.events

  def sendOne(message: S): Unit =
    socket.filter(_.readyState == dom.WebSocket.OPEN) match
      case Some(open) => open.send(encode(message))
      case None => pending.enqueue(encode(message))

  val connect: Modifier[HtmlElement] = onMountUnmountCallback(
    mount = _ =>
      val opened = new dom.WebSocket(url)
      opened.onopen = _ => pending.dequeueAll(_ => true).foreach(opened.send)
      opened.onmessage = event => decode(event.data.toString).fold(dom.console.error(_), bus.emit)
      socket = Some(opened),
    unmount = _ =>
      socket.foreach(_.close())
      socket = None
  )
